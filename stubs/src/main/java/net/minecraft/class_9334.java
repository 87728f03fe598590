// Stand-in for Minecraft: the data component types the mod uses (DataComponentTypes).
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    /** Free-form NBT carried by a stack. */
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data");
}
