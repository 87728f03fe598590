// Stand-in for Minecraft: the item of a block.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

public class class_1747 extends class_1792 {
    private static final Map<class_2248, class_1747> BY_BLOCK = new IdentityHashMap<>();

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        BY_BLOCK.putIfAbsent(block, this);
    }

    /** The item made for this block, or null. */
    public static class_1747 standinItemOf(class_2248 block) {
        return BY_BLOCK.get(block);
    }
}
