// Stand-in for Minecraft: the invisible light block; its level (0..15) is the light it gives.
package net.minecraft;

public class class_6089 extends class_2248 {
    public static final class_2758 field_31187 = class_2758.method_11867("level", 0, 15);

    public class_6089(class_4970.class_2251 settings) {
        super(settings.standinLuminance(state -> state.method_11654(field_31187)));
        standinProperty(field_31187, 15);
        standinProperty(class_2741.field_12508, false);
    }
}
