// Stand-in for Minecraft: a block entity — extra data kept at one block position.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> type;
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    private class_2680 cachedState;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos;
        this.cachedState = state;
    }

    public class_2680 method_11010() {
        return cachedState;
    }

    /** Marks the data changed; the stand-in world keeps block entities in memory only, so nothing more happens. */
    public void method_5431() {
    }

    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
    }

    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
    }

    public class_2487 method_16887(class_7225.class_7874 registries) {
        return new class_2487();
    }

    public class_2596<class_2602> method_38235() {
        return null;
    }

    public class_2591<?> standinType() {
        return type;
    }

    /** Called by the world when the block entity is placed into it. */
    public void standinSetWorld(class_1937 world) {
        this.field_11863 = world;
    }

    /** Called by the world when the block at the position changes state but keeps this block entity. */
    public void standinSetState(class_2680 state) {
        this.cachedState = state;
    }
}
