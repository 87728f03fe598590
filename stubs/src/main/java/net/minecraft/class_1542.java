// Stand-in for Minecraft: ItemEntity — a stack lying in the world, with age, pickup delay and thrower.
package net.minecraft;

public class class_1542 extends class_1297 {
    private static final int INFINITE_DELAY = 32767;

    private class_1799 stack = class_1799.field_8037;
    private int itemAge;
    private int pickupDelay;
    private class_1297 owner;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.standinItem, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; }
    public void method_6979(class_1799 stack) { this.stack = stack; }
    public int method_6985() { return itemAge; }
    public void method_6982(int ticks) { pickupDelay = ticks; }
    public void method_6988() { pickupDelay = 10; }
    public void method_6976() { pickupDelay = INFINITE_DELAY; }
    public class_1297 method_24921() { return owner; }
    public void standinSetOwner(class_1297 owner) { this.owner = owner; }

    @Override protected double standinGravity() { return 0.04; }

    // Ages and counts the pickup delay down; gone after 6000 ticks.
    @Override
    public void standinTick() {
        // Unlike Minecraft, this tick never merges the stack with nearby item entities.
        super.standinTick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_DELAY) pickupDelay--;
        if (++itemAge >= 6000 || stack.method_7960()) method_31472();
    }
}
