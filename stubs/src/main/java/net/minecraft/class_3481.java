// Stand-in for Minecraft: block tags (BlockTags), each filled with the stand-in blocks that belong to it.
package net.minecraft;

/**
 * Each tag holds only the few blocks listed here, fixed when the class loads, while in Minecraft
 * tag contents come from data packs.
 */
public final class class_3481 {
    private class_3481() {}

    public static final class_6862<class_2248> field_29822 = tag("dirt",
            class_2246.field_10566, block("grass_block"), class_2246.field_10520, class_2246.field_28681, class_2246.field_37576);
    public static final class_6862<class_2248> field_15466 = tag("sand", block("sand"));
    public static final class_6862<class_2248> field_29823 = tag("snow",
            class_2246.field_10477, class_2246.field_10491, class_2246.field_27879);
    public static final class_6862<class_2248> field_15467 = tag("ice",
            class_2246.field_10295, class_2246.field_10225, class_2246.field_10110);
    public static final class_6862<class_2248> field_21953 = tag("nylium", block("crimson_nylium"));
    public static final class_6862<class_2248> field_25806 = tag("base_stone_overworld", class_2246.field_10340);
    public static final class_6862<class_2248> field_25807 = tag("base_stone_nether", block("netherrack"));
    public static final class_6862<class_2248> field_15503 = tag("leaves", class_2246.field_10503);
    public static final class_6862<class_2248> field_15475 = tag("logs",
            class_2246.field_10431, class_2246.field_10037, class_2246.field_10511, class_2246.field_10010);
    public static final class_6862<class_2248> field_16443 = tag("beds", block("red_bed"));
    public static final class_6862<class_2248> field_20340 = tag("beehives", block("beehive"));

    private static class_2248 block(String id) {
        return class_7923.field_41175.method_10223(new class_2960("minecraft", id));
    }

    private static class_6862<class_2248> tag(String id, class_2248... blocks) {
        return class_6862.method_40092(class_7924.field_41254, new class_2960("minecraft", id)).standinAdd(blocks);
    }
}
