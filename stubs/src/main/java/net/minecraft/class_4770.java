// Stand-in for Minecraft: fire (and soul fire) — burns on top of a solid block.
package net.minecraft;

public class class_4770 extends class_2248 {
    public class_4770(class_4970.class_2251 settings) {
        super(settings);
    }

    /** The fire that would burn at pos: soul fire over soul sand or soul soil, otherwise fire. */
    public static class_2680 method_24416(class_1922 world, class_2338 pos) {
        class_2680 below = world.method_8320(pos.method_10074());
        boolean soul = below.method_27852(class_2246.field_10114) || below.method_27852(class_2246.field_22090);
        return (soul ? class_2246.field_22089 : class_2246.field_10036).method_9564();
    }

    /** Whether fire can be lit at pos: the cell is air and the block below has a solid top. */
    public static boolean method_30032(class_1937 world, class_2338 pos, class_2350 direction) {
        class_2338 below = pos.method_10074();
        return world.method_8320(pos).method_26215() && world.method_8320(below).method_26206(world, below, class_2350.field_11036);
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        class_2338 below = pos.method_10074();
        return world.method_8320(below).method_26206(world, below, class_2350.field_11036);
    }
}
