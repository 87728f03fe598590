package com.torrador.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;

/**
 * Revisa un {@code behaviors.json} ya parseado y junta avisos legibles. Nada de esto impide
 * cargar: la entrada mala se salta y el resto sigue. Solo los problemas {@code fatal} (una
 * sección con la forma equivocada) hacen que {@code CIConfig.saveRoot} rechace el árbol.
 */
public final class ConfigValidator {

    /** Un aviso: dónde ({@code behaviors[3] (graze)}, {@code kinds.foo}) y qué pasa. */
    public record Problem(String where, String message, boolean fatal) {
        /** The line /torrador reload prints after "  - ". */
        public class_2561 component() { return class_2561.method_43470(where + ": " + message); }

        @Override public String toString() { return where + ": " + message; }
    }

    private ConfigValidator() {}

    public static List<Problem> check(JsonObject root) {
        List<Problem> out = new ArrayList<>();
        // The three settings blocks are optional, but when present they must be objects.
        for (String section : new String[] {"globals", "leafSpawns", "kinds"}) {
            if (root.has(section) && !root.get(section).isJsonObject()) {
                out.add(new Problem(section, "must be an object", true));
            }
        }
        if (root.has("kinds") && root.get("kinds").isJsonObject()) {
            for (String key : root.getAsJsonObject("kinds").keySet()) {
                if (!key.startsWith("_") && InstinctKind.parse(key) == null) {
                    out.add(new Problem("kinds." + key, "unknown kind", false));
                }
            }
        }
        if (!root.has("behaviors")) {
            out.add(new Problem("behaviors", "missing; no instinct is attached", false));
            return out;
        }
        if (!root.get("behaviors").isJsonArray()) {
            out.add(new Problem("behaviors", "must be an array", true));
            return out;
        }
        int i = 0;
        for (JsonElement e : root.getAsJsonArray("behaviors")) {
            checkEntry(out, i++, e);
        }
        return out;
    }

    private static void checkEntry(List<Problem> out, int index, JsonElement e) {
        String where = "behaviors[" + index + "]";
        if (!e.isJsonObject()) {
            out.add(new Problem(where, "not an object, skipped", false));
            return;
        }
        JsonObject o = e.getAsJsonObject();
        BehaviorEntry entry;
        try {
            entry = BehaviorEntry.parse(o);
        } catch (RuntimeException error) {
            // JsonParseException for a missing id or selector; Gson's own exceptions for values of
            // the wrong type (an "enabled" that is an object, say).
            out.add(new Problem(where, String.valueOf(error.getMessage()) + ", skipped", false));
            return;
        }
        where = where + " (" + entry.id + ")";
        if (Behaviors.get(entry.id) == null) {
            out.add(new Problem(where, "unknown instinct id", false));
        }
        JsonObject params = entry.params.raw();
        String kind = string(params, "kind");
        if (kind != null && !kind.isBlank() && InstinctKind.parse(kind) == null) {
            out.add(new Problem(where, "unknown kind '" + kind + "'", false));
        }
        String perf = string(params, "perf");
        if (perf != null && !perf.isBlank() && PerfGovernor.PerfClass.parse(perf, null) == null) {
            out.add(new Problem(where, "unknown perf class '" + perf + "'", false));
        }
        if (entry.id.equals(TraitScaling.NATURE_ID) || entry.id.equals(TraitScaling.ABILITY_ID)) {
            checkTraits(out, where, params.get(entry.id.equals(TraitScaling.NATURE_ID) ? "natures" : "abilities"));
        }
    }

    /** Trait blocks: {@code {"<nature>": {"scale": {"<id>|*": {"<category>": f}}, "disable": [ids]}}}. */
    private static void checkTraits(List<Problem> out, String where, JsonElement options) {
        if (options == null || !options.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> option : options.getAsJsonObject().entrySet()) {
            if (!option.getValue().isJsonObject()) continue;
            JsonObject block = option.getValue().getAsJsonObject();
            String at = where + " " + option.getKey();
            JsonElement scale = block.get("scale");
            if (scale != null && scale.isJsonObject()) {
                for (Map.Entry<String, JsonElement> target : scale.getAsJsonObject().entrySet()) {
                    if (!target.getKey().equals("*") && Behaviors.get(target.getKey()) == null) {
                        out.add(new Problem(at, "scale names unknown instinct '" + target.getKey() + "'", false));
                    }
                    if (!target.getValue().isJsonObject()) continue;
                    for (String category : target.getValue().getAsJsonObject().keySet()) {
                        if (!TraitScaling.isCategory(category)) {
                            out.add(new Problem(at, "unknown scale category '" + category + "'", false));
                        }
                    }
                }
            }
            JsonElement disable = block.get("disable");
            if (disable != null && disable.isJsonArray()) {
                for (JsonElement id : disable.getAsJsonArray()) {
                    // TraitScaling compares these ignoring case, so they are looked up lower-cased.
                    if (id.isJsonPrimitive() && Behaviors.get(id.getAsString().toLowerCase(Locale.ROOT)) == null) {
                        out.add(new Problem(at, "disable names unknown instinct '" + id.getAsString() + "'", false));
                    }
                }
            }
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}
