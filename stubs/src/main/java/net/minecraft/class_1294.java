// Stand-in for Minecraft: StatusEffects — the effect types the mod applies.
package net.minecraft;

/**
 * Each effect here holds only a name and a category; unlike Minecraft's effects, none carries a
 * colour or attribute modifiers.
 */
public final class class_1294 {
    private class_1294() {}

    public static final class_1291 field_5904 = new class_1291("speed", class_4081.field_18271);
    public static final class_1291 field_5909 = new class_1291("slowness", class_4081.field_18272);
    public static final class_1291 field_5901 = new class_1291("mining_fatigue", class_4081.field_18272);
    public static final class_1291 field_5910 = new class_1291("strength", class_4081.field_18271);
    public static final class_1291 field_5916 = new class_1291("nausea", class_4081.field_18272);
    public static final class_1291 field_5924 = new class_1291("regeneration", class_4081.field_18271);
    public static final class_1291 field_5907 = new class_1291("resistance", class_4081.field_18271);
    public static final class_1291 field_5919 = new class_1291("blindness", class_4081.field_18272);
    public static final class_1291 field_5911 = new class_1291("weakness", class_4081.field_18272);
    public static final class_1291 field_5899 = new class_1291("poison", class_4081.field_18272);
    public static final class_1291 field_5920 = new class_1291("wither", class_4081.field_18272);
    public static final class_1291 field_5898 = new class_1291("absorption", class_4081.field_18271);
    public static final class_1291 field_5912 = new class_1291("glowing", class_4081.field_18273);
    public static final class_1291 field_5902 = new class_1291("levitation", class_4081.field_18272);
    public static final class_1291 field_5926 = new class_1291("luck", class_4081.field_18271);
    public static final class_1291 field_5906 = new class_1291("slow_falling", class_4081.field_18271);
    public static final class_1291 field_38092 = new class_1291("darkness", class_4081.field_18272);
}
