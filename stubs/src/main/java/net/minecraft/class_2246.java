// Stand-in for Minecraft: the blocks (Blocks) — each registered in the block registry under its id.
package net.minecraft;

public final class class_2246 {
    private class_2246() {}

    public static final class_2248 field_10124 = register("air", new class_2248(settings(0).standinAir()));
    public static final class_2248 field_10340 = register("stone", new class_2248(settings(1.5f)));
    public static final class_2248 field_10566 = register("dirt", new class_2248(settings(0.5f).method_9626(sounds("gravel"))));
    public static final class_2248 field_10520 = register("podzol", new class_2248(settings(0.5f).method_9626(sounds("gravel"))));
    private static final class_2248 GRASS_BLOCK = register("grass_block", new class_2372(settings(0.6f).method_9626(sounds("grass"))));
    public static final class_2248 field_10445 = register("cobblestone", new class_2248(settings(2.0f)));
    public static final class_2248 field_9989 = register("mossy_cobblestone", new class_2248(settings(2.0f)));
    public static final class_2248 field_9979 = register("sandstone", new class_2248(settings(0.8f)));
    public static final class_2248 field_10344 = register("red_sandstone", new class_2248(settings(0.8f)));
    public static final class_2248 field_10471 = register("end_stone", new class_2248(settings(3.0f)));
    public static final class_2248 field_27114 = register("calcite", new class_2248(settings(0.75f)));
    private static final class_2248 NETHERRACK = register("netherrack", new class_2248(settings(0.4f)));
    private static final class_2248 CRIMSON_NYLIUM = register("crimson_nylium", new class_2248(settings(0.4f)));
    private static final class_2248 SAND = register("sand", new class_2248(settings(0.5f).method_9626(sounds("sand"))));
    public static final class_2248 field_10255 = register("gravel", new class_2248(settings(0.6f).method_9626(sounds("gravel"))));
    public static final class_2248 field_10460 = register("clay", new class_2248(settings(0.6f).method_9626(sounds("gravel"))));
    public static final class_2248 field_37576 = register("mud", new class_2248(settings(0.5f).method_9626(sounds("mud"))));
    public static final class_2248 field_28681 = register("moss_block", new class_2248(settings(0.1f).method_9626(sounds("moss"))));
    public static final class_2248 field_10114 = register("soul_sand", new class_2248(settings(0.5f).method_9626(sounds("soul_sand"))));
    public static final class_2248 field_22090 = register("soul_soil", new class_2248(settings(0.5f).method_9626(sounds("soul_soil"))));
    public static final class_2248 field_10092 = register("magma_block", new class_2248(settings(0.5f).standinLuminance(s -> 3)));

    public static final class_2248 field_10382 = register("water", new class_2404(class_3612.field_15910, fluid()));
    private static final class_2248 LAVA = register("lava", new class_2404(class_3612.field_15908, fluid().standinLuminance(s -> 15)));
    /**
     * The game also gives ice, frosted ice and packed ice a slipperiness of 0.98 in their
     * settings, while these settings set no slipperiness at all.
     */
    public static final class_2248 field_10295 = register("ice", new class_2248(settings(0.5f).method_22488().method_9626(sounds("glass"))));
    public static final class_2248 field_10110 = register("frosted_ice", new class_2248(settings(0.5f).method_22488().method_9626(sounds("glass"))));
    public static final class_2248 field_10225 = register("packed_ice", new class_2248(settings(0.5f).method_9626(sounds("glass"))));
    public static final class_2248 field_10477 = register("snow", new class_2248(settings(0.1f).standinNoCollision().standinReplaceable().method_9626(sounds("snow"))));
    public static final class_2248 field_10491 = register("snow_block", new class_2248(settings(0.2f).method_9626(sounds("snow"))));
    public static final class_2248 field_27879 = register("powder_snow", new class_2248(settings(0.25f).standinNoCollision().method_9626(sounds("powder_snow"))));

    public static final class_2248 field_10036 = register("fire", new class_4770(fire().standinLuminance(s -> 15)));
    public static final class_2248 field_22089 = register("soul_fire", new class_4770(fire().standinLuminance(s -> 10)));
    public static final class_2248 field_17350 = register("campfire", new class_3922(settings(2.0f).method_22488()
            .method_9626(sounds("wood")).standinLuminance(s -> s.method_11654(class_2741.field_12548) ? 15 : 0)));
    public static final class_2248 field_23860 = register("soul_campfire", new class_3922(settings(2.0f).method_22488()
            .method_9626(sounds("wood")).standinLuminance(s -> s.method_11654(class_2741.field_12548) ? 10 : 0)));
    public static final class_2248 field_31037 = register("light", new class_6089(settings(0).standinNoCollision().standinReplaceable()));

    public static final class_2248 field_10479 = register("grass", new class_2261(plant().standinReplaceable()));
    public static final class_2248 field_10112 = register("fern", new class_2261(plant().standinReplaceable()));
    public static final class_2248 field_10214 = register("tall_grass", new class_2320(plant().standinReplaceable()));
    public static final class_2248 field_10313 = register("large_fern", new class_2320(plant().standinReplaceable()));
    public static final class_2248 field_10182 = register("dandelion", new class_2261(plant()));
    public static final class_2248 field_10573 = register("azure_bluet", new class_2261(plant()));
    public static final class_2248 field_10559 = register("red_mushroom", new class_2261(plant()));
    public static final class_2248 field_10251 = register("brown_mushroom", new class_2261(plant().standinLuminance(s -> 1)));

    public static final class_2248 field_10431 = register("oak_log", new class_2465(settings(2.0f).method_9626(sounds("wood"))));
    public static final class_2248 field_10037 = register("spruce_log", new class_2465(settings(2.0f).method_9626(sounds("wood"))));
    public static final class_2248 field_10511 = register("birch_log", new class_2465(settings(2.0f).method_9626(sounds("wood"))));
    public static final class_2248 field_10010 = register("dark_oak_log", new class_2465(settings(2.0f).method_9626(sounds("wood"))));
    public static final class_2248 field_10503 = register("oak_leaves", new class_2397(settings(0.2f).method_22488().method_9626(sounds("grass"))));
    private static final class_2248 OAK_SAPLING = register("oak_sapling", new class_2473(field_10431, field_10503, plant()));

    public static final class_2248 field_10362 = register("farmland", new class_2344(settings(0.6f).method_9626(sounds("gravel"))));
    private static final class_2248 WHEAT = register("wheat", new class_2302(plant()));
    private static final class_2248 RED_BED = register("red_bed", new class_2244(settings(0.2f).method_22488().method_9626(sounds("wood"))));
    private static final class_2248 OAK_BUTTON = register("oak_button", new class_2269(settings(0.5f).standinNoCollision().method_9626(sounds("wood"))));
    private static final class_2248 LEVER = register("lever", new class_2401(settings(0.5f).standinNoCollision()));
    private static final class_2248 BEEHIVE = register("beehive", new class_4481(settings(0.6f).method_9626(sounds("wood"))));

    /**
     * Only one strength value is passed here. The game gives some blocks a separate, higher blast
     * resistance, such as 6 for stone and cobblestone and 9 for end stone, and no separate
     * resistance is set here.
     */
    private static class_4970.class_2251 settings(float strength) {
        return class_4970.class_2251.method_9637().method_9632(strength);
    }

    private static class_4970.class_2251 plant() {
        return settings(0).standinNoCollision().method_9626(sounds("grass"));
    }

    private static class_4970.class_2251 fire() {
        return settings(0).standinNoCollision().standinReplaceable().method_9626(sounds("wool"));
    }

    private static class_4970.class_2251 fluid() {
        return settings(100f).standinNoCollision().standinReplaceable();
    }

    private static class_2498 sounds(String name) {
        return class_2498.standinOf(name);
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", id), block);
    }
}
