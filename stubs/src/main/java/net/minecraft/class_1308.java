// Stand-in for Minecraft: MobEntity — goal and target selectors, navigation, look/jump controls, target, leash.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1308 extends class_1309 {
    // Declaration order matters: the goal selector first, then the target selector.
    private final class_1355 goalSelector = new class_1355();
    private final class_1355 targetSelector = new class_1355();
    private final class_1408 navigation;
    private final class_1333 lookControl;
    private final class_1334 jumpControl;
    private class_1309 target;
    private class_1297 leashHolder;
    private boolean aiDisabled;
    private boolean attacking;
    private final Map<class_1304, Float> dropChances = new EnumMap<>(class_1304.class);

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        standinAttribute(class_5134.field_23719, 0.25);
        navigation = new class_1408(this, world);
        lookControl = new class_1333(this);
        jumpControl = new class_1334(this);
    }

    @Override
    public void standinTick() {
        super.standinTick();
        if (!method_5805() || aiDisabled) return;
        // The game's rule: a full update when server tick + entity id is even, or while age <= 1.
        boolean update = (method_5682().method_3780() + method_5628()) % 2 == 0 || field_6012 <= 1;
        targetSelector.standinTick(update);
        goalSelector.standinTick(update);
        navigation.standinTick();
        lookControl.standinTick();
        jumpControl.standinTick();
    }

    public class_1408 method_5942() { return navigation; }
    public class_1333 method_5988() { return lookControl; }
    public class_1334 method_5993() { return jumpControl; }
    public int method_5978() { return 40; }

    public class_1309 method_5968() { return target; }
    public void method_5980(class_1309 target) { this.target = target; }

    public boolean method_5987() { return aiDisabled; }
    public void method_5977(boolean disabled) { this.aiDisabled = disabled; }
    public boolean method_6510() { return attacking; }
    public void method_19540(boolean attacking) { this.attacking = attacking; }

    public void method_5946(class_1304 slot, float chance) { dropChances.put(slot, chance); }

    // On death each equipped stack drops with its slot's chance (default 0.085).
    @Override
    protected void standinOnDeath(class_1282 source) {
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = standinEquipped(slot);
            if (!stack.method_7960() && method_6051().method_43057() < dropChances.getOrDefault(slot, 0.085F)) {
                standinEquip(slot, class_1799.field_8037);
                method_5775(stack);
            }
        }
    }

    // --- leash ---
    public boolean method_5934() { return leashHolder != null; }
    public class_1297 method_5933() { return leashHolder; }
    public void method_5954(class_1297 holder, boolean sendPacket) { leashHolder = holder; }

    // The lead item is not modelled, so dropItem has nothing to drop.
    public void method_5932(boolean sendPacket, boolean dropItem) { leashHolder = null; }
}
