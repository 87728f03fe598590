// Stand-in for Minecraft: LootContextParameters.
package net.minecraft;

/**
 * Only two of Minecraft's parameters.
 */
public final class class_181 {
    public static final class_169<class_1297> field_1226 = new class_169<>("this_entity");
    public static final class_169<class_243> field_24424 = new class_169<>("origin");

    private class_181() {
    }
}
