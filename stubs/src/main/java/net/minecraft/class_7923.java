// Stand-in for Minecraft: the built-in registries (Registries).
package net.minecraft;

/**
 * Only five of the game's built-in registries exist here.
 */
public final class class_7923 {
    private class_7923() {}

    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197);
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(class_7924.field_41266);
    public static final class_2378<class_3414> field_41172 = new class_2378<>(class_7924.field_41225);
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>(class_7924.field_41255);
}
