/*
 * Holds the client's visual settings in volatile static fields and fills them from a JSON file the
 * first time any getter runs. load() builds the defaults, overlays matching primitive values from
 * the file, and passes the result to apply(), which writes the fields. save() writes the given
 * object to the file and then applies it at once. Getters only call ensure() and return a field,
 * so after the first load they never touch the file.
 */
package com.torrador.client;

import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.platform.Platform;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

/**
 * Configuración visual del lado cliente: cada cliente la lee de su propio
 * {@code config/torrador/client.json}. Guardar aplica los valores al instante.
 */
public final class CIClientConfig {

    private static final String FILE_NAME = "client.json";

    // Valores por defecto hasta que se carga el fichero.
    // ── Útiles ──
    private static volatile boolean animations = true;
    private static volatile boolean bodyEffects = true;
    private static volatile boolean hangPose = true;
    // ── Niebla de arena ──
    private static volatile boolean sandstormFog = true;
    /**
     * Stays empty until the first load, even though defaults() lists five species; ensure() runs
     * load() before any getter returns, so callers never see this empty set.
     */
    private static volatile Set<String> sandstormSpecies = Set.of();
    private static volatile double sandstormRadius = 24.0;
    private static volatile double sandstormStrength = 0.6;
    private static volatile String sandstormColorDay = "#C9A66B";
    private static volatile String sandstormColorNight = "#6B5A3C";

    private static volatile boolean loaded;

    private CIClientConfig() {}

    /** Carga el fichero la primera vez que se lee cualquier campo (perezoso). */
    private static void ensure() {
        if (!loaded) {
            // The flag is set before load() runs, so a failed or unreadable load is not retried on
            // later reads; the defaults applied by load() stay in place.
            loaded = true;
            load();
        }
    }

    // ── Lectura (barata: vuelta de memoria) ──

    public static boolean animations() { ensure(); return animations; }
    public static boolean bodyEffects() { ensure(); return bodyEffects; }
    public static boolean hangPose() { ensure(); return hangPose; }

    public static boolean sandstormFog() { ensure(); return sandstormFog; }
    public static Set<String> sandstormSpecies() { ensure(); return sandstormSpecies; }
    public static double sandstormRadius() { ensure(); return sandstormRadius; }
    public static double sandstormStrength() { ensure(); return sandstormStrength; }
    public static String sandstormColorDay() { ensure(); return sandstormColorDay; }
    public static String sandstormColorNight() { ensure(); return sandstormColorNight; }

    /** {@code <configDir>/torrador/client.json}. */
    public static Path file() {
        return Platform.configDir().resolve("torrador").resolve(FILE_NAME);
    }

    /** Valores por defecto del cliente. */
    public static JsonObject defaults() {
        JsonObject o = new JsonObject();
        o.addProperty("animations", true);
        o.addProperty("bodyEffects", true);
        o.addProperty("hangPose", true);
        o.addProperty("sandstormFog", true);
        o.addProperty("sandstormSpecies", "tyranitar, hippopotas, hippowdon, gigalith, sandaconda");
        o.addProperty("sandstormRadius", 24.0);
        o.addProperty("sandstormStrength", 0.6);
        o.addProperty("sandstormColorDay", "#C9A66B");
        o.addProperty("sandstormColorNight", "#6B5A3C");
        return o;
    }

    /**
     * Recarga el fichero: los campos ausentes o no primitivos caen al valor de {@link
     * #defaults()}. Las claves se casan por nombre, así claves nuevas o quitadas no
     * rompen lo configurado. Devuelve el objeto ya mezclado.
     */
    public static JsonObject load() {
        // Only keys present in defaults() are copied from the file, so unknown keys in the file
        // are dropped. A stored key holding an object, array or null keeps its default.
        JsonObject merged = defaults();
        try {
            Path path = file();
            if (Files.exists(path)) {
                // If the file's top level is not a JSON object, getAsJsonObject throws; the catch
                // below then leaves the merged defaults untouched.
                JsonObject stored = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (String key : merged.keySet()) {
                    if (stored.has(key) && stored.get(key).isJsonPrimitive()) merged.add(key, stored.get(key));
                }
            }
        } catch (Exception e) {
            TorraDor.LOGGER.warn("[TorraDor] client.json ilegible, uso los valores por defecto: {}",
                    e.toString());
        }
        // Runs on the success path and the failure path alike, so the fields always end up set.
        apply(merged);
        return merged;
    }

    /**
     * Guarda los ajustes y los aplica enseguida. {@code true} si se escribió el fichero.
     */
    public static boolean save(JsonObject values) {
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            // The object is written exactly as passed, without merging with defaults(). If the
            // write throws, apply() is skipped and the fields keep their old values.
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(values),
                    StandardCharsets.UTF_8);
            apply(values);
            return true;
        } catch (Exception e) {
            TorraDor.LOGGER.error("[TorraDor] no se pudo guardar client.json", e);
            return false;
        }
    }

    private static void apply(JsonObject values) {
        animations = bool(values, "animations");
        bodyEffects = bool(values, "bodyEffects");
        hangPose = bool(values, "hangPose");
        sandstormFog = bool(values, "sandstormFog");
        sandstormSpecies = CobblemonBridge.normaliseAll(
                Arrays.asList(str(values, "sandstormSpecies", "").split(",")));
        // Clamps to 8..96: a stored 200 becomes 96 and a stored 3 becomes 8. Strength below is
        // clamped to 0..1 in the same way.
        sandstormRadius = Math.max(8, Math.min(96, num(values, "sandstormRadius", 24)));
        sandstormStrength = Math.max(0, Math.min(1, num(values, "sandstormStrength", 0.6)));
        sandstormColorDay = str(values, "sandstormColorDay", "#C9A66B");
        sandstormColorNight = str(values, "sandstormColorNight", "#6B5A3C");
    }

    private static double num(JsonObject o, String key, double fallback) {
        try {
            // A value that cannot be read as a double, such as the text "abc", throws and falls
            // back, so a radius of "abc" becomes 24.
            return o.has(key) ? o.get(key).getAsDouble() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String str(JsonObject o, String key, String fallback) {
        try {
            return o.has(key) ? o.get(key).getAsString() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        // A missing key counts as true. A present value goes through getAsBoolean, so only a JSON
        // true or the text "true" gives true; the number 1 gives false.
        return !o.has(key) || o.get(key).getAsBoolean();
    }

}
