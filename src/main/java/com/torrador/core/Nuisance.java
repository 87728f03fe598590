package com.torrador.core;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Scales how much grief a Pokémon is allowed to do. Every everyday mischief instinct
 * (thieving, petty ambushes, the little pranks) answers to ONE of three global dials
 * and a graded 0-5 scale behind it:
 *
 * <pre>
 *   0  off            — blocked entirely
 *   1  very low        — trace of impact (~0.15x)
 *   2  low             — light presence (~0.4x)
 *   3  normal          — the configured values, untouched (the default)
 *   4  high            — livelier (~1.8x)
 *   5  very high       — chaotic (~3.0x)
 * </pre>
 *
 * Level 3 is the identity, so nothing changes until an admin opts in. A factor of
 * 0 is honoured as "never": callers must treat a non-positive factor as hard-off and not
 * dilute the multiplier to an always-on floor.
 */
public final class Nuisance {
    /** 0-5 levels → multipliers (index = level). Index 3 is identity. */
    private static final double[] FACTORS = {0.0, 0.15, 0.4, 1.0, 1.8, 3.0};

    public static final int NORMAL = 3;

    public enum Group {
        THIEVES("theftLevel"),      // steal_item, fish_snatch
        AMBUSH("ambushLevel"),      // harass, kamikaze, charge, pitfall
        PRANKS("prankLevel");       // mark_territory, dream_eat, static_discharge,
                                    // toxic_puddle, crowd_beg

        public final String key;
        Group(String key) { this.key = key; }
    }

    /** instinct id → group. Anything not listed here is not a nuisance (unaffected). */
    private static final Map<String, Group> GROUP_OF = Map.ofEntries(
            Map.entry("steal_item", Group.THIEVES),
            Map.entry("fish_snatch", Group.THIEVES),
            Map.entry("harass", Group.AMBUSH),
            Map.entry("kamikaze", Group.AMBUSH),
            Map.entry("charge", Group.AMBUSH),
            Map.entry("pitfall", Group.AMBUSH),
            Map.entry("mark_territory", Group.PRANKS),
            Map.entry("dream_eat", Group.PRANKS),
            Map.entry("static_discharge", Group.PRANKS),
            Map.entry("toxic_puddle", Group.PRANKS),
            Map.entry("crowd_beg", Group.PRANKS));

    /**
     * One entry per group, indexed by ordinal, so it must stay in Group declaration order.
     */
    private static final int[] LEVELS = {NORMAL, NORMAL, NORMAL};

    private Nuisance() {}

    /** Re-read the level dials. Tolerant: a missing or bad value means normal; every level is clamped to 0-5. */
    public static void configure(JsonObject globals) {
        // Every group is reassigned on each call, so a dial removed from the config goes back to
        // normal.
        for (Group g : Group.values()) {
            int level = NORMAL;
            try {
                // Non-primitive values are ignored; a numeric 2.7 reads as 2, and text like "abc"
                // throws and stays normal.
                if (globals != null && globals.has(g.key) && globals.get(g.key).isJsonPrimitive())
                    level = globals.get(g.key).getAsInt();
            } catch (RuntimeException ignored) { /* bad value → normal */ }
            // Clamped into the FACTORS range, e.g. 9 becomes 5 and -1 becomes 0.
            LEVELS[g.ordinal()] = Math.max(0, Math.min(FACTORS.length - 1, level));
        }
    }

    public static int level(Group group) { return LEVELS[group.ordinal()]; }

    /** Multiplier for a nuisance instinct; non-nuisance ids return exactly 1.0 (no-op). */
    public static double factor(String instinct) {
        Group g = instinct == null ? null : GROUP_OF.get(instinct);
        // Only ids listed in GROUP_OF are scaled.
        return g == null ? 1.0 : FACTORS[LEVELS[g.ordinal()]];
    }

    public static double factor(Group group) { return FACTORS[LEVELS[group.ordinal()]]; }

    /** Level 0 is a hard off — the instinct must not run at all. */
    public static boolean blocked(String instinct) { return factor(instinct) <= 0.0; }
}
