package com.torrador.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Clasifica los instintos y controla cuáles están activos.
 *
 * Agrupa por tipo, para apagar o escalar todos los de un grupo con una sola
 * entrada del config; y deja pisar el tipo de cualquier instinto desde sus
 * params, para sacarlo del grupo en que cayó por defecto.
 */
public enum InstinctKind {

    /**
     * AMBIENT is also the fallback kind for any id missing from DEFAULTS, so unmapped instincts
     * are switched and scaled with the ambient block.
     */
    AMBIENT,
    /** Instintos que tienen al jugador como blanco. */
    PLAYER,
    /** Las relaciones del Pokémon con otros Pokémon. */
    POKEMON,
    /** Lo que hacen con el mundo y sus bloques. */
    WORLD,
    /** Instintos que actúan al aparecer. */
    SPAWN,
    /** Rasgos de naturaleza y habilidad. */
    TRAIT;

    /** instinto -> tipo por defecto. */
    private static final Map<String, InstinctKind> DEFAULTS = new HashMap<>();

    static {
        // Each id may appear in only one group. A repeat makes kind() throw during class init, and
        // the whole enum then fails to load.
        kind(AMBIENT,   "hang_from_leaves", "roost", "rest", "seek_shade", "seek_shelter_rain",
                "weather_speed", "drink", "bathe", "climb_logs", "moon_howl", "moth_to_flame",
                "water_play", "living_lantern", "steam_vent", "ice_slide", "magikarp_flop",
                "tree_glide", "snowball_play", "campfire_warmth", "ghost_fade", "burrow",
                "arrival_fx", "glyph_pattern");
        kind(PLAYER,    "flee_from_player", "heal_nearby_player", "lullaby", "dream_eat",
                "grabbed_response", "steal_item", "fish_snatch", "drifloon_carry", "threat_response",
                "player_sleep", "charge", "follow_player", "defend_young", "aggro_display", "retaliate",
                "lure", "harass", "kamikaze", "watch", "shell_up", "heat_shy", "petting",
                "affection_gift", "bed_companion", "fetch_stick", "barter", "bait_feeding",
                "boat_escort", "treasure_scent", "wish_grant", "lunar_ward", "mimikyu_disguise",
                "intimidate_presence", "tactical_retreat", "blinding_ink", "progressive_rage",
                "agility", "coraza", "warden_sense", "befriend");
        kind(POKEMON,   "predation", "aerial_hunt", "attach", "shellder_attach", "scavenge", "pack",
                "swarm", "formation", "follow_parent", "mate", "natural_rivalry", "symbiosis",
                "schooling", "cleaner_symbiote", "sheepdog_herd", "group_fusion", "ditto_transform",
                "village_guardian", "scare_creepers", "phantom_hunter", "crowd_beg", "alpha");
        kind(WORLD,     "extinguish_fire", "mimic_tree", "tunnel", "graze", "pollinate",
                "press_buttons", "melt_snow", "pitfall", "log_fort", "leaf_nest", "gathering",
                "fairy_ring", "frost_walker", "toxic_puddle", "ignite_fire", "crop_watering",
                "sap_tree", "shared_beehive", "resource_production", "magnetize", "smelt_ore",
                "static_discharge", "mark_territory");
        kind(SPAWN,     "cocoon_horde", "lineage_raid", "molt_decoy");
        kind(TRAIT,     "nature_traits", "ability_traits");
    }

    private static void kind(InstinctKind kind, String... ids) {
        for (String id : ids) {
            // put returns the kind already stored for the id, which is how a duplicate listing is
            // caught.
            InstinctKind previous = DEFAULTS.put(id, kind);
            if (previous != null)
                throw new IllegalStateException("instinto con dos tipos: " + id);
        }
    }

    /**
     * The lower-case name is the key read from the "kinds" config block, so WORLD reads "world".
     */
    public String key() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Null, blank or unknown text gives null rather than an exception, so callers fall back to the
     * default kind. Case and surrounding spaces are ignored.
     */
    public static InstinctKind parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return InstinctKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ── encendido por tipo ──────────────────────────────────────────────────

    /** Encendido, intensidad y tope de activos por jugador de un tipo. */
    public record Settings(boolean enabled, double intensity, int maxActivePerPlayer) {

        /**
         * Enabled, neutral intensity, and 0 meaning no per-player cap.
         */
        public static final Settings DEFAULT = new Settings(true, 1.0, 0);

        /**
         * A missing "enabled" counts as on, and bool() also treats an unreadable value as on.
         * Intensity is clamped to 0..2 and the cap to at least 0. For example, 3.5 becomes 2 and
         * -4 becomes 0. The cap is truncated, so 2.9 gives 2.
         */
        static Settings parse(JsonObject o) {
            return new Settings(
                    !o.has("enabled") || bool(o, "enabled"),
                    Math.max(0, Math.min(2, number(o, "intensity", 1))),
                    Math.max(0, (int) number(o, "maxActivePerPlayer", 0)));
        }
    }

    /**
     * configure replaces this map as a whole and never mutates it, so readers see either the old
     * map or the new one.
     */
    private static volatile Map<InstinctKind, Settings> settings = new EnumMap<>(InstinctKind.class);
    /** ¿Hay algún tipo bajado o acotado? Para salir sin tocar nada en el caso normal. */
    private static volatile boolean scaled;
    /**
     * True when any kind has a cap above 0.
     */
    private static volatile boolean capped;

    public static Settings settings(InstinctKind kind) {
        return settings.getOrDefault(kind, Settings.DEFAULT);
    }

    public static boolean enabled(InstinctKind kind) { return settings(kind).enabled(); }
    public static double intensity(InstinctKind kind) { return settings(kind).intensity(); }
    public static int maxActivePerPlayer(InstinctKind kind) { return settings(kind).maxActivePerPlayer(); }

    static boolean anyScaled() { return scaled; }
    static boolean anyCapped() { return capped; }

    /**
     * Por qué tipo anda un instinto si no me dicen otra cosa. {@code AMBIENT}
     * por default para los que no están mapeados.
     */
    public static InstinctKind defaultFor(String instinct) {
        // Any id not listed, null included, resolves to AMBIENT.
        return DEFAULTS.getOrDefault(instinct, AMBIENT);
    }

    /** ¿Este instinto figura en el mapa? */
    public static boolean isMapped(String instinct) { return DEFAULTS.containsKey(instinct); }

    /**
     * Con qué tipo anda un instinto en una especie concreta. El params deja
     * hacerlo a mano ("kind": "player"): sirve para sacar a un instinto de
     * su grupo.
     */
    public static InstinctKind of(String instinct, Params params) {
        if (params != null) {
            // A "kind" value in params wins over the default. An empty or unrecognised value is
            // ignored.
            InstinctKind override = parse(params.getString("kind", ""));
            if (override != null) return override;
        }
        return defaultFor(instinct);
    }

    /** Vuelca el bloque "kinds" del config. */
    public static void configure(JsonObject root) {
        // A null root, a missing "kinds" or a non-object "kinds" all act like an empty block, so
        // every kind gets DEFAULT.
        JsonObject kinds = root != null && root.has("kinds") && root.get("kinds").isJsonObject()
                ? root.getAsJsonObject("kinds") : new JsonObject();
        Map<InstinctKind, Settings> parsed = new EnumMap<>(InstinctKind.class);
        boolean anyScale = false, anyCap = false;
        // Every kind gets an entry, so settings() only falls back to DEFAULT before the first
        // configure.
        for (InstinctKind kind : values()) {
            JsonElement e = kinds.get(kind.key());
            Settings s = e != null && e.isJsonObject() ? Settings.parse(e.getAsJsonObject()) : Settings.DEFAULT;
            parsed.put(kind, s);
            // Any intensity other than exactly 1.0 marks scaling as active. This lets Intensity
            // skip the per-kind lookup when nothing is scaled.
            anyScale |= s.intensity() != 1.0;
            anyCap |= s.maxActivePerPlayer() > 0;
        }
        settings = parsed;
        scaled = anyScale;
        capped = anyCap;

        // las reglas "hang" del cupo ambiental cuelgan del bloque ambient.
        JsonElement ambient = kinds.get(AMBIENT.key());
        JsonElement hang = ambient != null && ambient.isJsonObject()
                ? ambient.getAsJsonObject().get("hang") : null;
        // The hang rules live under kinds.ambient.hang. Without an object there, AmbientQuota gets
        // its defaults, so reconfiguring also drops rules set earlier.
        AmbientQuota.configure(hang != null && hang.isJsonObject()
                ? AmbientQuota.Rules.parse(hang.getAsJsonObject())
                : AmbientQuota.Rules.DEFAULT);
    }

    private static boolean bool(JsonObject o, String key) {
        // Only called when the key exists. Any value that can't be read as a boolean counts as
        // true.
        try { return o.get(key).getAsBoolean(); } catch (RuntimeException e) { return true; }
    }

    private static double number(JsonObject o, String key, double fallback) {
        try {
            // Objects, arrays and JSON null fall back. A primitive that isn't numeric throws, and
            // that also falls back.
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
