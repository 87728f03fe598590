// Stand-in for Minecraft: EntityAttributes — the attributes living entities carry.
package net.minecraft;

public final class class_5134 {
    private class_5134() {}

    public static final class_1320 field_23716 = new class_1320("generic.max_health", 20.0);
    public static final class_1320 field_23719 = new class_1320("generic.movement_speed", 0.7);
    public static final class_1320 field_23724 = new class_1320("generic.armor", 0.0);
}
