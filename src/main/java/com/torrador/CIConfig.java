/*
 * Reads the server's behaviors.json, copying it from the bundled template the first time, and
 * turns it into the live configuration held in static fields. load reads the file from disk, while
 * saveRoot validates, writes and then applies a tree passed in by a caller. Both paths end in
 * apply, which parses the behavior entries and leaf spawn settings, sets every global through
 * applyGlobals, and hands the same tree to Nuisance, TheftBudget, Intensity and InstinctKind. The
 * static initializer fills every global with its default before any file is read, so the getters
 * work from class load onwards. If reading or parsing the file fails, the previous values stay as
 * they are.
 */
package com.torrador;

import com.torrador.core.BehaviorEntry;
import com.torrador.core.ConfigValidator;
import com.torrador.core.InstinctKind;
import com.torrador.core.Intensity;
import com.torrador.core.LeafSpawns;
import com.torrador.core.Nuisance;
import com.torrador.core.TheftBudget;
import com.torrador.platform.Platform;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * El config del servidor: {@code config/torrador/behaviors.json}.
 *
 * <pre>{@code
 * { "_comment": "...", "version": 1,
 *   "globals": {...}, "leafSpawns": {...}, "kinds": {...},
 *   "behaviors": [ {"id": "flee_from_player", "species": ["zubat"]}, ... ] }
 * }</pre>
 *
 * <p>La primera vez se escribe desde la plantilla del jar. Cargar o guardar reemplaza la
 * config viva de una vez; si el fichero no se puede leer, la anterior sigue en pie.
 */
public final class CIConfig {

    private static final String FILE_NAME = "behaviors.json";
    private static final String TEMPLATE = "/torrador/behaviors.template.json";

    /**
     * Always an immutable list built by apply, and empty until the first successful apply; entries
     * that failed to parse are not in it.
     */
    private static volatile List<BehaviorEntry> entries = List.of();
    /**
     * The validator's findings from the last apply, plus any leafSpawns parse failure that apply
     * adds itself.
     */
    private static volatile List<ConfigValidator.Problem> problems = List.of();
    /**
     * Stays OFF unless the tree has a leafSpawns object that parses.
     */
    private static volatile LeafSpawns.Settings leafSpawns = LeafSpawns.Settings.OFF;
    /**
     * Parsed once and cached; it is only read and written inside the synchronized templateRoot, so
     * it needs no volatile.
     */
    private static JsonObject template;

    // ── globals ── (defaults live in applyGlobals, which runs once with an empty object)
    private static volatile int configOpLevel;
    private static volatile boolean debug, perfEnabled;
    private static volatile double activationRange;
    private static volatile boolean activationIcon;
    private static volatile int iconTicks;
    private static volatile boolean excludeBosses, excludeNamed, skipLeashed, skipPastured;
    private static volatile boolean compatAddons;
    private static volatile List<String> excludeEntityTags, excludeOwners, bossSpecies;
    private static volatile Set<String> bossIds, allowedWhileEngaged;
    private static volatile boolean respectStealth;
    private static volatile double sneakDetectionFactor, stealthMinRange;
    private static volatile boolean respectMobGriefing, respectClaims;
    private static volatile int maxBlockEditsPerChunk;
    private static volatile boolean animationHooks, stateMarkers;
    private static volatile boolean dittoFormEnabled;
    private static volatile int dittoFormTicks;
    private static volatile double dittoFormRange;
    private static volatile boolean tcFlightOffInRain, theftHotbarOnly;
    private static volatile double tpsThrottle, tpsCritical;
    private static volatile int lagConfirmSeconds;
    private static volatile double headroomFullMspt, headroomZeroMspt;
    private static volatile int maxActiveHeavy, maxActiveHeavyPerPlayer, maxActiveLightPerPlayer;
    private static volatile double nearProtectRange;
    private static volatile int throttleFactor;
    private static volatile double bossRange;
    private static volatile int perceptionIntervalTicks, passiveTickInterval, maxAttachAttempts;

    static {
        // Without this call the fields would hold Java's zero values: 0 for ints, false for
        // booleans and null for the lists and sets, so allowedWhileEngaged(...) would throw before
        // the first load.
        applyGlobals(new JsonObject());
    }

    private CIConfig() {}

    /** {@code <configDir>/torrador/behaviors.json}. */
    public static Path configFile() {
        return Platform.configDir().resolve(TorraDor.MODID).resolve(FILE_NAME);
    }

    /**
     * Lee el fichero (creándolo desde la plantilla si falta) y lo aplica. {@code false} si no se
     * pudo leer: la config viva no cambia.
     */
    public static boolean load() {
        JsonObject root;
        try {
            Path file = configFile();
            // Only a missing file is created; an existing file is never overwritten here. If the
            // template resource is absent, templateText throws and load returns false.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, templateText(), StandardCharsets.UTF_8);
                TorraDor.LOGGER.info("[TorraDor] creado {} desde la plantilla", file);
            }
            // Both IOException and Gson's unchecked parse errors end in the catch below, so a
            // broken file leaves every live value unchanged.
            root = readUserRoot();
        } catch (Exception e) {
            TorraDor.LOGGER.error("[TorraDor] behaviors.json ilegible, sigue la config anterior: {}", e.toString());
            return false;
        }
        // The tree is applied even when it has warnings. Only a failure to read or parse returns
        // false.
        apply(root);
        return true;
    }

    /** The user's file as a fresh tree. Throws when it is missing, unreadable or not an object. */
    public static JsonObject readUserRoot() throws IOException {
        // Only IOException is declared, but malformed JSON throws Gson's unchecked syntax
        // exception, and a top-level array throws IllegalStateException from getAsJsonObject.
        return JsonParser.parseString(Files.readString(configFile(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A fresh copy of the bundled defaults; callers may edit it. */
    public static synchronized JsonObject templateRoot() {
        // A failed parse caches an empty object, so the error is logged once and later calls do
        // not retry it.
        if (template == null) {
            try {
                template = JsonParser.parseString(templateText()).getAsJsonObject();
            } catch (Exception e) {
                // The jar always ships the template; without it the screen just has no defaults.
                TorraDor.LOGGER.error("[TorraDor] plantilla {} ilegible: {}", TEMPLATE, e.toString());
                template = new JsonObject();
            }
        }
        // The cached tree is never handed out, so edits made by one caller are not seen by the
        // next.
        return template.deepCopy();
    }

    /**
     * Valida, escribe y aplica {@code root}. Un árbol con una sección de forma equivocada o un
     * fallo de escritura devuelven {@code false} y dejan fichero y config viva como estaban.
     * Reattaching is left to the caller (ConfigReload.reattachAll).
     */
    public static boolean saveRoot(JsonObject root) {
        if (root == null) return false;
        // Only fatal problems block the save: globals, leafSpawns or kinds that is not an object,
        // or behaviors that is not an array. Unknown ids or kinds are only warnings and are still
        // written.
        for (ConfigValidator.Problem p : ConfigValidator.check(root)) {
            if (p.fatal()) {
                TorraDor.LOGGER.warn("[TorraDor] no se guarda behaviors.json: {}", p);
                return false;
            }
        }
        // A detached copy: the screen keeps editing its tree, and entries hold parts of this one.
        JsonObject copy = root.deepCopy();
        try {
            Path file = configFile();
            Files.createDirectories(file.getParent());
            // Written beside the file and moved over it, so a failed write never truncates it.
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
            // HTML escaping is turned off, so characters such as < and > are written as they are
            // and not as escapes.
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(copy),
                    StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            TorraDor.LOGGER.error("[TorraDor] no se pudo guardar behaviors.json", e);
            return false;
        }
        // Applied only after the move succeeds, so the live config does not run ahead of what is
        // on disk.
        apply(copy);
        return true;
    }

    public static List<BehaviorEntry> entries() { return entries; }

    public static List<ConfigValidator.Problem> problems() { return problems; }

    public static LeafSpawns.Settings leafSpawns() { return leafSpawns; }

    private static void apply(JsonObject root) {
        // check returns an ArrayList, which lets the leafSpawns failure below be added to the same
        // list.
        List<ConfigValidator.Problem> found = ConfigValidator.check(root);
        List<BehaviorEntry> parsed = new ArrayList<>();
        // If behaviors is missing or is not an array, no entries are parsed; the validator has
        // already reported it.
        if (root.has("behaviors") && root.get("behaviors").isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray("behaviors")) {
                // Bad entries are skipped here; the validator has already described them.
                if (!e.isJsonObject()) continue;
                try {
                    parsed.add(BehaviorEntry.parse(e.getAsJsonObject()));
                } catch (RuntimeException ignored) { }
            }
        }
        // If globals is missing or is not an object, this yields an empty object, and every global
        // falls back to its default.
        JsonObject globals = section(root, "globals");
        LeafSpawns.Settings leaf = LeafSpawns.Settings.OFF;
        // Without a leafSpawns block nothing sprouts from leaves.
        if (root.has("leafSpawns") && root.get("leafSpawns").isJsonObject()) {
            try {
                leaf = LeafSpawns.Settings.parse(root.getAsJsonObject("leafSpawns"));
            } catch (RuntimeException e) {
                // Not fatal: the rest of the tree still applies, with leaf spawns left OFF.
                found.add(new ConfigValidator.Problem("leafSpawns", "unreadable (" + e.getMessage() + "), leaf spawns off", false));
            }
        }

        // Globals are set first, then the other systems are configured from the same block;
        // entries and problems are replaced last.
        applyGlobals(globals);
        Nuisance.configure(globals);
        TheftBudget.configure(globals);
        // Without these keys the defaults are intensity 1.0 and profile "normal".
        Intensity.configure(dbl(globals, "intensity", 1.0), str(globals, "profile", "normal"));
        InstinctKind.configure(root);
        leafSpawns = leaf;
        // List.copyOf freezes the snapshot, so callers of entries() cannot change it.
        entries = List.copyOf(parsed);
        problems = List.copyOf(found);

        for (ConfigValidator.Problem p : found) {
            TorraDor.LOGGER.warn("[TorraDor] behaviors.json: {}", p);
        }
        // For example, five parsed entries with two warnings are logged as "5 entradas, 2 avisos".
        TorraDor.LOGGER.info("[TorraDor] config cargada: {} entradas, {} avisos", parsed.size(), found.size());
    }

    /** Every globals accessor, with its default when the key is missing or unreadable. */
    private static void applyGlobals(JsonObject g) {
        // Each key falls back on its own. For example, "activationRange": "far" makes dbl catch
        // the NumberFormatException and keep 64.0, while the other keys are still read.
        configOpLevel = num(g, "configOpLevel", 2);
        debug = bool(g, "debugLogging", false);
        perfEnabled = bool(g, "perfGovernor", true);
        activationRange = dbl(g, "activationRange", 64.0);
        activationIcon = bool(g, "activationIcon", true);
        iconTicks = num(g, "iconTicks", 40);
        excludeBosses = bool(g, "excludeBosses", true);
        compatAddons = bool(g, "compatAddons", true);
        excludeNamed = bool(g, "excludeNamed", false);
        skipLeashed = bool(g, "skipLeashed", true);
        skipPastured = bool(g, "skipPastured", true);
        // Immutable copies, so a getter never exposes a list that a later apply could change.
        excludeEntityTags = List.copyOf(strings(g, "excludeEntityTags", List.of()));
        excludeOwners = List.copyOf(strings(g, "excludeOwners", List.of()));
        respectStealth = bool(g, "respectStealth", true);
        sneakDetectionFactor = dbl(g, "sneakDetectionFactor", 0.5);
        stealthMinRange = dbl(g, "stealthMinRange", 4.0);
        respectMobGriefing = bool(g, "respectMobGriefing", true);
        respectClaims = bool(g, "respectClaims", true);
        maxBlockEditsPerChunk = num(g, "maxBlockEditsPerChunk", 32);
        animationHooks = bool(g, "animationHooks", true);
        stateMarkers = bool(g, "stateMarkers", true);
        dittoFormEnabled = bool(g, "dittoFormEnabled", true);
        dittoFormTicks = num(g, "dittoFormTicks", 6000);
        dittoFormRange = dbl(g, "dittoFormRange", 16.0);
        tcFlightOffInRain = bool(g, "tcFlightOffInRain", false);
        theftHotbarOnly = bool(g, "theftHotbarOnly", true);
        tpsThrottle = dbl(g, "tpsThrottle", 15.0);
        tpsCritical = dbl(g, "tpsCritical", 10.0);
        lagConfirmSeconds = num(g, "lagConfirmSeconds", 3);
        headroomFullMspt = dbl(g, "headroomFullMspt", 30.0);
        headroomZeroMspt = dbl(g, "headroomZeroMspt", 50.0);
        maxActiveHeavy = num(g, "maxActiveHeavy", 64);
        maxActiveHeavyPerPlayer = num(g, "maxActiveHeavyPerPlayer", 16);
        maxActiveLightPerPlayer = num(g, "maxActiveLightPerPlayer", 0);
        nearProtectRange = dbl(g, "nearProtectRange", 32.0);
        // Used as a modulus, so it is held to at least 1.
        throttleFactor = Math.max(1, num(g, "throttleFactor", 4));
        bossRange = dbl(g, "bossRange", 48.0);
        // Set.copyOf drops the order kept by strings; the list is already free of duplicates.
        bossIds = Set.copyOf(strings(g, "bossIds", List.of()));
        bossSpecies = List.copyOf(strings(g, "bossSpecies", List.of()));
        perceptionIntervalTicks = num(g, "perceptionIntervalTicks", 20);
        passiveTickInterval = num(g, "passiveTickInterval", 5);
        maxAttachAttempts = num(g, "maxAttachAttempts", 3);
        // Lookups through allowedWhileEngaged(String) match exactly and are case-sensitive.
        allowedWhileEngaged = Set.copyOf(strings(g, "allowedWhileEngaged", List.of()));
    }

    public static int configOpLevel() { return configOpLevel; }
    public static boolean debug() { return debug; }
    public static boolean perfEnabled() { return perfEnabled; }
    public static double activationRange() { return activationRange; }
    public static boolean activationIcon() { return activationIcon; }
    public static int iconTicks() { return iconTicks; }
    public static boolean excludeBosses() { return excludeBosses; }
    public static boolean compatAddons() { return compatAddons; }
    public static boolean excludeNamed() { return excludeNamed; }
    public static boolean skipLeashed() { return skipLeashed; }
    public static boolean skipPastured() { return skipPastured; }
    public static List<String> excludeEntityTags() { return excludeEntityTags; }
    public static List<String> excludeOwners() { return excludeOwners; }
    public static boolean respectStealth() { return respectStealth; }
    public static double sneakDetectionFactor() { return sneakDetectionFactor; }
    public static double stealthMinRange() { return stealthMinRange; }
    public static boolean respectMobGriefing() { return respectMobGriefing; }
    public static boolean respectClaims() { return respectClaims; }
    public static int maxBlockEditsPerChunk() { return maxBlockEditsPerChunk; }
    public static boolean animationHooks() { return animationHooks; }
    public static boolean stateMarkers() { return stateMarkers; }
    public static boolean dittoFormEnabled() { return dittoFormEnabled; }
    public static int dittoFormTicks() { return dittoFormTicks; }
    public static double dittoFormRange() { return dittoFormRange; }
    public static boolean tcFlightOffInRain() { return tcFlightOffInRain; }
    public static boolean theftHotbarOnly() { return theftHotbarOnly; }
    public static double tpsThrottle() { return tpsThrottle; }
    public static double tpsCritical() { return tpsCritical; }
    public static int lagConfirmSeconds() { return lagConfirmSeconds; }
    public static double headroomFullMspt() { return headroomFullMspt; }
    public static double headroomZeroMspt() { return headroomZeroMspt; }
    public static int maxActiveHeavy() { return maxActiveHeavy; }
    public static int maxActiveHeavyPerPlayer() { return maxActiveHeavyPerPlayer; }
    public static int maxActiveLightPerPlayer() { return maxActiveLightPerPlayer; }
    public static double nearProtectRange() { return nearProtectRange; }
    public static int throttleFactor() { return throttleFactor; }
    public static double bossRange() { return bossRange; }
    public static Set<String> bossIds() { return bossIds; }
    public static List<String> bossSpecies() { return bossSpecies; }
    public static int perceptionIntervalTicks() { return perceptionIntervalTicks; }
    public static int passiveTickInterval() { return passiveTickInterval; }
    public static int maxAttachAttempts() { return maxAttachAttempts; }
    /**
     * The set is never null once the static initializer has run, so this is safe to call at any
     * time.
     */
    public static boolean allowedWhileEngaged(String instinct) { return allowedWhileEngaged.contains(instinct); }

    // ── helpers ──

    private static String templateText() throws IOException {
        // The leading slash resolves the path from the jar's root. try-with-resources closes the
        // stream even when reading fails.
        try (InputStream in = CIConfig.class.getResourceAsStream(TEMPLATE)) {
            // getResourceAsStream returns null rather than throwing, so it is turned into an
            // IOException that load and templateRoot already handle.
            if (in == null) throw new IOException("missing resource " + TEMPLATE);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject section(JsonObject root, String key) {
        // Returns a new empty object instead of null, so callers can read keys without checking.
        return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        // Gson reads a string as Boolean.parseBoolean, so "true" gives true, while 1 or "yes" give
        // false rather than def. A null, an array or an object gives def.
        try { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : def; }
        catch (RuntimeException e) { return def; }
    }

    /**
     * Only primitives are read, so a JSON null, array or object under the key gives def.
     */
    private static int num(JsonObject o, String key, int def) {
        // A numeric 2.7 reads as 2; text that is not a number falls back.
        try { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : def; }
        catch (RuntimeException e) { return def; }
    }

    private static double dbl(JsonObject o, String key, double def) {
        // Any numeric text Gson can parse is accepted, so "1e3" reads as 1000.0; text that is not
        // a number falls back through the catch.
        try { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : def; }
        catch (RuntimeException e) { return def; }
    }

    private static String str(JsonObject o, String key, String def) {
        // There is no catch here, because getAsString does not fail on a primitive; a number such
        // as 5 reads as "5".
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    /** A string array, trimmed, blanks dropped, order kept; a missing or non-array key gives {@code def}. */
    private static List<String> strings(JsonObject o, String key, List<String> def) {
        // The caller's def is returned as it is, and applyGlobals copies it.
        if (!o.has(key) || !o.get(key).isJsonArray()) return def;
        // The check for blanks comes before trimming, and duplicates are compared after it: [" a",
        // "a ", "", "b"] gives ["a", "b"], keeping the first occurrence and its position. Numbers
        // and booleans are kept as their text.
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : o.getAsJsonArray(key)) {
            if (e.isJsonPrimitive() && !e.getAsString().isBlank()) out.add(e.getAsString().trim());
        }
        // A mutable list is returned, which each caller in applyGlobals turns into an immutable
        // copy.
        return new ArrayList<>(out);
    }
}
