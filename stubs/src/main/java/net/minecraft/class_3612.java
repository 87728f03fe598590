// Stand-in for Minecraft: Fluids, the fluids there are.
package net.minecraft;

public final class class_3612 {
    public static final class_3611 field_15906 = new class_3611("minecraft:empty");
    public static final class_3611 field_15910 = new class_3611("minecraft:water");
    public static final class_3611 field_15908 = new class_3611("minecraft:lava");

    private class_3612() {
    }
}
