// Stand-in for Minecraft: DamageTypeTags — the damage-type tags the mod checks, with their members.
package net.minecraft;

/**
 * Members are fixed in code, not loaded from data packs, and each tag lists only a few types.
 */
public final class class_8103 {
    private class_8103() {}

    public static final class_6862<class_8110> field_42241 = standin("bypasses_armor", "in_wall", "fall", "magic", "generic");
    public static final class_6862<class_8110> field_42242 = standin("bypasses_invulnerability", "out_of_world");
    public static final class_6862<class_8110> field_42243 = standin("bypasses_effects", "starve");
    public static final class_6862<class_8110> field_42244 = standin("bypasses_resistance", "out_of_world");
    public static final class_6862<class_8110> field_42246 = standin("is_fire", "in_fire", "on_fire", "lava");
    public static final class_6862<class_8110> field_42250 = standin("is_fall", "fall");
    public static final class_6862<class_8110> field_42251 = standin("is_drowning", "drown");
    public static final class_6862<class_8110> field_42252 = standin("is_freezing", "freeze");

    private static class_6862<class_8110> standin(String path, String... members) {
        class_6862<class_8110> tag = class_6862.method_40092(class_7924.field_42534, new class_2960("minecraft", path));
        for (String m : members) tag.standinAdd(class_8110.standinOf(class_8111.standinKey(m)));
        return tag;
    }
}
