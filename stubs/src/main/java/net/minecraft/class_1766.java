// Stand-in for Minecraft: a mining tool (pickaxe, axe, shovel, hoe).
package net.minecraft;

public class class_1766 extends class_1792 {
    public class_1766(class_1792.class_1793 settings) {
        super(settings);
    }
}
