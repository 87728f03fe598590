package com.torrador.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Migración del {@code behaviors.json} del jugador a un default nuevo, sin perder sus
 * ajustes.
 *
 * <p>Merge a tres bandas: lo que el jugador cambió respecto al default anterior se
 * aplica sobre el default nuevo; lo que no tocó queda como lo trae el default nuevo.
 *
 * <p>Las entradas de {@code behaviors} se empatan primero por clave exacta
 * (id + species + types) y si no, por mayor solape de especies/tipos entre las
 * entradas con el mismo {@code id}, para que una entrada reordenada no pierda los
 * ajustes del jugador.
 */
public final class ConfigMerge {
    private ConfigMerge() {}

    /**
     * Migra las ediciones del jugador sobre {@code target} (que entra con el default
     * nuevo y sale con el resultado mutado).
     * @return número de valores migrados (0 si no tocó los defaults o no había nada)
     */
    public static int apply(JsonObject base, JsonObject user, JsonObject target) {
        // Keys are visited base-first, then the user-only keys, so a key the player deleted is
        // still seen and removed from target.
        int changes = 0;
        for (String key : keys(base, user)) {
            // "version" and "_comment" always keep the new default's value; "behaviors" is merged
            // entry by entry below.
            if (key.equals("version") || key.equals("_comment") || key.equals("behaviors")) continue;
            changes += mergeKey(target, key, base.get(key), user.get(key));
        }
        // If either the player's or the new default's "behaviors" is missing or not an array,
        // target keeps its own list and no change is counted.
        if (user.has("behaviors") && user.get("behaviors").isJsonArray()
                && target.has("behaviors") && target.get("behaviors").isJsonArray()) {
            // A missing base list counts as empty, so every player entry is treated as added.
            JsonArray baseEntries = base.has("behaviors") && base.get("behaviors").isJsonArray()
                    ? base.getAsJsonArray("behaviors") : new JsonArray();
            changes += mergeEntries(baseEntries, user.getAsJsonArray("behaviors"),
                    target.getAsJsonArray("behaviors"));
        }
        return changes;
    }

    private static int mergeKey(JsonObject target, String key, JsonElement b, JsonElement u) {
        // Values the player left alone keep whatever the new default brings, even if the default
        // changed them.
        if (b == null ? u == null : b.equals(u)) return 0; // el jugador no tocó este valor
        if (u == null) {
            if (!target.has(key)) return 0; // el jugador lo borró y el default nuevo tampoco lo tiene
            target.remove(key);
            return 1;
        }
        JsonElement t = target.get(key);
        // Recursion happens only when base, player and target all hold objects; otherwise the
        // player's value replaces the whole subtree.
        if (b != null && b.isJsonObject() && u.isJsonObject() && t != null && t.isJsonObject()) {
            int changes = 0;
            for (String k : keys(b.getAsJsonObject(), u.getAsJsonObject())) {
                changes += mergeKey(t.getAsJsonObject(), k, b.getAsJsonObject().get(k), u.getAsJsonObject().get(k));
            }
            return changes;
        }
        if (u.equals(t)) return 0; // la beta nueva ya trae el ajuste del jugador
        // The value is copied so target never shares nodes with the player's tree.
        target.add(key, u.deepCopy());
        return 1;
    }

    private static Set<String> keys(JsonObject a, JsonObject b) {
        Set<String> keys = new LinkedHashSet<>(a.keySet());
        keys.addAll(b.keySet());
        return keys;
    }

    // Empalme de las entradas de "behaviors" por identidad. Fija la lista final en
    // "target" y devuelve el número de cambios.
    private static int mergeEntries(JsonArray base, JsonArray user, JsonArray target) {
        List<JsonObject> baseList = objects(base);
        List<JsonObject> userList = objects(user);
        List<JsonObject> targetList = objects(target);

        // Identity maps, because JsonObject.equals compares content and two identical entries must
        // map separately.
        Map<JsonObject, JsonObject> userToBase = new IdentityHashMap<>();
        Set<JsonObject> usedBase = Collections.newSetFromMap(new IdentityHashMap<>());
        // Each base entry is claimed at most once, and the player's list order decides who claims
        // first.
        for (JsonObject u : userList) {
            JsonObject b = match(u, baseList, usedBase);
            if (b != null) {
                userToBase.put(u, b);
                usedBase.add(b);
            }
        }
        Map<JsonObject, JsonObject> baseToTarget = new IdentityHashMap<>();
        Set<JsonObject> usedTarget = Collections.newSetFromMap(new IdentityHashMap<>());
        for (JsonObject b : baseList) {
            JsonObject t = match(b, targetList, usedTarget);
            if (t != null) {
                baseToTarget.put(b, t);
                usedTarget.add(t);
            }
        }

        int changes = 0;
        List<JsonObject> result = new ArrayList<>(targetList);
        // 1) borrón: lo que el jugador borró, si el default nuevo lo conserva
        for (JsonObject b : baseList) {
            if (usedBase.contains(b)) continue;
            JsonObject t = baseToTarget.get(b);
            if (t != null && removeIdentity(result, t)) changes++;
        }

        List<JsonObject> pending = new ArrayList<>();
        for (JsonObject u : userList) {
            JsonObject b = userToBase.get(u);
            if (b == null) {
                // Added entries wait for the next matched entry and land just before it. With a
                // player list [A, X, B] and X new, X goes right before B's target entry.
                pending.add(u.deepCopy()); // 2) entrada añadida por el jugador
                continue;
            }
            JsonObject t = baseToTarget.get(b);
            // Edits to an entry the new default dropped are discarded, and pending additions wait
            // for the next match.
            if (t == null) continue; // el default nuevo ya no tiene esta entrada
            for (String key : keys(b, u)) { // 3) merge por campo
                changes += mergeKey(t, key, b.get(key), u.get(key));
            }
            if (!pending.isEmpty()) {
                int at = indexOfIdentity(result, t);
                result.addAll(at < 0 ? result.size() : at, pending); // mismo orden que el jugador
                changes += pending.size();
                pending.clear();
            }
        }
        result.addAll(pending); // 4) añadidos tras la última entrada que empata
        changes += pending.size();

        while (target.size() > 0) target.remove(target.size() - 1);
        for (JsonObject e : result) target.add(e);
        return changes;
    }

    // Empareja primero por clave exacta (id + species + types) y si no, por máximo
    // solape de selectores entre las entradas restantes con el mismo "id".
    private static JsonObject match(JsonObject entry, List<JsonObject> list, Set<JsonObject> used) {
        String id = string(entry, "id");
        // Species and types are sorted, so their order in the file does not affect the exact key.
        // Example: "id|[a, b]|[fire]".
        String key = key(entry);
        for (JsonObject candidate : list) {
            if (!used.contains(candidate) && key.equals(key(candidate))) return candidate;
        }
        Set<String> selectors = selectors(entry);
        JsonObject best = null;
        // Starting at 0 means a fallback match needs at least one shared selector; ties go to the
        // earliest candidate.
        int bestOverlap = 0;
        for (JsonObject candidate : list) {
            if (used.contains(candidate) || !id.equals(string(candidate, "id"))) continue;
            Set<String> other = new HashSet<>(selectors(candidate));
            other.retainAll(selectors);
            if (other.size() > bestOverlap) {
                bestOverlap = other.size();
                best = candidate;
            }
        }
        return best;
    }

    private static String key(JsonObject entry) {
        return string(entry, "id") + "|" + new TreeSet<>(strings(entry, "species"))
                + "|" + new TreeSet<>(strings(entry, "types"));
    }

    private static Set<String> selectors(JsonObject entry) {
        Set<String> out = new HashSet<>();
        // The prefixes keep a species and a type with the same name apart.
        for (String s : strings(entry, "species")) out.add("s:" + s);
        for (String s : strings(entry, "types")) out.add("t:" + s);
        return out;
    }

    private static List<String> strings(JsonObject entry, String key) {
        List<String> out = new ArrayList<>();
        if (entry.has(key) && entry.get(key).isJsonArray()) {
            for (JsonElement e : entry.getAsJsonArray(key)) {
                if (e.isJsonPrimitive()) out.add(e.getAsString());
            }
        }
        return out;
    }

    private static String string(JsonObject entry, String key) {
        return entry.has(key) && entry.get(key).isJsonPrimitive() ? entry.get(key).getAsString() : "";
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) {
            if (e.isJsonObject()) out.add(e.getAsJsonObject());
        }
        return out;
    }

    // identidad, no equals: dos entradas de contenido idéntico no son la misma
    private static int indexOfIdentity(List<JsonObject> list, JsonObject o) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == o) return i;
        }
        return -1;
    }

    private static boolean removeIdentity(List<JsonObject> list, JsonObject o) {
        int i = indexOfIdentity(list, o);
        if (i < 0) return false;
        list.remove(i);
        return true;
    }

    /**
     * Número de valores en que {@code user} difiere de {@code base}, aplicando el
     * merge sobre una copia desechable de {@code base}.
     */
    public static int distance(JsonObject base, JsonObject user) {
        // Target starts as a copy of base, so the count covers only the player's edits and is 0
        // for an untouched file.
        JsonObject probe = base.deepCopy();
        return apply(base, user, probe);
    }
}
