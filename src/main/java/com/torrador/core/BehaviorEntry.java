package com.torrador.core;

import com.torrador.bridge.CobblemonBridge;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Una entrada del array {@code "behaviors"}.
 *
 * <pre>{@code
 * {
 *   "id": "Wander",
 *   "enabled": true,
 *   "priority": 3,
 *   "species": ["arceus"],
 *   "types": ["ghost"],
 *   "excludeSpecies": [],
 *   "eggGroups": ["undiscovered"],
 *   "params": { "speed": 1.0 }
 * }
 * }</pre>
 *
 * <p>{@code species} acepta el comodin {@code "*"} para cubrir todo el roster.
 * {@code id} es obligatorio; {@code enabled} y {@code priority} tienen valor por
 * defecto; {@code params} se envuelve en un {@link Params} junto al {@code id}.
 */
public final class BehaviorEntry {

    /**
     * Matched against the raw strings, before normalisation, so it also works for an entry whose
     * only species is "*".
     */
    private static final String WILDCARD = "*";

    public final String id;
    public final boolean enabled;
    public final int priority;
    public final Params params;

    private final Set<String> species;
    private final Set<String> types;
    private final Set<String> excludeSpecies;
    private final Set<String> eggGroups;
    private final boolean matchAll;

    private BehaviorEntry(String id, boolean enabled, int priority, Params params,
            Set<String> species, Set<String> types, Set<String> excludeSpecies, Set<String> eggGroups, boolean matchAll) {
        this.id = id;
        this.enabled = enabled;
        this.priority = priority;
        this.params = params;
        this.species = species;
        this.types = types;
        this.excludeSpecies = excludeSpecies;
        this.eggGroups = eggGroups;
        this.matchAll = matchAll;
    }

    /** Parsea una entrada. Lanza {@link JsonParseException} si falta el {@code id}
     *  o si no define ni especies, ni tipos, ni grupos huevo. */
    public static BehaviorEntry parse(JsonObject o) {
        // A numeric id is accepted and read as its string form. A missing id, or one that is an
        // object or array, is rejected.
        if (!o.has("id") || !o.get("id").isJsonPrimitive()) {
            throw new JsonParseException("una entrada de 'behaviors' no tiene 'id'");
        }
        String id = o.get("id").getAsString();

        List<String> rawSpecies = strings(o, "species");
        // Wildcard detection uses the raw list, before normaliseAll runs, so it does not depend on
        // what normalisation does to "*".
        boolean matchAll = rawSpecies.contains(WILDCARD);

        Set<String> species = CobblemonBridge.normaliseAll(rawSpecies);
        Set<String> types = CobblemonBridge.normaliseAll(strings(o, "types"));
        Set<String> exclude = CobblemonBridge.normaliseAll(strings(o, "excludeSpecies"));
        Set<String> eggGroups = CobblemonBridge.normaliseAll(strings(o, "eggGroups"));

        // An entry with only excludeSpecies, or with nothing, is rejected. "*" alone is enough to
        // pass.
        if (!matchAll && species.isEmpty() && types.isEmpty() && eggGroups.isEmpty()) {
            throw new JsonParseException("la entrada '" + id
                    + "' no define 'species', 'types' ni 'eggGroups', no aplicaria a nada");
        }

        // If the key is absent, enabled is true and priority is 3.
        boolean enabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
        int priority = o.has("priority") ? o.get("priority").getAsInt() : 3;
        // A missing params, or one that is not an object, reaches Params as null.
        JsonObject params = (o.has("params") && o.get("params").isJsonObject())
                ? o.getAsJsonObject("params") : null;

        return new BehaviorEntry(id, enabled, priority, new Params(params, id),
                species, types, exclude, eggGroups, matchAll);
    }

    /** ¿Esta entrada cubre a {@code view}? */
    public boolean matches(PokemonView view) {
        return matches(view.ids(), view.types(), view.eggGroups());
    }

    /**
     * ¿Esta entrada cubre a una forma con estas categorías? Basta con que
     * coincida cualquiera de ellas; {@code excludeSpecies} bloquea si coincide
     * cualquier id, incluso con el comodín {@code "*"}.
     */
    public boolean matches(Set<String> ids, Set<String> candidateTypes, Set<String> candidateEggGroups) {
        // Exclusions are checked first, so they override the wildcard and every positive category.
        for (String e : excludeSpecies) {
            if (ids.contains(e)) return false;
        }
        if (matchAll) return true;
        // Categories are OR-ed, so one hit in species, types or egg groups is enough.
        for (String id : ids) {
            if (species.contains(id)) return true;
        }
        for (String t : candidateTypes) {
            if (types.contains(t)) return true;
        }
        for (String g : candidateEggGroups) {
            if (eggGroups.contains(g)) return true;
        }
        return false;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (!o.has(key) || !o.get(key).isJsonArray()) return out;
        JsonArray a = o.getAsJsonArray(key);
        for (JsonElement e : a) {
            // Objects, arrays and JSON nulls inside the array are skipped silently. A missing or
            // non-array key gives an empty list.
            if (e.isJsonPrimitive()) out.add(e.getAsString());
        }
        return out;
    }
}
