/*
 * Breaking a leaf or log block as a server player runs a chain of cheap checks (enabled, block
 * tag, persistent leaves, Cobblemon present, per-player cooldown, random chance) and, if all pass,
 * defers the actual spawn to the end of the tick. The deferred step caps how many wild Pokémon may
 * already be near, picks a weighted option with day or night multipliers, spawns it, tags it and
 * only then starts that player's cooldown. The cooldown map is the only state shared between
 * calls, and clear empties it.
 */
package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.util.EndOfTick;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * Romper hojas o troncos puede hacer brotar un salvaje de la especie que
 * esté en el pool correspondiente.
 *
 * Con naturalOnly se ignoran las hojas persistentes (puestas por un jugador).
 */
public final class LeafSpawns {

    /** Tag que se le pone a quien brotó de las hojas. */
    public static final String LEAF_BORN_TAG = "torrador_leafborn";

    /**
     * The weight is scaled by nightMul or dayMul in pick, and the level is drawn from levelMin to
     * levelMax inclusive.
     */
    public record Option(String species, double weight, int levelMin, int levelMax,
                         double nightMul, double dayMul) {}

    public record Settings(boolean enabled, double chance, int cooldownTicks,
                           int maxNearby, double nearbyRadius, boolean naturalOnly, List<Option> pool,
                           double logChance, List<Option> logPool) {
        public static final Settings OFF = new Settings(false, 0, 0, 0, 0, true, List.of(), 0, List.of());

        /**
         * Absent enabled and naturalOnly count as true; chance and logChance are clamped to 0..1,
         * so logs spawn nothing unless logChance is given; maxNearby is at least 1 and
         * nearbyRadius at least 4.
         */
        public static Settings parse(JsonObject o) {
            return new Settings(
                    !o.has("enabled") || o.get("enabled").getAsBoolean(),
                    Math.max(0, Math.min(1, dbl(o, "chance", 0.04))),
                    Math.max(0, num(o, "cooldownTicks", 200)),
                    Math.max(1, num(o, "maxNearby", 6)),
                    Math.max(4, dbl(o, "nearbyRadius", 24)),
                    !o.has("naturalOnly") || o.get("naturalOnly").getAsBoolean(),
                    options(o, "pool"),
                    Math.max(0, Math.min(1, dbl(o, "logChance", 0.0))),
                    options(o, "logPool"));
        }

        /**
         * Entries that are not objects or lack species are skipped; levelMin is at least 1 and
         * levelMax is raised to it, so levelMin 5 with no levelMax gives levels 5 to 12.
         */
        private static List<Option> options(JsonObject o, String key) {
            List<Option> pool = new ArrayList<>();
            if (o.has(key) && o.get(key).isJsonArray()) {
                JsonArray array = o.getAsJsonArray(key);
                for (JsonElement element : array) {
                    if (!element.isJsonObject()) continue;
                    JsonObject e = element.getAsJsonObject();
                    if (!e.has("species")) continue;
                    int min = Math.max(1, num(e, "levelMin", 3));
                    pool.add(new Option(CobblemonBridge.normalise(e.get("species").getAsString()),
                            Math.max(0, dbl(e, "weight", 1.0)),
                            min, Math.max(min, num(e, "levelMax", min + 7)),
                            dbl(e, "nightMul", 1.0), dbl(e, "dayMul", 1.0)));
                }
            }
            return List.copyOf(pool);
        }

        /**
         * Both helpers fall back only when the key is absent or not a JSON primitive.
         */
        private static int num(JsonObject o, String key, int fallback) {
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : fallback;
        }

        private static double dbl(JsonObject o, String key, double fallback) {
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : fallback;
        }
    }

    /**
     * Player UUID to the game tick from which that player may trigger another spawn.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    private LeafSpawns() {}

    public static void onBroken(class_1937 level, class_1657 player,
                                 class_2338 pos, class_2680 state) {
        Settings settings = CIConfig.leafSpawns();
        if (!settings.enabled()) return;
        if (!(level instanceof class_3218 serverLevel)) return;
        if (!(player instanceof class_3222)) return;

        // hojas y troncos tienen pool y chance propios.
        boolean leaves = state.method_26164(class_3481.field_15503);
        // A block tagged as neither leaves nor logs ends here; leaves are tested first, so a block
        // with both tags uses the leaf pool.
        if (!leaves && !state.method_26164(class_3481.field_15475)) return;
        List<Option> pool = leaves ? settings.pool() : settings.logPool();
        double chance = leaves ? settings.chance() : settings.logChance();
        if (pool.isEmpty() || chance <= 0) return;
        // The persistent property is read only when the state has it, so leaves without that
        // property always count as natural.
        if (leaves && settings.naturalOnly()
                && state.method_28498(class_2397.field_11200)
                && state.method_11654(class_2397.field_11200)) return;
        if (!CobblemonBridge.isAvailable()) return;

        long now = serverLevel.method_8510();
        Long ready = COOLDOWNS.get(player.method_5667());
        // The check is strict, so a spawn is allowed again on the exact tick stored.
        if (ready != null && now < ready) return;
        // The roll lies in [0, 1), so a chance of 0.04 lets about four breaks in a hundred
        // through.
        if (serverLevel.method_8409().method_43058() >= chance) return;

        class_2338 where = pos.method_10062();
        // Settings and pool are captured now, so a config reload before the end of the tick does
        // not change this spawn.
        EndOfTick.run(() -> spawn(serverLevel, player, where, settings, pool));
    }

    private static void spawn(class_3218 level, class_1657 player,
                               class_2338 pos, Settings settings, List<Option> pool) {
        double radius = settings.nearbyRadius();
        class_238 box = new class_238(pos).method_1014(radius);
        // Only unowned Pokémon in a box grown by the radius around the block count toward
        // maxNearby.
        int nearby = level.method_8390(class_1308.class, box,
                m -> CobblemonBridge.isPokemon(m) && !CobblemonBridge.isOwned(m)).size();
        if (nearby >= settings.maxNearby()) return;

        Option option = pick(level, pool);
        if (option == null) return;

        // With levels 3 to 10 the bound is 8, the draw is 0 to 7 and the result 3 to 10.
        int pokemonLevel = option.levelMin()
                + level.method_8409().method_43048(option.levelMax() - option.levelMin() + 1);
        class_1308 mob = CobblemonBridge.spawnWild(level, option.species(), pokemonLevel,
                pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5,
                player instanceof class_3222 sp ? sp : null);
        if (mob == null) return;
        mob.method_5780(LEAF_BORN_TAG);
        // The cooldown starts only after a mob really spawned, so failed or skipped attempts leave
        // the player free to try again.
        COOLDOWNS.put(player.method_5667(), level.method_8510() + settings.cooldownTicks());

        level.method_14199(class_2398.field_17741,
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                8, 0.3, 0.3, 0.3, 0.02);
        level.method_8396(null, pos, class_3417.field_28565,
                class_3419.field_15254, 0.7f, 1.4f);

        if (CIConfig.debug()) {
            TorraDor.LOGGER.info("[TorraDor] de las hojas de {} sale un {} nivel {}",
                    pos, option.species(), pokemonLevel);
        }
    }

    /** Elección ponderada, con el multiplicador de día o de noche. */
    private static Option pick(class_3218 level, List<Option> pool) {
        boolean night = level.method_23886();
        double total = 0;
        double[] weights = new double[pool.size()];
        for (int i = 0; i < weights.length; i++) {
            Option o = pool.get(i);
            weights[i] = o.weight() * (night ? o.nightMul() : o.dayMul());
            total += weights[i];
        }
        // When every weighted value is zero, for example all day multipliers set to 0 during the
        // day, nothing spawns.
        if (total <= 0) return null;
        // With weights 2 and 1, total 3 and roll 2.4, the first step leaves 0.4 and the second
        // leaves -0.6, so the second option is chosen; the final return covers rounding that
        // leaves the roll just above zero.
        double roll = level.method_8409().method_43058() * total;
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll <= 0) return pool.get(i);
        }
        return pool.get(weights.length - 1);
    }

    /**
     * Forgets every player's cooldown, so anyone may trigger a spawn on the next break.
     */
    public static void clear() { COOLDOWNS.clear(); }
}
