// Stand-in for Minecraft: farmland — moisture 0..7.
package net.minecraft;

/**
 * No moisture ticks or trampling, unlike Minecraft's farmland.
 */
public class class_2344 extends class_2248 {
    public static final class_2758 field_11009 = class_2758.method_11867("moisture", 0, 7);

    public class_2344(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(field_11009, 0);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_2248.method_9541(0, 0, 0, 16, 15, 16);
    }
}
