package com.torrador.core;

import com.torrador.bridge.CobblemonBridge;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Typed, defaulted accessor over an instinct's tuning. Unknown or missing keys
 * always fall back to the behaviour author's default, so a config file never
 * needs to be complete to be valid (forward-compatible by construction).
 * getInt and getDouble flow through {@link Intensity}, which can accelerate or
 * soften an instinct without rewriting effect code. The other accessors
 * intentionally remain pure.
 */
public final class Params {
    /** Shared empty tuning for code that has no JSON object. */
    public static final Params EMPTY = new Params(new JsonObject());

    private final JsonObject json;
    private final String instinct;
    private final InstinctKind kind;

    public Params(JsonObject json) { this(json, ""); }
    public Params(JsonObject json, String instinct) {
        // A null object becomes an empty one, so raw() never returns null.
        this.json = json == null ? new JsonObject() : json;
        this.instinct = instinct == null ? "" : instinct;
        JsonElement k = this.json.get("kind");
        // Kind is read once; absent, non-primitive or unparsable falls to whatever parse returns
        // or null.
        this.kind = k != null && k.isJsonPrimitive() ? InstinctKind.parse(k.getAsString()) : null;
    }

    public JsonObject raw() { return json; }

    public double getDouble(String key, double fallback) {
        // The fallback is scaled too, so defaults follow Intensity like configured values.
        return Intensity.scaleDouble(instinct, kind, key, rawDouble(key, fallback));
    }

    /**
     * Unscaled read for values that must not pass through Intensity.
     */
    public double rawDouble(String key, double fallback) {
        JsonElement e = primitive(key);
        try { return e == null ? fallback : e.getAsDouble(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    public int getInt(String key, int fallback) {
        JsonElement e = primitive(key);
        int value;
        // A numeric 2.7 truncates to 2; non-numeric text falls back.
        try { value = e == null ? fallback : e.getAsInt(); }
        catch (RuntimeException ignored) { value = fallback; }
        return Intensity.scaleInt(instinct, kind, key, value);
    }

    public boolean getBoolean(String key, boolean fallback) {
        JsonElement e = primitive(key);
        try { return e == null ? fallback : e.getAsBoolean(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    public String getString(String key, String fallback) {
        JsonElement e = primitive(key);
        // Numbers and booleans come back in string form rather than the fallback.
        try { return e == null ? fallback : e.getAsString(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /** Reads a string array as a set of normalised ids. */
    public Set<String> getStringSet(String key) {
        return CobblemonBridge.normaliseAll(getStringList(key));
    }

    /** Reads a string array while preserving author order. */
    public List<String> getStringList(String key) {
        List<String> raw = new ArrayList<>();
        // Missing or non-array keys give a new empty list, never null.
        if (!json.has(key) || !json.get(key).isJsonArray()) return raw;
        for (JsonElement e : json.getAsJsonArray(key))
            if (e.isJsonPrimitive()) raw.add(e.getAsString());
        return raw;
    }

    private JsonElement primitive(String key) {
        if (!json.has(key)) return null;
        JsonElement e = json.get(key);
        // Arrays, objects and JSON null are treated the same as a missing key.
        return e.isJsonPrimitive() ? e : null;
    }
}
