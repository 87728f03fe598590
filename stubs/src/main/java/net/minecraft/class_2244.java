// Stand-in for Minecraft: one half of a bed — which way it faces, which half, and whether someone sleeps in it.
package net.minecraft;

public class class_2244 extends class_2248 {
    public static final class_2754<class_2350> field_11177 = class_2754.standinOf("facing",
            class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);
    public static final class_2754<class_2742> field_9967 = class_2754.method_11850("part", class_2742.class);
    public static final class_2746 field_9968 = class_2746.method_11825("occupied");

    public class_2244(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(field_11177, class_2350.field_11043);
        standinProperty(field_9967, class_2742.field_12557);
        standinProperty(field_9968, false);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_2248.method_9541(0, 0, 0, 16, 9, 16);
    }
}
