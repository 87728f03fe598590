// Stand-in for Minecraft: a two-block-tall plant (tall grass, large fern); each block knows its half.
package net.minecraft;

public class class_2320 extends class_2261 {
    public class_2320(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(class_2741.field_12533, class_2756.field_12607);
    }
}
