// Stand-in for Minecraft: a fluid block (water, lava); level 0 is a source.
package net.minecraft;

public class class_2404 extends class_2248 {
    public static final class_2758 field_11278 = class_2758.method_11867("level", 0, 15);

    private final class_3611 fluid;

    public class_2404(class_3611 fluid, class_4970.class_2251 settings) {
        super(settings);
        this.fluid = fluid;
        standinProperty(field_11278, 0);
    }

    public class_3611 standinFluid() {
        return fluid;
    }
}
