// Stand-in for Minecraft: the shared block-state properties (Properties).
package net.minecraft;

/**
 * Only five of the real Properties constants are defined here.
 */
public final class class_2741 {
    private class_2741() {}

    public static final class_2746 field_12548 = class_2746.method_11825("lit");
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged");
    public static final class_2746 field_12484 = class_2746.method_11825("powered");
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class);
    public static final class_2754<class_2350.class_2351> field_12496 = class_2754.method_11850("axis", class_2350.class_2351.class);
}
