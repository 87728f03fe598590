// Stand-in for Minecraft: leaves — distance to the nearest log (1..7) and whether a player placed them.
package net.minecraft;

public class class_2397 extends class_2248 {
    public static final class_2758 field_11199 = class_2758.method_11867("distance", 1, 7);
    public static final class_2746 field_11200 = class_2746.method_11825("persistent");

    public class_2397(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(field_11199, 7);
        standinProperty(field_11200, false);
        standinProperty(class_2741.field_12508, false);
    }
}
