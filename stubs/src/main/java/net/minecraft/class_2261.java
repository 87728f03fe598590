// Stand-in for Minecraft: a plant — stays only on top of dirt-like ground or farmland.
package net.minecraft;

public class class_2261 extends class_2248 {
    public class_2261(class_4970.class_2251 settings) {
        super(settings);
    }

    protected boolean standinCanGrowOn(class_2680 floor) {
        return floor.method_26164(class_3481.field_29822) || floor.method_27852(class_2246.field_10362);
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return standinCanGrowOn(world.method_8320(pos.method_10074()));
    }
}
