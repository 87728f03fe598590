// Stand-in for Minecraft: ParticleTypes — the particle types the mod names.
package net.minecraft;

public final class class_2398 {
    private class_2398() {}

    public static final class_2400 field_11201 = simple("heart");
    public static final class_2400 field_11202 = simple("splash");
    public static final class_2400 field_11203 = simple("poof");
    public static final class_2400 field_11204 = simple("cloud");
    public static final class_2400 field_11205 = simple("crit");
    public static final class_2400 field_11207 = simple("end_rod");
    public static final class_2400 field_11208 = simple("enchanted_hit");
    public static final class_2400 field_11211 = simple("happy_villager");
    public static final class_2400 field_11214 = simple("portal");
    public static final class_2400 field_11215 = simple("enchant");
    public static final class_2396<class_2388> field_11217 = new class_2396<>(new class_2960("block"));
    public static final class_2396<class_2392> field_11218 = new class_2396<>(new class_2960("item"));
    public static final class_2400 field_11220 = simple("totem_of_undying");
    public static final class_2400 field_11224 = simple("note");
    public static final class_2400 field_11230 = simple("item_snowball");
    public static final class_2400 field_11231 = simple("angry_villager");
    public static final class_2400 field_11233 = simple("squid_ink");
    public static final class_2400 field_11236 = simple("explosion");
    public static final class_2400 field_11237 = simple("large_smoke");
    public static final class_2400 field_11239 = simple("lava");
    public static final class_2400 field_11240 = simple("flame");
    public static final class_2400 field_11241 = simple("item_slime");
    public static final class_2400 field_11246 = simple("composter");
    public static final class_2400 field_11249 = simple("witch");
    public static final class_2400 field_11251 = simple("smoke");
    public static final class_2400 field_17430 = simple("campfire_cosy_smoke");
    public static final class_2400 field_17741 = simple("falling_spore_blossom");
    public static final class_2400 field_17909 = simple("flash");
    public static final class_2400 field_18306 = simple("falling_water");
    public static final class_2400 field_20534 = simple("dripping_honey");
    public static final class_2400 field_20537 = simple("falling_nectar");
    public static final class_2400 field_22246 = simple("soul_fire_flame");
    public static final class_2400 field_23114 = simple("soul");
    public static final class_2400 field_27783 = simple("small_flame");
    public static final class_2400 field_28013 = simple("snowflake");
    public static final class_2400 field_28803 = simple("spore_blossom_air");
    public static final class_2400 field_29642 = simple("wax_on");
    public static final class_2400 field_29644 = simple("electric_spark");
    public static final class_2400 field_38908 = simple("sonic_boom");

    /**
     * These types go into no registry here, unlike Minecraft, which registers each particle type.
     */
    private static class_2400 simple(String path) {
        return new class_2400(new class_2960(path));
    }
}
