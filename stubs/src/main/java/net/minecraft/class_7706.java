// Stand-in for Minecraft: the keys of the creative-inventory tabs (ItemGroups).
package net.minecraft;

public final class class_7706 {
    private class_7706() {}

    public static final class_5321<class_1761> field_40205 =
            class_5321.method_29179(class_7924.field_44688, new class_2960("ingredients"));
}
