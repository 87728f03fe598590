// Stand-in for Minecraft: a block with an axis (logs).
package net.minecraft;

public class class_2465 extends class_2248 {
    public class_2465(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(class_2741.field_12496, class_2350.class_2351.field_11052);
    }
}
