// Stand-in for Minecraft: a campfire — lit or not, possibly waterlogged.
package net.minecraft;

public class class_3922 extends class_2248 {
    public class_3922(class_4970.class_2251 settings) {
        super(settings);
        // Only lit and waterlogged exist here; Minecraft's campfire also has signal_fire and
        // facing properties.
        standinProperty(class_2741.field_12548, true);
        standinProperty(class_2741.field_12508, false);
    }

    public static boolean method_23896(class_2680 state) {
        return state.method_26204() instanceof class_3922 && state.method_11654(class_2741.field_12548);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_2248.method_9541(0, 0, 0, 16, 7, 16);
    }
}
