/*
 * Picks out, for one Pokemon, the trait blocks from "nature_traits" and "ability_traits" entries
 * whose option key matches its current nature or ability, then uses those blocks to veto behaviors
 * and to rescale numeric behavior params. forPokemon builds the instance; disables and apply only
 * read its fixed block list. NONE stands for "no matching blocks" and lets both methods return at
 * once.
 */
package com.torrador.core;

import com.torrador.bridge.CobblemonBridge;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Server-owned trait scaling for live Pokemon. Matching {@code "nature_traits"}
 * and {@code "ability_traits"} entries compose in config order; an entry's
 * own {@code enabled} flag disables only its own nature/ability scaling.
 */
public final class TraitScaling {

    /**
     * Shared empty instance: disables returns false and apply hands params back untouched.
     */
    public static final TraitScaling NONE = new TraitScaling(List.of());

    public static final String NATURE_ID = "nature_traits";
    public static final String ABILITY_ID = "ability_traits";

    private final List<JsonObject> blocks;

    private TraitScaling(List<JsonObject> blocks) { this.blocks = blocks; }

    /**
     * Entries are walked in list order, so blocks keep config order; an entry is skipped if it is
     * disabled, does not match the view, or is wildOnly while the Pokemon is owned.
     */
    public static TraitScaling forPokemon(PokemonView view, List<BehaviorEntry> entries) {
        // Trait scaling is off entirely while the TRAIT instinct kind is disabled.
        if (!InstinctKind.enabled(InstinctKind.TRAIT)) return NONE;
        List<JsonObject> out = null;
        for (BehaviorEntry entry : entries) {
            boolean nature = entry.id.equals(NATURE_ID);
            if (!(nature || entry.id.equals(ABILITY_ID)) || !entry.enabled || !entry.matches(view)
                    || (entry.params.getBoolean("wildOnly", false) && view.owned())) continue;
            String current = nature ? view.nature() : view.ability();
            // An empty nature or ability name can match no option, so the entry is skipped.
            if (current.isEmpty()) continue;
            JsonElement source = entry.params.raw().get(nature ? "natures" : "abilities");
            if (source == null || !source.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> option : source.getAsJsonObject().entrySet()) {
                // Only the option key is normalised; the current value is compared as the view
                // returns it, and every matching key adds its block.
                if (option.getValue().isJsonObject()
                        && current.equals(CobblemonBridge.normalise(option.getKey()))) {
                    // Allocated on first match only, so a Pokemon with no match gets the shared
                    // NONE.
                    if (out == null) out = new ArrayList<>(2);
                    out.add(option.getValue().getAsJsonObject());
                }
            }
        }
        return out == null ? NONE : new TraitScaling(out);
    }

    /** Returns whether any active trait disables the behavior for this exact Pokemon. */
    public boolean disables(String behaviorId) {
        for (JsonObject block : blocks) {
            JsonElement disable = block.get("disable");
            if (disable == null || !disable.isJsonArray()) continue;
            for (JsonElement value : disable.getAsJsonArray()) {
                // Non-string primitives are compared by their string form, case-insensitively; the
                // first hit in any block disables.
                if (value.isJsonPrimitive()
                        && value.getAsString().equalsIgnoreCase(behaviorId)) return true;
            }
        }
        return false;
    }

    /**
     * Scale one behavior trigger's params by Pokemon traits. Nature/ability behavior
     * entries are never scaled here. {@code scale} is
     * {@code {"<behavior_id>" | "*": {"<category>": factor}}};
     * categories are range, speed, chance, cooldown, damage and duration. Factors
     * from multiple blocks/keys multiply.
     */
    public Params apply(String behaviorId, Params params) {
        // The trait entries themselves are never rescaled, so traits cannot amplify their own
        // config.
        if (blocks.isEmpty() || behaviorId.equals(NATURE_ID) || behaviorId.equals(ABILITY_ID)) {
            return params;
        }
        Map<String, Double> factors = null;
        for (JsonObject block : blocks) {
            JsonElement scale = block.get("scale");
            if (scale == null || !scale.isJsonObject()) continue;
            // The wildcard and the behavior's own key both apply and multiply, e.g. "*": {"range":
            // 2} plus "dig": {"range": 1.5} gives dig a range factor of 3.0.
            for (String target : new String[]{"*", behaviorId}) {
                JsonElement categories = scale.getAsJsonObject().get(target);
                if (categories == null || !categories.isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> category : categories.getAsJsonObject().entrySet()) {
                    if (!category.getValue().isJsonPrimitive()
                            || !category.getValue().getAsJsonPrimitive().isNumber()) continue;
                    if (factors == null) factors = new HashMap<>();
                    // Category names are lowercased so "Range" and "range" merge; names that
                    // category() never returns are collected but never used.
                    factors.merge(category.getKey().toLowerCase(Locale.ROOT),
                            category.getValue().getAsDouble(), (a, b) -> a * b);
                }
            }
        }
        if (factors == null) return params;

        // Writes go to a deep copy while reading the original, so the caller's Params is never
        // mutated.
        JsonObject raw = params.raw().deepCopy();
        boolean changed = false;
        for (Map.Entry<String, JsonElement> key : params.raw().entrySet()) {
            if (!key.getValue().isJsonPrimitive() || !key.getValue().getAsJsonPrimitive().isNumber()) continue;
            String category = category(key.getKey());
            Double factor = category == null ? null : factors.get(category);
            // Factors within 0.0001 of 1.0 leave the key as it was.
            if (factor == null || Math.abs(factor - 1.0) < 0.0001) continue;
            JsonPrimitive primitive = key.getValue().getAsJsonPrimitive();
            double value = primitive.getAsDouble() * factor;
            // Only values that start as probabilities are capped: 0.6 × 2 becomes 1.0, but 5 × 2
            // stays 10.
            if (category.equals("chance") && primitive.getAsDouble() <= 1.0) value = Math.min(1.0, value);
            // A value written without a decimal point or exponent stays integral, e.g.
            // cooldownTicks 100 × 1.5 is stored as the long 150.
            boolean integral = primitive.getAsString().indexOf('.') < 0
                    && primitive.getAsString().toLowerCase(Locale.ROOT).indexOf('e') < 0;
            raw.add(key.getKey(), integral ? new JsonPrimitive(Math.round(value)) : new JsonPrimitive(value));
            changed = true;
        }
        // Returns the same Params object when nothing changed, so callers can compare by identity.
        return changed ? new Params(raw, behaviorId) : params;
    }

    /**
     * Maps a param key to a category by exact name or camelCase suffix: "followRange" gives range,
     * but a bare "cooldown" gives null because only the CooldownTicks form counts.
     */
    private static String category(String key) {
        if (key.equals("range") || key.endsWith("Range")
                || key.equals("distance") || key.endsWith("Distance")
                || key.equals("radius") || key.endsWith("Radius")) return "range";
        if (key.equals("speed") || key.endsWith("Speed")) return "speed";
        if (key.equals("chance") || key.endsWith("Chance")) return "chance";
        if (key.equals("cooldownTicks") || key.endsWith("CooldownTicks")) return "cooldown";
        if (key.equals("damage") || key.endsWith("Damage")) return "damage";
        if (key.equals("durationTicks") || key.endsWith("DurationTicks")) return "duration";
        return null;
    }

    /**
     * Accepts category names in any letter case.
     */
    public static boolean isCategory(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "range", "speed", "chance", "cooldown", "damage", "duration" -> true;
            default -> false;
        };
    }
}
