package com.torrador.content;

import java.util.Map;

/**
 * Type to colour table driving the egg shell tint.
 */
public final class EggColors {
    private EggColors() {}

    /** Neutral placeholder shown when the type is unknown. */
    public static final int UNKNOWN = 0xF2EEDC;

    private static final Map<String, Integer> TYPES = Map.ofEntries(
            Map.entry("normal", 0xA8A77A), Map.entry("fire", 0xEE8130),
            Map.entry("water", 0x6390F0), Map.entry("electric", 0xF7D02C),
            Map.entry("grass", 0x7AC74C), Map.entry("ice", 0x96D9D6),
            Map.entry("fighting", 0xC22E28), Map.entry("poison", 0xA33EA1),
            Map.entry("ground", 0xE2BF65), Map.entry("flying", 0xA98FF3),
            Map.entry("psychic", 0xF95587), Map.entry("bug", 0xA6B91A),
            Map.entry("rock", 0xB6A136), Map.entry("ghost", 0x735797),
            Map.entry("dragon", 0x6F35FC), Map.entry("dark", 0x705746),
            Map.entry("steel", 0xB7B7CE), Map.entry("fairy", 0xD685AD));

    /** RGB for a type id, or {@link #UNKNOWN} for null/unmapped. */
    public static int of(String typeId) {
        // Needed because a map from Map.ofEntries throws on a null key lookup instead of falling
        // through to the default.
        if (typeId == null) return UNKNOWN;
        return TYPES.getOrDefault(typeId, UNKNOWN);
    }

    /**
     * Tint for a render tint-index: 0 = lightened primary type, 1 = secondary
     * type, falling back to a darker primary when absent. Returned WITHOUT
     * the alpha byte — callers must apply their own 0xFF.
     */
    public static int tint(int tintIndex, String primary, String secondary) {
        // Lightens the primary by 25%, with each channel truncated. For fire, 0xEE8130 becomes
        // 0xF2A063.
        if (tintIndex == 0) return lighten(of(primary), 0.25f);
        if (tintIndex == 1) {
            // An empty secondary counts as absent, since the block entity stores a single-type
            // species that way. The fallback darkens by 35%, so fire gives 0x9A531F.
            return (secondary != null && !secondary.isEmpty())
                    ? of(secondary) : darken(of(primary), 0.35f);
        }
        // Any other tint index stays untinted white.
        return 0xFFFFFF;
    }

    private static int lighten(int rgb, float t) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The casts truncate, so a channel moves toward 255 by at most the fraction and never
        // exceeds a byte.
        r += (int) ((255 - r) * t); g += (int) ((255 - g) * t); b += (int) ((255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    private static int darken(int rgb, float t) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r = (int) (r * (1 - t)); g = (int) (g * (1 - t)); b = (int) (b * (1 - t));
        return (r << 16) | (g << 8) | b;
    }
}
