package com.torrador.core;

import java.util.Locale;
import java.util.Set;

/**
 * Cuánto, para cada instinto: una escala global y un perfil que se apilan
 * encima de los números que trae cada instinto.
 */
public final class Intensity {

    /**
     * Los instintos agresivos: a sus chances se les aplica además el factor
     * de agresión del perfil.
     */
    public static final Set<String> AGGRESSIVE = Set.of(
            "predation", "aerial_hunt", "steal_item", "fish_snatch", "harass", "kamikaze",
            "charge", "pack", "swarm", "retaliate", "dream_eat", "scavenge", "pitfall",
            "shell_up", "magnetize", "static_discharge", "mark_territory", "phantom_hunter",
            "village_guardian", "natural_rivalry", "lineage_raid", "molt_decoy");

    /** Curvas del preset: factor de agresión (chances) y de daño. */
    private enum Profile {
        /**
         * PEACEFUL quarters the chances of aggressive instincts and halves damage. WILD multiplies
         * them by 1.6 and 1.5.
         */
        PEACEFUL(0.25, 0.5),
        NORMAL  (1.0,  1.0),
        WILD    (1.6,  1.5);

        final double aggression;
        final double damage;

        Profile(double aggression, double damage) {
            this.aggression = aggression;
            this.damage = damage;
        }
    }

    private static double intensity = 1.0;
    private static Profile profile = Profile.NORMAL;

    private Intensity() {}

    public static void configure(double scale, String profileName) {
        // The scale is clamped to 0..2, so 2.5 becomes 2.0 and -1 becomes 0.
        Intensity.intensity = Math.max(0.0, Math.min(2.0, scale));
        try {
            // A null, unknown or mis-cased name is handled here. It is trimmed and upper-cased,
            // and anything still invalid becomes NORMAL.
            Intensity.profile = Profile.valueOf(profileName.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            Intensity.profile = Profile.NORMAL;
        }
    }

    /** ¿Esto es el estándar de fábrica? En el caso normal no se toca ni un número. */
    static boolean neutral() {
        return intensity == 1.0 && profile == Profile.NORMAL;
    }

    /** Escala un campo numérico de un instinto con su tipo por defecto. */
    static double scaleDouble(String instinct, String key, double value) {
        return scaleDouble(instinct, null, key, value);
    }

    /**
     * Escala un campo numérico de un instinto según el nombre del campo:
     * las chances se multiplican (con techo 1 si ya eran probabilidad), los
     * cooldowns se dividen y el daño sigue al perfil.
     */
    static double scaleDouble(String instinct, InstinctKind kind, String key, double value) {
        double kindFactor = kindFactor(instinct, kind) * Nuisance.factor(instinct);
        // With factory settings and a combined per-kind and nuisance factor of exactly 1, values
        // come back untouched.
        if (neutral() && kindFactor == 1.0) return value;
        double scale = intensity * kindFactor;

        if (isChance(key)) {
            // The aggression factor only touches chances of AGGRESSIVE instincts. For example, on
            // WILD a chance of 0.3 at scale 1 becomes 0.48; at scale 2, 0.6 would be 1.92 and is
            // capped to 1.0.
            double factor = scale * (AGGRESSIVE.contains(instinct) ? profile.aggression : 1.0);
            double scaled = value * factor;
            // Values above 1 aren't probabilities and stay uncapped.
            return value <= 1.0 ? Math.min(1.0, scaled) : scaled;
        }
        if (isCooldown(key)) {
            // escala cero: cooldown prácticamente infinito
            return scale <= 0.0 ? 1e9 : value / scale;
        }
        if (isDamage(key)) {
            // Damage ignores the global and per-kind scale. Only the profile applies.
            return value * profile.damage;
        }
        return value;
    }

    /** Para los campos que son ints (cooldowns y daño). */
    static int scaleInt(String instinct, String key, int value) {
        return scaleInt(instinct, null, key, value);
    }

    /** Para los campos que son ints (cooldowns y daño). */
    static int scaleInt(String instinct, InstinctKind kind, String key, int value) {
        // Int fields that are neither cooldowns nor damage are returned as they are, chance fields
        // included.
        if (!isCooldown(key) && !isDamage(key)) return value;
        if (neutral() && kindFactor(instinct, kind) * Nuisance.factor(instinct) == 1.0) return value;
        double scaled = scaleDouble(instinct, kind, key, value);
        // The cap keeps the 1e9 "never" cooldown inside int range: it becomes 536,870,911.
        return (int) Math.min(0x1FFF_FFFFL, Math.round(scaled));
    }

    private static double kindFactor(String instinct, InstinctKind kind) {
        // Per-kind intensity is skipped unless some kind is configured away from 1. A null or
        // empty id also gets factor 1.
        if (!InstinctKind.anyScaled() || instinct == null || instinct.isEmpty()) return 1.0;
        return InstinctKind.intensity(kind != null ? kind : InstinctKind.defaultFor(instinct));
    }

    private static boolean isChance(String key) {
        return key.equals("chance") || key.endsWith("Chance");
    }

    private static boolean isCooldown(String key) {
        return key.equals("cooldownTicks") || key.endsWith("CooldownTicks");
    }

    private static boolean isDamage(String key) {
        return key.equals("damage") || key.endsWith("Damage");
    }
}
