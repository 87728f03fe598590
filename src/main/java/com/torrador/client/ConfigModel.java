/*
 * Holds the editor's model of a server config pack and the client options, using Gson trees. The
 * static tables list, per page, the option descriptors (`OPTIONS`) and sort behavior ids into
 * coloured families (`CATEGORIES`, `CATEGORY_OF`). Each instance keeps the loaded server JSON, a
 * deep-copied working copy and a defaults template, plus the same trio for client options. Reads
 * look in the working copy, then the template, then a fallback. Writes go only to the working
 * copy, and `setNumber` snaps and clamps values and keeps paired limits ordered. `delta()`
 * compares the working copy with the loaded original to report changed settings and enabled
 * toggles, and `groups` wraps the live behavior objects of the working copy.
 */
package com.torrador.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ConfigModel {
    /**
     * HEADER options are section titles with no stored value; `find`, `delta` and `resetPage` skip
     * them.
     */
    enum Kind { HEADER, BOOL, NUMBER, LIST, CHOICE }

    enum Unit { PLAIN, BLOCKS, TICKS, TICKS_AS_SECONDS, SECONDS, PERCENT, TPS, ONE_IN, LIMIT, MILLIS, MINUTES, LEVEL }

    /**
     * Picks where an option's value lives: `GLOBALS` is the `globals` object, `LEAF_SPAWNS` is
     * `leafSpawns`, `CLIENT` is the separate client object, and `KINDS` is a dotted path under
     * `kinds`.
     */
    enum Target { GLOBALS, LEAF_SPAWNS, CLIENT, KINDS }

    /**
     * `key` is a plain property name, except for KINDS options, where it is a dotted path such as
     * `ambient.hang.natural`. `min`, `max` and `step` drive the snapping in `setNumber`.
     * `dependsOn` names a BOOL option of the same target that `active` consults, and `choices` is
     * used only by CHOICE options.
     */
    record Opt(String key, Kind kind, Target target, double min, double max, double step, Unit unit,
               boolean zeroIsOff, String dependsOn, List<String> choices) {
        Opt(String key, Kind kind, Target target, double min, double max, double step, Unit unit,
            boolean zeroIsOff, String dependsOn) {
            this(key, kind, target, min, max, step, unit, zeroIsOff, dependsOn, List.of());
        }

        /**
         * True only for a whole step of at least 1, e.g. 1 or 4. Steps such as 0.5 or 0.05, and
         * the 0 step of headers and bools, give false, so those values are stored as decimals.
         */
        boolean integer() { return step >= 1 && step == Math.rint(step); }
    }

    /**
     * The plain factories all target GLOBALS with no choices; the `kind*` factories below use the
     * KINDS target with a dotted path.
     */
    private static Opt header(String key) { return new Opt(key, Kind.HEADER, Target.GLOBALS, 0, 0, 0, Unit.PLAIN, false, null); }
    private static Opt bool(String key, String dependsOn) { return new Opt(key, Kind.BOOL, Target.GLOBALS, 0, 0, 0, Unit.PLAIN, false, dependsOn); }
    private static Opt num(String key, double min, double max, double step, Unit unit, boolean zeroIsOff, String dependsOn) {
        return new Opt(key, Kind.NUMBER, Target.GLOBALS, min, max, step, unit, zeroIsOff, dependsOn);
    }

    private static Opt kindBool(String path, String dependsOn) {
        return new Opt(path, Kind.BOOL, Target.KINDS, 0, 0, 0, Unit.PLAIN, false, dependsOn);
    }

    private static Opt kindNum(String path, double min, double max, double step, Unit unit, boolean zeroIsOff, String dependsOn) {
        return new Opt(path, Kind.NUMBER, Target.KINDS, min, max, step, unit, zeroIsOff, dependsOn);
    }

    private static Opt list(String key) { return new Opt(key, Kind.LIST, Target.GLOBALS, 0, 0, 0, Unit.PLAIN, false, null); }

    enum Page { QUICK, CLIENT, GENERAL, INSTINCTS, PERFORMANCE, LEAF_SPAWNS, KINDS }

    /**
     * Insertion-ordered, so iteration follows page declaration order; `find` relies on that and
     * returns the first match. INSTINCTS has no entry here and is handled separately by
     * `resetPage`.
     */
    static final Map<Page, List<Opt>> OPTIONS = new LinkedHashMap<>();

    /** Instinct families, in the order the editor shows them, with their colour. */
    static final List<Category> CATEGORIES;
    /**
     * Behavior id to family id; ids not listed fall back to `environment` in `categoryOf`.
     */
    private static final Map<String, String> CATEGORY_OF;

    record Category(String id, int color) {}

    /**
     * A later call for the same id overwrites the earlier family.
     */
    private static void cat(String category, String... ids) {
        for (String id : ids) CATEGORY_OF.put(id, category);
    }

    /**
     * If the mapped family name matched no category, the last entry of `CATEGORIES` would be
     * returned.
     */
    static Category categoryOf(String id) {
        String c = CATEGORY_OF.getOrDefault(id, "environment");
        for (Category category : CATEGORIES) if (category.id.equals(c)) return category;
        return CATEGORIES.get(CATEGORIES.size() - 1);
    }

    static {
        // Some keys appear on two pages with the same target, such as `respectMobGriefing` on
        // QUICK and GENERAL; both descriptors address the same JSON value, and `find` returns the
        // QUICK one.
        List<Opt> quick = new ArrayList<>();
        quick.add(header("quickActivity"));
        quick.add(num("intensity", 0.0, 2.0, 0.05, Unit.PERCENT, true, null));
        // When the stored text is not one of these, `choice()` falls back to the second entry.
        quick.add(new Opt("profile", Kind.CHOICE, Target.GLOBALS, 0, 0, 0, Unit.PLAIN, false, null,
                List.of("peaceful", "normal", "wild")));
        quick.add(header("quickNuisance"));
        quick.add(num("theftLevel", 0.0, 5.0, 1.0, Unit.LEVEL, false, null));
        quick.add(num("ambushLevel", 0.0, 5.0, 1.0, Unit.LEVEL, false, null));
        quick.add(num("prankLevel", 0.0, 5.0, 1.0, Unit.LEVEL, false, null));
        quick.add(header("quickThieves"));
        quick.add(num("theftMaxPerDay", 0.0, 10.0, 1.0, Unit.LIMIT, true, null));
        quick.add(num("theftMinGapMinutes", 0.0, 60.0, 1.0, Unit.MINUTES, true, null));
        quick.add(bool("theftHotbarOnly", null));
        quick.add(header("quickWorld"));
        quick.add(bool("respectMobGriefing", null));
        quick.add(bool("excludeNamed", null));
        quick.add(bool("activationIcon", null));
        OPTIONS.put(Page.QUICK, quick);

        List<Opt> client = new ArrayList<>();
        client.add(header("client"));
        // CLIENT options are read from the client working copy, with defaults from the client
        // template, not from the server pack.
        for (String key : new String[] {"animations", "bodyEffects", "hangPose", "sandstormFog"})
            client.add(new Opt(key, Kind.BOOL, Target.CLIENT, 0, 0, 0, Unit.PLAIN, false, null));
        OPTIONS.put(Page.CLIENT, client);

        List<Opt> general = new ArrayList<>();
        general.add(header("behavior"));
        general.add(num("activationRange", 0, 256, 4, Unit.BLOCKS, true, null));
        general.add(bool("excludeBosses", null));
        general.add(bool("compatAddons", null));
        general.add(bool("respectStealth", null));
        // `active()` reports false for these two while `respectStealth` reads false.
        general.add(num("sneakDetectionFactor", 0, 1, 0.05, Unit.PERCENT, false, "respectStealth"));
        general.add(num("stealthMinRange", 0, 8, 0.5, Unit.BLOCKS, false, "respectStealth"));
        general.add(header("thieves"));
        general.add(num("theftIdleSeconds", 0, 120, 5, Unit.SECONDS, true, null));
        general.add(num("theftHomeRadius", 0, 128, 4, Unit.BLOCKS, true, null));
        general.add(header("world"));
        general.add(bool("respectMobGriefing", null));
        general.add(bool("respectClaims", null));
        general.add(num("maxBlockEditsPerChunk", 0, 256, 4, Unit.LIMIT, true, null));
        general.add(header("exclusions"));
        general.add(bool("skipLeashed", null));
        general.add(bool("skipPastured", null));
        general.add(bool("excludeNamed", null));
        general.add(list("excludeEntityTags"));
        general.add(list("excludeOwners"));
        general.add(header("visuals"));
        general.add(bool("animationHooks", null));
        general.add(bool("stateMarkers", null));
        general.add(bool("activationIcon", null));
        general.add(num("iconTicks", 10, 200, 5, Unit.TICKS_AS_SECONDS, false, "activationIcon"));
        general.add(header("dittoform"));
        general.add(bool("dittoFormEnabled", null));
        general.add(num("dittoFormTicks", 600, 12000, 600, Unit.TICKS_AS_SECONDS, false, "dittoFormEnabled"));
        general.add(num("dittoFormRange", 8, 48, 4, Unit.BLOCKS, false, "dittoFormEnabled"));
        general.add(header("compat"));
        general.add(bool("tcFlightOffInRain", null));
        general.add(header("debug"));
        general.add(bool("debugLogging", null));
        OPTIONS.put(Page.GENERAL, general);

        List<Opt> perf = new ArrayList<>();
        perf.add(header("governor"));
        perf.add(bool("perfGovernor", null));
        perf.add(num("tpsThrottle", 10, 20, 0.5, Unit.TPS, false, "perfGovernor"));
        perf.add(num("tpsCritical", 5, 20, 0.5, Unit.TPS, false, "perfGovernor"));
        perf.add(num("lagConfirmSeconds", 1, 10, 1, Unit.SECONDS, false, "perfGovernor"));
        perf.add(num("headroomFullMspt", 5, 50, 1, Unit.MILLIS, false, "perfGovernor"));
        perf.add(num("headroomZeroMspt", 10, 60, 1, Unit.MILLIS, false, "perfGovernor"));
        perf.add(header("budget"));
        perf.add(num("maxActiveHeavy", 1, 256, 1, Unit.PLAIN, false, "perfGovernor"));
        perf.add(num("maxActiveHeavyPerPlayer", 1, 64, 1, Unit.PLAIN, false, "perfGovernor"));
        perf.add(num("nearProtectRange", 0, 64, 1, Unit.BLOCKS, true, "perfGovernor"));
        perf.add(num("throttleFactor", 1, 16, 1, Unit.ONE_IN, false, "perfGovernor"));
        perf.add(num("maxActiveLightPerPlayer", 0, 64, 1, Unit.LIMIT, true, "perfGovernor"));
        perf.add(header("bosses"));
        perf.add(num("bossRange", 0, 256, 4, Unit.BLOCKS, true, "perfGovernor"));
        perf.add(list("bossIds"));
        perf.add(list("bossSpecies"));
        perf.add(header("advanced"));
        perf.add(num("perceptionIntervalTicks", 1, 40, 1, Unit.TICKS, false, null));
        perf.add(num("passiveTickInterval", 1, 100, 1, Unit.TICKS, false, null));
        perf.add(num("maxAttachAttempts", 1, 200, 1, Unit.PLAIN, false, null));
        OPTIONS.put(Page.PERFORMANCE, perf);

        List<Opt> leaf = new ArrayList<>();
        leaf.add(header("leaf"));
        // Leaf options use plain names inside `leafSpawns`. Their `dependsOn` value `enabled` is
        // resolved with the LEAF_SPAWNS target, so it finds this option and not a KINDS
        // `*.enabled`.
        leaf.add(new Opt("enabled", Kind.BOOL, Target.LEAF_SPAWNS, 0, 0, 0, Unit.PLAIN, false, null));
        leaf.add(new Opt("chance", Kind.NUMBER, Target.LEAF_SPAWNS, 0, 0.25, 0.005, Unit.PERCENT, true, "enabled"));
        leaf.add(new Opt("logChance", Kind.NUMBER, Target.LEAF_SPAWNS, 0, 0.25, 0.005, Unit.PERCENT, true, "enabled"));
        leaf.add(new Opt("cooldownTicks", Kind.NUMBER, Target.LEAF_SPAWNS, 0, 2400, 20, Unit.TICKS_AS_SECONDS, true, "enabled"));
        leaf.add(new Opt("maxNearby", Kind.NUMBER, Target.LEAF_SPAWNS, 0, 32, 1, Unit.PLAIN, true, "enabled"));
        leaf.add(new Opt("nearbyRadius", Kind.NUMBER, Target.LEAF_SPAWNS, 0, 64, 1, Unit.BLOCKS, false, "enabled"));
        leaf.add(new Opt("naturalOnly", Kind.BOOL, Target.LEAF_SPAWNS, 0, 0, 0, Unit.PLAIN, false, "enabled"));
        leaf.add(header("pool"));
        OPTIONS.put(Page.LEAF_SPAWNS, leaf);

        List<Opt> kinds = new ArrayList<>();
        String[] kindKeys = {"ambient", "player", "pokemon", "world", "spawn", "trait"};
        for (String kind : kindKeys) {
            // Builds the header name from the kind, e.g. `ambient` gives `kindAmbient`. Each kind
            // then gets `enabled`, `intensity` and, except `trait`, `maxActivePerPlayer`.
            kinds.add(header("kind" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1)));
            kinds.add(kindBool(kind + ".enabled", null));
            kinds.add(kindNum(kind + ".intensity", 0, 2, 0.05, Unit.PERCENT, true, kind + ".enabled"));
            // Traits get no per-player cap.
            if (!kind.equals("trait"))
                kinds.add(kindNum(kind + ".maxActivePerPlayer", 0, 32, 1, Unit.LIMIT, true, kind + ".enabled"));
        }
        kinds.add(header("ambientHang"));
        // With this prefix a key such as `ambient.hang.natural` resolves to
        // `kinds.ambient.hang.natural` in the JSON.
        String hang = "ambient.hang.";
        kinds.add(kindBool(hang + "natural", null));
        kinds.add(kindNum(hang + "targetPerArea", 0, 16, 1, Unit.PLAIN, false, hang + "natural"));
        kinds.add(kindNum(hang + "maxPerArea", 0, 32, 1, Unit.PLAIN, false, hang + "natural"));
        kinds.add(kindNum(hang + "areaSize", 8, 128, 8, Unit.BLOCKS, false, hang + "natural"));
        kinds.add(kindNum(hang + "maxPerPlayer", 0, 128, 1, Unit.LIMIT, true, hang + "natural"));
        kinds.add(kindNum(hang + "fillChance", 0, 1, 0.05, Unit.PERCENT, false, hang + "natural"));
        kinds.add(kindNum(hang + "extraChance", 0, 1, 0.05, Unit.PERCENT, false, hang + "natural"));
        kinds.add(kindBool(hang + "naturalHorde", hang + "natural"));
        kinds.add(kindNum(hang + "maxSeekFailures", 1, 10, 1, Unit.PLAIN, false, hang + "natural"));
        kinds.add(header("ambientHangScale"));
        kinds.add(kindBool(hang + "scaleWithHeadroom", hang + "natural"));
        // The dependency is the full dotted key of the scale toggle, which is what
        // `find(Target.KINDS, ...)` matches. Only that one level is checked, not `natural`.
        kinds.add(kindNum(hang +"relaxedTargetPerArea", 0, 16, 1, Unit.PLAIN, false, hang + "scaleWithHeadroom"));
        kinds.add(kindNum(hang + "relaxedMaxPerArea", 0, 32, 1, Unit.PLAIN, false, hang + "scaleWithHeadroom"));
        kinds.add(kindNum(hang + "relaxedMaxPerPlayer", 0, 128, 1, Unit.LIMIT, true, hang + "scaleWithHeadroom"));
        kinds.add(kindNum(hang + "relaxedFillChance", 0, 1, 0.05, Unit.PERCENT, false, hang + "scaleWithHeadroom"));
        kinds.add(kindNum(hang + "fewPlayers", 1, 100, 1, Unit.PLAIN, false, hang + "scaleWithHeadroom"));
        kinds.add(kindNum(hang + "manyPlayers", 2, 200, 1, Unit.PLAIN, false, hang + "scaleWithHeadroom"));
        OPTIONS.put(Page.KINDS, kinds);

        // Colours are ARGB ints with full alpha. The list order is also the primary sort order of
        // `groups` in `setServer`.
        CATEGORIES = List.of(
                new Category("camouflage", 0xFF5BC97A),
                new Category("fear", 0xFFFF6B5E),
                new Category("hunt", 0xFFFFA24A),
                new Category("group", 0xFFB58CFF),
                new Category("player", 0xFF5AB0FF),
                new Category("environment", 0xFF3DD6C6),
                new Category("special", 0xFFFFD36B));

        // Must be created before the `cat` calls that fill it.
        CATEGORY_OF = new HashMap<>();
        cat("camouflage", "burrow", "ghost_fade", "mimic_tree", "log_fort", "hang_from_leaves", "roost", "tunnel",
                "rest", "seek_shade");
        cat("fear", "flee_from_player", "threat_response", "grabbed_response", "retaliate", "heat_shy",
                "defend_young", "aggro_display", "watch", "arrival_fx", "shell_up", "coraza", "warden_sense",
                "tactical_retreat", "agility", "blinding_ink", "progressive_rage", "intimidate_presence");
        cat("hunt", "predation", "aerial_hunt", "steal_item", "fish_snatch", "scavenge", "harass", "kamikaze",
                "charge", "pitfall", "dream_eat", "mark_territory", "phantom_hunter", "village_guardian",
                "scare_creepers", "natural_rivalry");
        cat("group", "pack", "swarm", "crowd_beg", "formation", "follow_parent", "mate", "cocoon_horde", "gathering",
                "leaf_nest", "attach", "group_fusion", "lineage_raid", "molt_decoy", "shellder_attach", "climb_logs",
                "sheepdog_herd", "symbiosis", "schooling", "cleaner_symbiote", "alpha");
        cat("player", "follow_player", "befriend", "heal_nearby_player", "drifloon_carry", "press_buttons", "lullaby",
                "lure", "player_sleep", "petting", "affection_gift", "bed_companion", "fetch_stick", "barter",
                "bait_feeding", "boat_escort");
        cat("special", "glyph_pattern", "nature_traits", "ability_traits", "mimikyu_disguise", "wish_grant",
                "lunar_ward", "ditto_transform");
        cat("environment", "weather_speed", "seek_shelter_rain", "melt_snow", "extinguish_fire", "drink", "bathe",
                "graze", "pollinate", "magnetize", "smelt_ore", "living_lantern", "steam_vent", "static_discharge",
                "ice_slide", "moon_howl", "moth_to_flame", "water_play", "fairy_ring", "crop_watering", "frost_walker",
                "toxic_puddle", "snowball_play", "ignite_fire", "campfire_warmth", "shared_beehive", "treasure_scent",
                "resource_production", "tree_glide", "sap_tree", "magikarp_flop");
    }

    /** One behavior entry */ static final class Entry {
        /**
         * This is the live object inside the working copy's `behaviors` array, so `setEnabled`
         * edits the working copy directly.
         */
        final JsonObject json;
        final String label;
        /** Identity used to match the entry against the template defaults. */
        final String key;

        Entry(JsonObject json) {
            this.json = json;
            // The label is computed once, from the entry as it was at load time.
            this.label = describe(json);
            this.key = keyOf(json);
        }

        /**
         * A missing `enabled` property counts as on.
         */
        boolean enabled() { return !json.has("enabled") || json.get("enabled").getAsBoolean(); }

        /**
         * Always writes an explicit property, so an entry that had no `enabled` gains one.
         */
        void setEnabled(boolean on) { json.addProperty("enabled", on); }
    }

    /** Behavior entries that share an id. */
    static final class Group {
        final String id;
        final Category category;
        final List<Entry> entries = new ArrayList<>();

        Group(String id) {
            this.id = id;
            this.category = categoryOf(id);
        }

        int enabledCount() {
            int n = 0;
            for (Entry e : entries) if (e.enabled()) n++;
            return n;
        }

        /**
         * With no entries this is true (0 == 0), but `setServer` only creates a group when it adds
         * an entry to it.
         */
        boolean allOn() { return enabledCount() == entries.size(); }

        boolean mixed() {
            int n = enabledCount();
            return n > 0 && n < entries.size();
        }

        /**
         * All on turns everything off, while none or mixed turns everything on. For example, 2 of
         * 3 on makes all 3 on.
         */
        void cycle() {
            boolean target = !allOn();
            for (Entry e : entries) e.setEnabled(target);
        }
    }

    /** Server pack as loaded, the edited copy, and the defaults template. */
    JsonObject original;
    /**
     * Recreated by every `setServer` call, which is why it and `original` are not final.
     */
    JsonObject work;
    final JsonObject template;

    /** Client options as loaded, the edited copy, and the client defaults. */
    final JsonObject clientOriginal;
    final JsonObject clientWork;
    final JsonObject clientTemplate;

    /**
     * False when no server pack was loaded; `serverDirty` then reports false whatever the working
     * copy holds.
     */
    boolean serverReady;
    final List<Group> groups = new ArrayList<>();

    /**
     * The client copy is deep, so edits never touch `clientOriginal`; `setServer` then builds the
     * server side and `groups`.
     */
    ConfigModel(JsonObject original, JsonObject template, JsonObject clientOriginal) {
        this.template = template;
        this.clientOriginal = clientOriginal;
        this.clientWork = clientOriginal.deepCopy();
        this.clientTemplate = CIClientConfig.defaults();
        this.setServer(original);
    }

    /** Loads a server pack; null leaves the server side empty and not ready. */
    void setServer(JsonObject root) {
        // A null root becomes an empty object, so later reads and writes need no null checks.
        this.serverReady = root != null;
        this.original = root != null ? root : new JsonObject();
        // Groups are rebuilt from the new copy, so each call replaces the previous entries.
        this.work = this.original.deepCopy();
        this.groups.clear();

        Map<String, Group> byId = new LinkedHashMap<>();

        if (this.work.has("behaviors") && this.work.get("behaviors").isJsonArray()) {
            for (JsonElement element : this.work.getAsJsonArray("behaviors")) {
                // Elements that are not objects, or that have no `id`, are skipped and never shown
                // or toggled.
                if (!element.isJsonObject() || !element.getAsJsonObject().has("id")) continue;
                JsonObject json = element.getAsJsonObject();
                // Groups are created in order of first appearance, and each group collects every
                // entry with its id.
                byId.computeIfAbsent(json.get("id").getAsString(), Group::new).entries.add(new Entry(json));
            }
        }

        this.groups.addAll(byId.values());
        // Sorts by family position in `CATEGORIES`, then by id alphabetically. For example,
        // `burrow` (camouflage, index 0) comes before `pack` (group, index 3).
        this.groups.sort(Comparator.comparingInt((Group group) -> CATEGORIES.indexOf(group.category))
                .thenComparing(group -> group.id)
        );
    }

    boolean dirty() { return serverDirty() || clientDirty(); }

    boolean serverDirty() { return this.serverReady && !this.work.equals(this.original); }

    boolean clientDirty() { return !this.clientWork.equals(this.clientOriginal); }

    /** Only the values that differ from the originals */
    JsonObject delta() {
        JsonObject out = new JsonObject();
        for (String name : new String[] {"globals", "leafSpawns"}) {
            // A section missing from the original counts as empty, so every key of the working
            // section is reported.
            if (!this.work.has(name) || !this.work.get(name).isJsonObject()) continue;
            JsonObject before = this.original.has(name) && this.original.get(name).isJsonObject()
                    ? this.original.getAsJsonObject(name) : new JsonObject();
            JsonObject changed = new JsonObject();

            for (Map.Entry<String, JsonElement> e : this.work.getAsJsonObject(name).entrySet()) {
                // The leaf spawn `pool` and `logPool` values are never part of the delta.
                if (name.equals("leafSpawns") && (e.getKey().equals("pool") || e.getKey().equals("logPool"))) continue;
                // Gson equality is structural, and an absent key gives null, so added keys count
                // as changed. Keys present only in the original are not reported.
                if (!e.getValue().equals(before.get(e.getKey()))) changed.add(e.getKey(), e.getValue());
            }

            if (changed.size() > 0) out.add(name, changed);
        }

        JsonObject kindsDelta = new JsonObject();
        // Covers every KINDS option on any page, and stores only primitive values, under the
        // dotted key. For example, `{"ambient.hang.maxPerArea": 12}`.
        for (List<Opt> page : OPTIONS.values()) {
            for (Opt opt : page) {
                if (opt.target != Target.KINDS || opt.kind == Kind.HEADER) continue;
                JsonElement now = pathValue(this.work, opt.key);
                if (now != null && now.isJsonPrimitive() && !now.equals(pathValue(this.original, opt.key)))
                    kindsDelta.add(opt.key, now);
            }
        }

        if (kindsDelta.size() > 0) out.add("kinds", kindsDelta);

        // Enabled toggles, reported by (index, id).
        JsonArray enabled = new JsonArray();
        if (this.work.has("behaviors") && this.work.get("behaviors").isJsonArray()
                && this.original.has("behaviors") && this.original.get("behaviors").isJsonArray()) {
            JsonArray now = this.work.getAsJsonArray("behaviors");
            JsonArray before = this.original.getAsJsonArray("behaviors");

            // Pairs entries by index up to the shorter array and compares effective state, with a
            // missing `enabled` counting as true. Turning off entry 3 with id `burrow` yields
            // `{"i":3,"id":"burrow","e":false}`.
            for (int i = 0; i < now.size() && i < before.size(); i++) {
                if (!now.get(i).isJsonObject() || !before.get(i).isJsonObject()) continue;
                JsonObject a = now.get(i).getAsJsonObject(), b = before.get(i).getAsJsonObject();
                boolean was = !b.has("enabled") || b.get("enabled").getAsBoolean();
                boolean is = !a.has("enabled") || a.get("enabled").getAsBoolean();
                if (was == is || !a.has("id")) continue;
                JsonObject change = new JsonObject();
                change.addProperty("i", i);
                change.addProperty("id", a.get("id").getAsString());
                change.addProperty("e", is);
                enabled.add(change);
            }
        }

        if (enabled.size() > 0) out.add("enabled", enabled);
        return out;
    }

    private JsonObject section(JsonObject root, Target target, boolean create) {
        // For CLIENT the root only decides which object is used: the template gives the client
        // defaults, and anything else gives the client working copy.
        if (target == Target.CLIENT) return root == this.template ? this.clientTemplate : this.clientWork;
        String name = target == Target.GLOBALS ? "globals" : "leafSpawns";
        if (root.has(name) && root.get(name).isJsonObject()) return root.getAsJsonObject(name);
        // Without `create`, a missing or non-object section yields null; with it, a fresh empty
        // section is attached to the root.
        if (!create) return null;
        JsonObject fresh = new JsonObject();
        root.add(name, fresh);
        return fresh;
    }

    /** Walks {@code kinds.<path>} and returns the leaf element, or null. */
    static JsonElement pathValue(JsonObject root, String path) {
        JsonElement cur = root != null ? root.get("kinds") : null;
        for (String part : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur;
    }

    /** The object that directly holds the leaf of a KINDS path, or null. */
    private static JsonObject pathHolder(JsonObject root, String path, boolean create) {
        JsonObject cur = root;
        String[] parts = ("kinds." + path).split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            JsonElement next = cur.get(parts[i]);
            if (next == null || !next.isJsonObject()) {
                if (!create) return null;
                next = new JsonObject();
                cur.add(parts[i], next);
            }
            cur = next.getAsJsonObject();
        }
        return cur;
    }

    /**
     * The property name inside the holder; for a KINDS option `ambient.hang.natural` it is
     * `natural`.
     */
    private static String leaf(Opt opt) {
        if (opt.target != Target.KINDS) return opt.key;
        return opt.key.substring(opt.key.lastIndexOf('.') + 1);
    }

    private JsonObject holder(JsonObject root, Opt opt, boolean create) {
        return opt.target == Target.KINDS ? pathHolder(root, opt.key, create) : section(root, opt.target, create);
    }

    /**
     * Same addressing as writes, but against the template and never creating anything; CLIENT
     * options resolve to the client defaults.
     */
    JsonElement templateValue(Opt opt) {
        JsonObject t = holder(this.template, opt, false);
        return t != null && t.has(leaf(opt)) ? t.get(leaf(opt)) : null;
    }

    /**
     * The template is used only when the key is absent from the working copy; a present value of
     * the wrong type is returned as is.
     */
    private JsonElement raw(Opt opt) {
        JsonObject s = holder(this.work, opt, false);
        if (s != null && s.has(leaf(opt))) return s.get(leaf(opt));
        return templateValue(opt);
    }

    boolean bool(Opt opt) {
        JsonElement e = raw(opt);
        // A missing or non-primitive value reads as false.
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : false;
    }

    double number(Opt opt) {
        // A value that is not a number reads as if absent: the template's, else the option's minimum.
        for (JsonElement e : new JsonElement[] {raw(opt), templateValue(opt)})
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        return opt.min;
    }

    List<String> list(Opt opt) {
        List<String> out = new ArrayList<>();
        JsonElement e = raw(opt);
        // A missing or non-array value gives an empty list, and nested non-primitive elements are
        // dropped.
        if (e != null && e.isJsonArray()) for (JsonElement s : e.getAsJsonArray()) if (s.isJsonPrimitive()) out.add(s.getAsString());
        return out;
    }

    void setBool(Opt opt, boolean value) { holder(this.work, opt, true).addProperty(leaf(opt), value); }

    void setNumber(Opt opt, double value) {
        // Snaps to the step grid, then clamps. For `tpsThrottle` (step 0.5, range 10–20), 17.3
        // becomes round(34.6) = 35, times 0.5, giving 17.5. For `activationRange` (step 4, max
        // 256), 300 snaps to 300 and clamps to 256.
        value = Math.max(opt.min, Math.min(opt.max, Math.round(value / opt.step) * opt.step));
        JsonObject s = holder(this.work, opt, true);

        // Rounding to four decimals strips floating noise; 3 × 0.05 = 0.15000000000000002 is
        // stored as 0.15.
        if (opt.integer()) s.addProperty(leaf(opt), (int) Math.round(value));
        else s.addProperty(leaf(opt), Math.round(value * 10_000) / 10_000.0);

        // Keep each hang target at or below its max.
        for (String[] pair : new String[][] {{"targetPerArea", "maxPerArea"}, {"relaxedTargetPerArea", "relaxedMaxPerArea"}}) {
            if (opt.key.equals("ambient.hang." + pair[0]) || opt.key.equals("ambient.hang." + pair[1])) {
                JsonObject h = holder(this.work, opt, true);
                double target = number(find(Target.KINDS, "ambient.hang." + pair[0]));
                double max = number(find(Target.KINDS, "ambient.hang." + pair[1]));
                if (target > max) {
                    if (opt.key.endsWith(pair[0])) h.addProperty(pair[1], (int) target);
                    else h.addProperty(pair[0], (int) max);
                }
            }
        }

        // Keep fewPlayers below manyPlayers.
        if (opt.key.equals("ambient.hang.fewPlayers") || opt.key.equals("ambient.hang.manyPlayers")) {
            JsonObject h = holder(this.work, opt, true);
            double few = number(find(Target.KINDS, "ambient.hang.fewPlayers"));
            double many = number(find(Target.KINDS, "ambient.hang.manyPlayers"));
            if (few >= many) {
                if (opt.key.endsWith("fewPlayers")) h.addProperty("manyPlayers", (int) few + 1);
                else h.addProperty("fewPlayers", Math.max(1, (int) many - 1));
            }
        }

        // Keep headroomZeroMspt above headroomFullMspt.
        if (opt.key.equals("headroomFullMspt") || opt.key.equals("headroomZeroMspt")) {
            JsonObject g = section(this.work, Target.GLOBALS, true);
            double full = number(find("headroomFullMspt"));
            double zero = number(find("headroomZeroMspt"));
            if (zero <= full) {
                if (opt.key.equals("headroomFullMspt")) g.addProperty("headroomZeroMspt", (int) full + 1);
                else g.addProperty("headroomFullMspt", Math.max(5, (int) zero - 1));
            }
        }

        // Keep tpsCritical at or below tpsThrottle.
        if (opt.key.equals("tpsThrottle") || opt.key.equals("tpsCritical")) {
            JsonObject g = section(this.work, Target.GLOBALS, true);
            double throttle = number(find("tpsThrottle"));
            double critical = number(find("tpsCritical"));
            if (critical > throttle) {
                if (opt.key.equals("tpsThrottle")) g.addProperty("tpsCritical", throttle);
                else g.addProperty("tpsThrottle", critical);
            }
        }
    }

    String choice(Opt opt) {
        JsonElement e = raw(opt);
        // Stored text is trimmed and lower-cased before the match, and a missing or non-primitive
        // value becomes the empty string.
        String value = e != null && e.isJsonPrimitive() ? e.getAsString().trim().toLowerCase(Locale.ROOT) : "";

        // An unknown value falls back to the second choice, or to the first when there is only
        // one. For `profile` that is `normal`; with no choices the value is returned as read.
        return opt.choices().contains(value) ? value : opt.choices().isEmpty() ? value : opt.choices().get(Math.min(1, opt.choices().size() - 1));
    }

    /**
     * The value is written exactly as given; normalisation happens only when reading.
     */
    void setChoice(Opt opt, String value) { holder(this.work, opt, true).addProperty(leaf(opt), value); }

    /** Commits a comma-separated field as a string array; blank parts are dropped. */
    void setList(Opt opt, String commaSeparated) {
        // For example, `a, ,b` becomes `["a","b"]`, and an empty field gives an empty array that
        // replaces any existing list.
        JsonArray array = new JsonArray();
        for (String part : commaSeparated.split(",")) {
            String s = part.trim();
            if (!s.isEmpty()) array.add(new JsonPrimitive(s));
        }
        holder(this.work, opt, true).add(leaf(opt), array);
    }

    boolean active(Opt opt) {
        // The parent is looked up within the same target, and an unknown parent leaves the option
        // active.
        if (opt.dependsOn == null) return true;
        Opt parent = find(opt.target, opt.dependsOn);
        return parent == null || bool(parent);
    }

    static Opt find(String key) { return find(Target.GLOBALS, key); }

    /**
     * Returns the first non-header match across pages in `OPTIONS` order, so a header key such as
     * `client` never matches.
     */
    static Opt find(Target target, String key) {
        for (List<Opt> page : OPTIONS.values())
            for (Opt o : page)
                if (o.target == target && o.key.equals(key) && o.kind != Kind.HEADER)
                    return o;
        return null;
    }

    /** Resets a page to the template defaults */
    void resetPage(Page page) {
        // Instinct defaults are matched by `keyOf` identity. Entries with no template match keep
        // their state, and when template keys repeat the last one wins.
        if (page == Page.INSTINCTS) {
            Map<String, Boolean> defaults = new HashMap<>();
            if (this.template.has("behaviors") && this.template.get("behaviors").isJsonArray()) {
                for (JsonElement e : this.template.getAsJsonArray("behaviors")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject();
                    defaults.put(keyOf(o), !o.has("enabled") || o.get("enabled").getAsBoolean());
                }
            }

            for (Group g : this.groups)
                for (Entry e : g.entries) { Boolean d = defaults.get(e.key); if (d != null) e.setEnabled(d); }

            return;
        }

        // Each default is deep-copied so later edits to the working copy cannot change the
        // template. Options missing from the template keep their current value, and CLIENT options
        // are written to the client working copy. Options shared by two pages are reset from
        // either page.
        for (Opt opt : OPTIONS.getOrDefault(page, List.of())) {
            if (opt.kind == Kind.HEADER) continue;
            JsonElement def = templateValue(opt);
            if (def != null) holder(this.work, opt, true).add(leaf(opt), def.deepCopy());
        }
    }

    /** Identity of a behavior entry: its id plus species, types, excluded species and egg groups. */
    static String keyOf(JsonObject o) {
        return o.get("id").getAsString() + "|"
                + o.get("species") + "|" + o.get("types") + "|"
                + o.get("excludeSpecies") + "|" + o.get("eggGroups");
    }

    /**
     * Builds the label. `*` stands for a wildcard, or for no species, types or egg groups. Types
     * go in brackets and egg groups in braces, joined with a middle dot, and excluded species
     * follow a minus sign. For example, species `torrador:glowing_mushroom` with type `fire` gives
     * `Glowing Mushroom · [Fire]`.
     */
    private static String describe(JsonObject o) {
        StringBuilder sb = new StringBuilder();

        List<String> species = strings(o, "species"), types = strings(o, "types"), eggs = strings(o, "eggGroups");
        if (species.contains("*") || (species.isEmpty() && types.isEmpty() && eggs.isEmpty())) sb.append("*");
        else if (!species.isEmpty()) sb.append(String.join(", ", pretty(species)));

        if (!types.isEmpty()) sb.append(sb.length() > 0 ? " \u00b7 " : "").append("[").append(String.join(", ", pretty(types))).append("]");
        if (!eggs.isEmpty()) sb.append(sb.length() > 0 ? " \u00b7 " : "").append("{").append(String.join(", ", pretty(eggs))).append("}");

        List<String> exclude = strings(o, "excludeSpecies");
        if (!exclude.isEmpty()) sb.append("  \u2212 ").append(String.join(", ", pretty(exclude)));

        return sb.toString();
    }

    /**
     * A missing or non-array field gives an empty list, and non-primitive elements are skipped.
     */
    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(key)) if (e.isJsonPrimitive()) out.add(e.getAsString());

        return out;
    }

    /** {@code torrador:glowing_mushroom} -> {@code Glowing Mushroom}. */
    static List<String> pretty(List<String> raw) {
        List<String> out = new ArrayList<>(raw.size());
        for (String s : raw) out.add(pretty(s));

        return out;
    }

    /**
     * Drops everything up to the first colon. Each `_` or `-` becomes a space and capitalises the
     * next character; other characters keep their case, so `a-b_c` becomes `A B C`.
     */
    static String pretty(String s) {
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);

        StringBuilder sb = new StringBuilder(s.length());
        boolean up = true;

        for (char c : s.toCharArray()) {
            if (c == '_' || c == '-') { sb.append(' '); up = true; }
            else { sb.append(up ? Character.toUpperCase(c) : c); up = false; }
        }

        return sb.toString();
    }
}
