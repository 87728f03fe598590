// Stand-in for Minecraft: a block state — a block plus one value per property; immutable, one instance per combination.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.standinContains(block);
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    public Collection<class_2769<?>> method_28501() {
        return values.keySet();
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        @SuppressWarnings("unchecked") T t = (T) value;
        return t;
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.method_11898().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        Map<class_2769<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.standinState(next);
    }

    /** Solid: the block has collision (plants, fluids, fire, air don't). */
    public boolean method_51366() {
        return block.standinSettings.collidable;
    }

    public boolean method_26225() {
        return block.standinSettings.opaque;
    }

    public void method_26199(class_3218 world, class_2338 pos, class_5819 random) {
        block.method_9514(this, world, pos, random);
    }

    public boolean method_26215() {
        return block.standinSettings.air;
    }

    public boolean method_45474() {
        return block.standinSettings.replaceable;
    }

    /** Fluid in this state: the fluid of a fluid block, water when waterlogged, otherwise empty. */
    public class_3610 method_26227() {
        // Gives the fluid's default state whatever the block's level; the real fluid block picks
        // its fluid state by its level property.
        if (block instanceof class_2404 fluidBlock) return fluidBlock.standinFluid().method_15785();
        if (values.get(class_2741.field_12508) == Boolean.TRUE) return class_3612.field_15910.method_15785();
        return class_3612.field_15906.method_15785();
    }

    public float method_26214(class_1922 world, class_2338 pos) {
        return block.standinSettings.hardness;
    }

    public int method_26213() {
        return block.standinSettings.luminance.applyAsInt(this);
    }

    public class_2498 method_26231() {
        return block.standinSettings.sounds;
    }

    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return block.method_9549(this, world, pos, class_3726.standinAbsent());
    }

    public boolean method_26234(class_1922 world, class_2338 pos) {
        return block.method_9530(this, world, pos, class_3726.standinAbsent()).standinIsFull();
    }

    /** Whether the given face is a full solid square (the stand-in shapes are single boxes, so: a full collision cube). */
    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) {
        return method_26220(world, pos).standinIsFull();
    }

    public boolean method_26184(class_4538 world, class_2338 pos) {
        return block.method_9558(this, world, pos);
    }

    @Override
    public String toString() {
        StringJoiner props = new StringJoiner(",", "[", "]");
        values.forEach((p, v) -> props.add(p.method_11899() + "=" + v));
        return "Block{" + class_7923.field_41175.method_10221(block) + "}" + (values.isEmpty() ? "" : props);
    }
}
