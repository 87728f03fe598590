// Stand-in for Minecraft: a button — pressing powers it (the stand-in world has no scheduled ticks to release it).
package net.minecraft;

public class class_2269 extends class_2248 {
    public class_2269(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(class_2741.field_12484, false);
    }

    public void method_21845(class_2680 state, class_1937 world, class_2338 pos) {
        world.method_8652(pos, state.method_11657(class_2741.field_12484, true), 3);
    }
}
