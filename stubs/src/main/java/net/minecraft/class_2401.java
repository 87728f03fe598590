// Stand-in for Minecraft: a lever — each pull flips its power.
package net.minecraft;

public class class_2401 extends class_2248 {
    public class_2401(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(class_2741.field_12484, false);
    }

    public class_2680 method_21846(class_2680 state, class_1937 world, class_2338 pos) {
        class_2680 flipped = state.method_11657(class_2741.field_12484, !state.method_11654(class_2741.field_12484));
        // No neighbour or redstone update follows here, unlike Minecraft's lever.
        world.method_8652(pos, flipped, 3);
        return flipped;
    }
}
