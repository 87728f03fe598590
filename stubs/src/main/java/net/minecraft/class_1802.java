// Stand-in for Minecraft: the items (Items) — each registered in the item registry under its id.
package net.minecraft;

import java.util.Set;

public final class class_1802 {
    private class_1802() {}

    /**
     * Unlike Minecraft, which has a constant for every item, only these few get fields; the others
     * are found by id through the registry.
     */
    public static final class_1792 field_8162 = register("air", new class_1792(settings()));
    public static final class_1792 field_8600 = register("stick", new class_1792(settings()));
    public static final class_1792 field_8145 = register("flint", new class_1792(settings()));
    public static final class_1792 field_8745 = register("leather", new class_1792(settings()));
    public static final class_1792 field_8477 = register("diamond", new class_1792(settings()));
    public static final class_1792 field_22020 = register("netherite_ingot", new class_1792(settings()));
    public static final class_1792 field_8135 = register("iron_nugget", new class_1792(settings()));
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792(settings()));
    public static final class_1792 field_8695 = register("gold_ingot", new class_1792(settings()));
    public static final class_1792 field_33400 = register("raw_iron", new class_1792(settings()));
    public static final class_1792 field_33402 = register("raw_gold", new class_1792(settings()));
    public static final class_1792 field_8719 = register("lead", new class_1792(settings()));
    public static final class_1792 field_8543 = register("snowball", new class_1792(settings().method_7889(16)));
    public static final class_1792 field_8803 = register("egg", new class_1792(settings().method_7889(16)));
    public static final class_1792 field_8058 = register("diamond_chestplate", new class_1738(single()));

    static {
        register("amethyst_shard", new class_1792(settings()));
        register("bone", new class_1792(settings()));
        register("apple", new class_1792(settings().standinFood()));
        for (String food : new String[] {"chicken", "cooked_chicken", "beef", "cooked_beef", "porkchop", "cooked_porkchop",
                "mutton", "cooked_mutton", "rabbit", "cooked_rabbit", "rotten_flesh", "cod", "salmon"}) {
            register(food, new class_1792(settings().standinFood()));
        }
        register("iron_pickaxe", new class_1766(single()));
        register("flint_and_steel", new class_1787(single()));
        register("bow", new class_1811(single()));
        register("shield", new class_1819(single()));
        register("shears", new class_1820(single()));
        register("iron_sword", new class_1829(single()));
        register("trident", new class_1835(single()));

        // A block item, under the block's id, for every vanilla block that has one.
        Set<String> noItem = Set.of("air", "water", "lava", "fire", "soul_fire", "frosted_ice", "wheat", "light");
        // Each block item here gets default settings, so stacks of 64, where Minecraft gives some
        // smaller ones, such as 1 for beds and 16 for signs.
        for (class_2248 block : class_7923.field_41175) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            if (id.method_12836().equals("minecraft") && !noItem.contains(id.method_12832())
                    && class_1747.standinItemOf(block) == null) {
                class_2378.method_10230(class_7923.field_41178, id, new class_1747(block, settings()));
            }
        }

        // Convention item tags (the "c" namespace).
        tag("eggs", field_8803);
        tag("gems", field_8477, item("amethyst_shard"));
        tag("ingots", field_22020, field_8620, field_8695);
        tag("raw_materials", field_33400, field_33402);
        tag("nuggets", field_8135);
        tag("tools", item("iron_pickaxe"), item("shears"), item("flint_and_steel"));
    }

    private static class_1792.class_1793 settings() {
        return new class_1792.class_1793();
    }

    private static class_1792.class_1793 single() {
        return settings().method_7889(1);
    }

    private static class_1792 item(String id) {
        return class_7923.field_41178.method_10223(new class_2960("minecraft", id));
    }

    private static void tag(String path, class_1792... items) {
        class_6862.method_40092(class_7924.field_41197, new class_2960("c", path)).standinAdd(items);
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960("minecraft", id), item);
    }
}
