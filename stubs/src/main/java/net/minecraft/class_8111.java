// Stand-in for Minecraft: DamageTypes — the damage-type keys.
package net.minecraft;

/**
 * Only two damage-type keys are defined here.
 */
public final class class_8111 {
    private class_8111() {}

    public static final class_5321<class_8110> field_42340 = standinKey("in_wall");
    public static final class_5321<class_8110> field_42345 = standinKey("fall");

    public static class_5321<class_8110> standinKey(String path) {
        return class_5321.method_29179(class_7924.field_42534, new class_2960("minecraft", path));
    }
}
