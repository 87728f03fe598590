// Stand-in for Minecraft: the keys naming each registry (RegistryKeys).
package net.minecraft;

/**
 * Only nine of the game's registry keys exist here.
 */
public final class class_7924 {
    private class_7924() {}

    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.method_29180(new class_2960("block"));
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(new class_2960("item"));
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.method_29180(new class_2960("entity_type"));
    public static final class_5321<class_2378<class_3414>> field_41225 = class_5321.method_29180(new class_2960("sound_event"));
    public static final class_5321<class_2378<class_2591<?>>> field_41255 = class_5321.method_29180(new class_2960("block_entity_type"));
    public static final class_5321<class_2378<class_3611>> field_41270 = class_5321.method_29180(new class_2960("fluid"));
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.method_29180(new class_2960("dimension"));
    public static final class_5321<class_2378<class_8110>> field_42534 = class_5321.method_29180(new class_2960("damage_type"));
    public static final class_5321<class_2378<class_1761>> field_44688 = class_5321.method_29180(new class_2960("item_group"));
}
