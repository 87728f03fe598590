// Stand-in for Minecraft: the item of a block.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

public class class_1747 extends class_1792 {
    private static final Map<class_2248, class_1747> BY_BLOCK = new IdentityHashMap<>();

    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    /**
     * Places the block into the clicked cell if that cell is replaceable, else into the cell beside the clicked
     * face; the block then gets onPlaced with the stack, and a player not in creative spends one item.
     */
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        if (!world.method_8320(pos).method_45474()) pos = pos.method_10093(context.method_8038());
        class_2680 state = block.method_9564();
        if (!world.method_8320(pos).method_45474() || !state.method_26184(world, pos)) return class_1269.field_5811;
        if (!world.method_8652(pos, state, 11)) return class_1269.field_5811;
        class_1657 player = context.method_8036();
        class_1799 stack = context.method_8041();
        block.method_9567(world, pos, state, player, stack);
        world.method_8396(player, pos, state.method_26231().method_10598(), class_3419.field_15245, 1.0f, 1.0f);
        if (player == null || !player.method_7337()) stack.method_7934(1);
        return class_1269.field_5812;
    }

    /** The item made for this block, or null. */
    public static class_1747 standinItemOf(class_2248 block) {
        return BY_BLOCK.get(block);
    }
}
