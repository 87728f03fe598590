package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.platform.Platform;
import com.torrador.util.CommonTags;
import com.torrador.util.Players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Governador de rendimiento de los instintos.
 *
 * <ol>
 *   <li><b>Topes duros</b> de instintos activos: por servidor
 *       ({@link CIConfig#maxActiveHeavy()}), por jugador cercano y por tipo
 *       de instinto y jugador.</li>
 *   <li><b>Tiers de carga</b> con histéresis y confirmación de atraso.</li>
 *   <li><b>Holgura</b> [0..1] derivada del MSPT suavizado.</li>
 *   <li><b>Zonas de jefe</b>: cerca de un jefe los instintos se callan.</li>
 * </ol>
 */
public final class PerfGovernor {

    /**
     * Clase de carga de un instinto concreto. Curada por defecto;
     * `perf` en el instinto la override.
     */
    public enum PerfClass {

        /** Sin coste: nunca se limita. */
        FREE,
        /** Coste bajo: se raciona por turno bajo carga y por tope por jugador. */
        LIGHT,
        /** Coste alto: se apaga bajo carga crítica. */
        HEAVY;

        public static PerfClass parse(final String raw, final PerfClass fallback) {
            if (raw == null) return fallback;
            try {
                // The name is trimmed and uppercased with Locale.ROOT, so "  heavy " parses and
                // locale-specific case rules play no part. Unknown names return the fallback.
                return valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (final IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    /** Estado de carga global del servidor. */
    public enum Load { NORMAL, THROTTLED, CRITICAL }

    /** Clase por defecto de los instintos conocidos; el resto es LIGHT. */
    private static final Map<String, PerfClass> DEFAULTS = new HashMap<>();

    static {
        for (final String id : List.of("hang_from_leaves", "roost", "player_sleep", "seek_shelter_rain",
                "seek_shade", "rest", "weather_speed", "cocoon_horde", "retaliate", "arrival_fx", "drifloon_carry",
                "grabbed_response", "steam_vent", "moon_howl", "magikarp_flop", "tactical_retreat", "blinding_ink",
                "progressive_rage", "mimikyu_disguise", "coraza", "lineage_raid")) {
            DEFAULTS.put(id, PerfClass.FREE);
        }
        for (final String id : List.of("predation", "aerial_hunt", "pollinate", "swarm", "formation", "tunnel",
                "burrow", "graze", "scavenge", "steal_item", "fish_snatch", "attach", "shellder_attach", "drink",
                "bathe", "charge", "follow_player", "mate", "defend_young", "follow_parent", "press_buttons",
                "climb_logs", "extinguish_fire", "heal_nearby_player", "flee_from_player", "lure", "harass", "kamikaze",
                "leaf_nest", "gathering", "natural_rivalry", "agility", "glyph_pattern", "group_fusion", "molt_decoy",
                "crowd_beg")) {
            DEFAULTS.put(id, PerfClass.HEAVY);
        }
    }

    /** Clase por defecto de un instinto según {@link #DEFAULTS}; LIGHT si no figura. */
    public static PerfClass defaultFor(final String instinctId) {
        // Instincts not listed in DEFAULTS are LIGHT.
        return DEFAULTS.getOrDefault(instinctId, PerfClass.LIGHT);
    }


    /** Clase efectiva: el override del instinto manda, si es válido. */
    public static PerfClass classOf(final String instinctId, final Params params) {
        final String override = params.getString("perf", "");
        // An empty or unrecognised perf value keeps the default class.
        return override.isEmpty() ? defaultFor(instinctId) : PerfClass.parse(override, defaultFor(instinctId));
    }

    // ------------------------------------------------------------------
    // Decisión
    // ------------------------------------------------------------------

    /** Por qué se deniega un arranque — clave del balance de causas. */
    public enum Cause { BOSS, CRITICAL_NEAR, CRITICAL_FAR, THROTTLED_FAR, CAP_PLAYER, CAP_SERVER, CAP_KIND }

    /** Cache de "jugador más cercano al mob", refrescada de forma escalonada. */
    private static final class Near { long expires; UUID player; }

    private static Load load = Load.NORMAL;
    private static int worseStreak = 0;
    private static long[] counts = new long[Cause.values().length];
    private static long[] lastCounts = new long[Cause.values().length];
    /** Segundos acumulados en cada tier de carga (telemetría, 60 s). */
    private static int[] loadSeconds = new int[Load.values().length];
    private static int[] lastLoadSeconds = new int[Load.values().length];

    /** Telemetría de la última ventana (60 s): conteo por causa de denegación. */
    public static long[] lastWindow() { return lastCounts.clone(); }

    /** Telemetría de la última ventana: segundos en cada tier de carga (NORMAL, THROTTLED, CRITICAL). */
    public static int[] lastLoadSeconds() { return lastLoadSeconds.clone(); }
    /** Jugador más cercano a cada mob vivo — refrescado escalonadamente. */
    private static final Map<class_1308, Near> NEAR = Collections.synchronizedMap(new WeakHashMap<>());
    /** Ranuras HEAVY ocupadas por jugador — recontadas en el tick de carga. */
    private static final Map<UUID, int[]> PLAYER_HEAVY = new HashMap<>();
    /** Ranuras LIGHT ocupadas por jugador — recontadas en el tick de carga. */
    private static final Map<UUID, int[]> PLAYER_LIGHT = new HashMap<>();
    /** Instintos LIGHT activos, mob→nº — registrado en onStart/onStop. */
    private static final Map<class_1308, int[]> ACTIVE_LIGHT = Collections.synchronizedMap(new WeakHashMap<>());

    private PerfGovernor() {}

    /** ¿Se deniega ahora el arranque de un instinto de esta clase para este mob? */
    public static boolean blocksStart(final class_1308 mob, final PerfClass cls) {
        if (cls == PerfClass.FREE || !CIConfig.perfEnabled()) return false;
        if (bossNear(mob)) return count(Cause.BOSS);

        // With nearProtectRange at 0 or below, no lookup is done and every mob counts as having no
        // player near.
        final UUID near = CIConfig.nearProtectRange() > 0 ? nearPlayer(mob) : null;
        switch (load) {
            case CRITICAL -> {
                // HEAVY se deniega siempre; LIGHT solo pasa en su turno rotatorio.
                if (cls != PerfClass.HEAVY && hasTurn(mob)) return false;
                // Under CRITICAL a nearby player gives no exemption. It only changes which cause
                // is tallied.
                return count(near != null ? Cause.CRITICAL_NEAR : Cause.CRITICAL_FAR);
            }
            case THROTTLED -> { // turno rotatorio: 1 de cada N mobs lejanos
                // Under THROTTLED, any mob with a protected player near starts freely, whatever
                // its class. Only distant mobs are rationed.
                if (near != null) return false;
                if (cls != PerfClass.HEAVY && hasTurn(mob)) return false;
                return count(Cause.THROTTLED_FAR);
            }
            default -> { /* NORMAL: solo los cerrojos duros */ }
        }

        if (cls == PerfClass.LIGHT) {
            // Tope de instintos LIGHT por jugador cercano.
            final int lightCap = CIConfig.maxActiveLightPerPlayer();
            // Without a near-protect range, near is always null here, so the LIGHT cap never
            // applies.
            if (lightCap <= 0 || near == null) return false;
            final int[] mine = PLAYER_LIGHT.get(near);
            // count() always returns true and runs only when the earlier terms hold, so a cause is
            // tallied only on an actual denial. It must stay last in the chain.
            return mine != null && mine[0] >= lightCap && count(Cause.CAP_PLAYER);
        }
        if (cls != PerfClass.HEAVY) return false;
        if (near != null) {
            final int[] mine = PLAYER_HEAVY.get(near);
            return mine != null && mine[0] >= CIConfig.maxActiveHeavyPerPlayer() && count(Cause.CAP_PLAYER);
        }
        // The server-wide cap applies only to HEAVY mobs with no protected player near. It
        // compares the number of mobs in ACTIVE, not the number of running instincts.
        return ACTIVE.size() >= CIConfig.maxActiveHeavy() && count(Cause.CAP_SERVER);
    }

    /**
     * Arranque con el cupo por tipo de instinto y jugador cercano. Un mob que
     * ya sostiene un instinto de este tipo no consume otra ranura.
     */
    public static boolean blocksStart(final class_1308 mob, final PerfClass cls, final InstinctKind kind) {
        if (blocksStart(mob, cls)) return true;
        // FREE instincts and a null kind skip the per-kind cap.
        return kind != null && cls != PerfClass.FREE && blocksKind(mob, kind);
    }

    private static boolean blocksKind(final class_1308 mob, final InstinctKind kind) {
        if (!InstinctKind.anyCapped() || !CIConfig.perfEnabled()
                || CIConfig.nearProtectRange() <= 0) return false;
        final int cap = InstinctKind.maxActivePerPlayer(kind);
        // Owned mobs are never blocked by the per-kind cap.
        if (cap <= 0 || CobblemonBridge.isOwned(mob)) return false;
        final UUID near = nearPlayer(mob);
        if (near == null) return false; // sin jugador cerca no hay a quién proteger
        final int[] mine = PLAYER_KIND.get(near);
        if (mine == null || mine[kind.ordinal()] < cap) return false;
        final int[] own = ACTIVE_KIND.get(mob);
        // A mob already holding this kind doesn't take another slot, even when the player is at
        // the cap.
        if (own != null && own[kind.ordinal()] > 0) return false;
        return count(Cause.CAP_KIND);
    }

    /** Turno rotatorio bajo carga: 1 de cada throttleFactor mobs. */
    private static boolean hasTurn(final class_1308 mob) {
        // The turn changes every 2 ticks because game time is halved, and adding the entity id
        // spreads mobs across turns. Example with throttleFactor 4: mob id 6 at tick 20 gives 10 +
        // 6 = 16, and 16 % 4 is 0, so it may start. At tick 22 it gives 17 and waits.
        return ((mob.method_37908().method_8510() >> 1) + mob.method_5628()) % CIConfig.throttleFactor() == 0L;
    }

    private static boolean count(final Cause cause) {
        counts[cause.ordinal()]++;
        return true;
    }

    /** Jugador más cercano en rango de protección — cacheado ~1 s escalonado. */
    private static UUID nearPlayer(final class_1308 mob) {
        final long now = mob.method_37908().method_8510();
        Near near = NEAR.get(mob);
        if (near == null || now >= near.expires) {
            final class_1657 player = Players.nearest(mob, CIConfig.nearProtectRange());
            if (near == null) { near = new Near(); NEAR.put(mob, near); }
            near.player  = player == null ? null : player.method_5667();
            // Expiry is 20 to 24 ticks, offset by entity id mod 5, so cached lookups don't all
            // refresh on the same tick. Example: id 13 looked up at tick 100 refreshes at tick
            // 123.
            near.expires = now + 20 + (mob.method_5628() % 5);
        }
        return near.player;
    }

    /**
     * ¿Un instinto activo debe callarse? Siempre cerca de un jefe; bajo carga
     * crítica, todo lo HEAVY.
     */
    public static boolean blocksContinue(final class_1308 mob, final PerfClass cls) {
        if (cls == PerfClass.FREE || !CIConfig.perfEnabled()) return false;
        // Continuing ignores the per-player and server caps. Only a boss zone, or a HEAVY instinct
        // under CRITICAL, stops a running instinct.
        if (bossNear(mob)) return true;
        return load == Load.CRITICAL && cls == PerfClass.HEAVY;
    }

    // ------------------------------------------------------------------
    // Contabilidad de instintos activos
    // ------------------------------------------------------------------

    private static final Map<class_1308, int[]> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Mobs con instintos HEAVY activos ahora. */
    public static int activeHeavy() { return ACTIVE.size(); }

    /** Registro de un instinto LIGHT o HEAVY que arranca (FREE no se contabiliza). */
    public static void onStart(final class_1308 mob, final PerfClass cls) {
        if (cls == PerfClass.LIGHT) {
            if (CIConfig.maxActiveLightPerPlayer() <= 0) return; // contabilidad apagada
            synchronized (ACTIVE_LIGHT) {
                ACTIVE_LIGHT.computeIfAbsent(mob, m -> new int[1])[0]++;
            }
            final Near light = NEAR.get(mob);
            if (light != null && light.player != null
                    && mob.method_37908().method_8510() < light.expires) {
                // Only a cached player that is still valid is credited. Per-player counters are
                // never decremented on stop; recountPerPlayer rebuilds them every second.
                PLAYER_LIGHT.computeIfAbsent(light.player, p -> new int[1])[0]++;
            }
            return;
        }
        if (cls != PerfClass.HEAVY) return;
        synchronized (ACTIVE) {
            ACTIVE.computeIfAbsent(mob, m -> new int[1])[0]++;
        }
        // Incremento inmediato en el contador por jugador, sin esperar al tick
        // de recuento. Contra un jugador cacheado vigente — el próximo recuento
        // lo corrige.
        final Near near = NEAR.get(mob);
        if (near != null && near.player != null
                && mob.method_37908().method_8510() < near.expires) {
            PLAYER_HEAVY.computeIfAbsent(near.player, p -> new int[1])[0]++;
        }
    }

    /**
     * Registro + contabilidad por tipo de instinto y jugador.
     * El contador del jugador sube una vez por (mob, tipo) activo — varios
     * goals del mismo tipo en un mob cuentan como uno.
     */
    public static void onStart(final class_1308 mob, final PerfClass cls, final InstinctKind kind) {
        onStart(mob, cls);
        if (kind == null || cls == PerfClass.FREE || !InstinctKind.anyCapped()
                || InstinctKind.maxActivePerPlayer(kind) <= 0 || CobblemonBridge.isOwned(mob)) return;
        final int k = kind.ordinal();
        final boolean first;
        synchronized (ACTIVE_KIND) {
            final int[] counts = ACTIVE_KIND.computeIfAbsent(mob, m -> new int[InstinctKind.values().length]);
            // Because of the post-increment, first is true only when this mob goes from 0 to 1
            // instances of the kind. The player's counter therefore rises once per mob and kind.
            first = counts[k]++ == 0;
        }
        if (!first) return;
        final Near near = NEAR.get(mob);
        if (near != null && near.player != null
                && mob.method_37908().method_8510() < near.expires) {
            PLAYER_KIND.computeIfAbsent(near.player, p -> new int[InstinctKind.values().length])[k]++;
        }
    }

    /** Des-registro de un instinto, con su contabilidad por tipo. */
    public static void onStop(final class_1308 mob, final PerfClass cls, final InstinctKind kind) {
        onStop(mob, cls);
        if (kind == null) return;
        synchronized (ACTIVE_KIND) {
            final int[] counts = ACTIVE_KIND.get(mob);
            if (counts == null) return;
            // The count is clamped at zero, so a stop without a matching start leaves it at 0.
            if (counts[kind.ordinal()] > 0) counts[kind.ordinal()]--;
            // The entry is dropped once every kind is at zero, so activeOfKind and recountKinds
            // skip mobs that hold nothing.
            for (final int c : counts) if (c > 0) return;
            ACTIVE_KIND.remove(mob);
        }
    }

    /** Mobs que sostienen ahora al menos un instinto de este tipo. */
    public static int activeOfKind(final InstinctKind kind) {
        int n = 0;
        synchronized (ACTIVE_KIND) {
            for (final int[] counts : ACTIVE_KIND.values())
                if (counts[kind.ordinal()] > 0) n++;
        }
        return n;
    }

    public static void onStop(final class_1308 mob, final PerfClass cls) {
        if (cls == PerfClass.LIGHT) {
            synchronized (ACTIVE_LIGHT) {
                final int[] count = ACTIVE_LIGHT.get(mob);
                // Per-player LIGHT counts are not touched here; the next recount rebuilds them
                // from ACTIVE_LIGHT.
                if (count != null && --count[0] <= 0) ACTIVE_LIGHT.remove(mob);
            }
            return;
        }
        if (cls != PerfClass.HEAVY) return;
        synchronized (ACTIVE) {
            final int[] count = ACTIVE.get(mob);
            if (count != null && --count[0] <= 0) ACTIVE.remove(mob);
        }
    }

    public static Load load() { return load; }

    /** TPS estimado a partir del MSPT en la última evaluación. */
    public static double tps() { return tps; }

    /** MSPT suavizado exponencial: la carga que mide el servidor, repartida en el tiempo. */
    private static double msptSmoothed = -1;
    private static final double MSPT_SMOOTHING = 0.20; // ~5 evaluaciones de constante de tiempo
    /** Holgura efectiva [0..1] última leída. Simulada si la hay. */
    public static double headroom() {
        return simulatedHeadroom >= 0 ? simulatedHeadroom : headroom; }
    /** MSPT suavizado — la carga que el servidor reparte en el tiempo. */
    public static double msptSmoothed() { return msptSmoothed; }
    /** Jugadores conectados en la última evaluación. Simulado si lo hay. */
    public static int players() { return simulatedPlayers >= 0 ? simulatedPlayers : players; }

    /** ¿El gobierno está leyendo cifras falsas? (alguna simulación activa). */
    public static boolean simulating() {
        return simulatedHeadroom >= 0 || simulatedPlayers >= 0;
    }

    /**
     * Finge la holgura y los jugadores que devuelven {@link #headroom()} y
     * {@link #players()}. El tier de carga y el TPS siguen siendo los reales.
     *
     * @param headroom [0..1] holgura fingida, o negativo para no simular.
     * @param players  jugadores conectados, o negativo para usar el real.
     */
    public static void simulate(final double headroom, final int players) {
        // A negative headroom turns simulation off, and values above 1 are clamped. Players is
        // stored as given, with a negative value meaning the real count.
        simulatedHeadroom = headroom < 0 ? -1 : Math.min(1.0, headroom);
        simulatedPlayers  = players;
    }

    private static double tps = 20.0;
    private static double headroom = 1.0;
    private static int players = 0;

    /** Holgura y jugadores simulados; negativo = sin simular. */
    private static double simulatedHeadroom = -1;
    private static int simulatedPlayers = -1;

    /** Zona de jefe: dimensión y posición de un jefe hallado en el último escaneo. */
    private record Zone(class_5321<class_1937> dim, class_243 pos) {}
    private static List<Zone> zones = List.of();

    public static int bossZones() { return zones.size(); }

    /**
     * ¿El mob está dentro de {@link CIConfig#bossRange()} de algún jefe? Las
     * zonas se refrescan con un escaneo periódico alrededor de los jugadores
     * (40 ticks).
     */
    public static boolean bossNear(final class_1308 mob) {
        // The field is read once and only that snapshot is iterated.
        final List<Zone> current = zones;
        if (current.isEmpty()) return false;
        // Distances are compared squared to avoid a square root; a range of 48 gives 2304.
        final double rangeSqr = CIConfig.bossRange() * CIConfig.bossRange();
        final var dim = mob.method_37908().method_27983();
        for (final Zone zone : current)
            if (zone.dim.equals(dim) && zone.pos.method_1025(mob.method_19538()) <= rangeSqr)
                return true;
        return false;
    }

    // ------------------------------------------------------------------
    // Motor (tick del servidor)
    // ------------------------------------------------------------------

    private static int loadTimer = 0;
    private static int bossTimer = 0;
    private static int windowTimer = 0;
    private static final int WINDOW_TICKS = 20 * 60; // ventana de telemetría: 60 s

    public static void tick(final MinecraftServer server) {
        if (++loadTimer >= 20) { // tier de carga: 1 Hz
            loadTimer = 0;
            // Load is evaluated before the recounts. pruneActive runs before recountPerPlayer so
            // removed mobs aren't credited, and each second is booked to the tier just chosen.
            evaluateLoad(server);
            pruneActive();
            recountPerPlayer();
            recountKinds();
            loadSeconds[load.ordinal()]++;
        }
        AmbientQuota.tick();
        StressTest.tick(server);
        if (++windowTimer >= WINDOW_TICKS) { // cierre de la ventana de telemetría
            windowTimer = 0;
            // The arrays are swapped rather than copied; readers get clones through lastWindow and
            // lastLoadSeconds.
            lastCounts = counts;
            counts = new long[Cause.values().length];
            lastLoadSeconds = loadSeconds;
            loadSeconds = new int[Load.values().length];
        }
        if (++bossTimer >= 40) { // zonas de jefe: 0.5 Hz
            bossTimer = 0;
            scanBosses(server);
        }
    }

    /** Lectura del MSPT medio del servidor. */
    public static float mspt(final MinecraftServer server) { return server.method_3830(); }

    private static void evaluateLoad(final MinecraftServer server) {
        players = server.method_3788();
        final float mspt = mspt(server);
        // The first sample seeds the average. After that, each evaluation moves 20% toward the raw
        // value. Example: smoothed 40 ms with raw 60 ms gives 44 ms.
        msptSmoothed = msptSmoothed < 0 ? mspt : msptSmoothed + MSPT_SMOOTHING * (mspt - msptSmoothed);
        // With perf off, players and the smoothed MSPT still update, but tps keeps its last value.
        if (!CIConfig.perfEnabled()) {
            load = Load.NORMAL;
            headroom = 1.0;
            return;
        }
        // TPS estimado a partir del MSPT, con tope en 20.
        tps = Math.min(20.0, 1000.0 / Math.max(1.0f, mspt));
        final double throttle = CIConfig.tpsThrottle();
        final double critical = CIConfig.tpsCritical();
        // Histéresis por TPS: recuperar un tier exige rebasar el umbral + 1.
        Load next = load;
        // Example with tpsThrottle 15 and tpsCritical 10: NORMAL drops to THROTTLED below 15 and
        // to CRITICAL below 10. Leaving CRITICAL needs 11, and getting back to NORMAL needs 16.
        switch (load) {
            case CRITICAL -> next = tps >= critical + 1
                    ? (tps >= throttle + 1 ? Load.NORMAL : Load.THROTTLED) : Load.CRITICAL;
            case THROTTLED -> next = tps < critical ? Load.CRITICAL
                    : (tps >= throttle + 1 ? Load.NORMAL : Load.THROTTLED);
            default -> next = tps < critical ? Load.CRITICAL
                    : (tps < throttle ? Load.THROTTLED : Load.NORMAL);
        }
        // Confirmación de atraso: un solo segundo lento no aprieta el gate;
        // empeorar exige el umbral sostenido, la recuperación es inmediata.
        if (next.ordinal() > load.ordinal()) {
            // A worse tier is held back until lagConfirmSeconds consecutive evaluations propose
            // it. With 3, the first two slow seconds keep the tier and the third applies it; a
            // value of 1 or less applies at once. The streak resets when the tier is applied or on
            // any second that doesn't worsen.
            if (++worseStreak < CIConfig.lagConfirmSeconds()) next = load;
            else worseStreak = 0;
        } else {
            worseStreak = 0;
        }
        if (next != load) {
            TorraDor.LOGGER.info("[TorraDor] carga del servidor: {} -> {} (TPS {})",
                    load, next, String.format(Locale.ROOT, "%.1f", tps));
            load = next;
        }
        // Holgura lineal entre headroomZeroMspt (0) y headroomFullMspt (1);
        // fuera de NORMAL, cero.
        final double full = CIConfig.headroomFullMspt(), zero = CIConfig.headroomZeroMspt();
        // This uses the smoothed MSPT, while the tier uses the raw one. Example: zero 50, full 30
        // and smoothed 40 give (50 - 40) / 20 = 0.5. Above 50 the result clamps to 0, and below 30
        // to 1.
        headroom = load != Load.NORMAL ? 0.0 : Math.max(0.0, Math.min(1.0, (zero - msptSmoothed) / (zero - full)));
    }

    private static void recountPerPlayer() {
        PLAYER_HEAVY.clear();
        if (CIConfig.nearProtectRange() <= 0) return; // protección por jugador apagada
        final List<class_1308> active;
        synchronized (ACTIVE) { active = new ArrayList<>(ACTIVE.keySet()); }
        for (final class_1308 mob : active) {
            if (mob.method_31481()) continue;
            final UUID player = nearPlayer(mob);
            if (player != null) PLAYER_HEAVY.computeIfAbsent(player, p -> new int[1])[0]++;
        }
        // LIGHT también, si su tope por jugador está activo.
        PLAYER_LIGHT.clear();
        if (CIConfig.maxActiveLightPerPlayer() <= 0) return;
        final List<Map.Entry<class_1308, int[]>> light;
        synchronized (ACTIVE_LIGHT) {
            // LIGHT entries of removed or dead mobs are pruned before counting.
            ACTIVE_LIGHT.keySet().removeIf(m -> m.method_31481() || !m.method_5805());
            light = new ArrayList<>(ACTIVE_LIGHT.entrySet());
        }
        for (final var e : light) {
            final UUID player = nearPlayer(e.getKey());
            if (player != null) PLAYER_LIGHT.computeIfAbsent(player, p -> new int[1])[0] += e.getValue()[0];
        }
    }

    /** Instintos activos por tipo en cada mob, mob→nº por tipo. */
    private static final Map<class_1308, int[]> ACTIVE_KIND = Collections.synchronizedMap(new WeakHashMap<>());
    /** Ranuras por tipo+jugador ocupadas — recontadas en el tick de carga. */
    private static final Map<UUID, int[]> PLAYER_KIND = new HashMap<>();

    private static void recountKinds() {
        PLAYER_KIND.clear();
        final List<Map.Entry<class_1308, int[]>> active;
        synchronized (ACTIVE_KIND) {
            ACTIVE_KIND.keySet().removeIf(m -> m.method_31481() || !m.method_5805());
            // PLAYER_KIND is already cleared, so returning here leaves no per-kind slots counted.
            if (ACTIVE_KIND.isEmpty() || CIConfig.nearProtectRange() <= 0) return;
            active = new ArrayList<>(ACTIVE_KIND.entrySet());
        }
        for (final var e : active) {
            final UUID player = nearPlayer(e.getKey());
            if (player == null) continue;
            final int[] mine = PLAYER_KIND.computeIfAbsent(player, p -> new int[InstinctKind.values().length]);
            final int[] counts = e.getValue();
            for (int k = 0; k < counts.length; k++) if (counts[k] > 0) mine[k]++;
        }
    }

    /** Purga de mobs muertos o retirados. */
    private static void pruneActive() {
        synchronized (ACTIVE) {
            ACTIVE.keySet().removeIf(m -> m.method_31481() || !m.method_5805());
        }
    }

    private static void scanBosses(final MinecraftServer server) {
        final double range = CIConfig.bossRange();
        if (!CIConfig.perfEnabled() || range <= 0) { zones = List.of(); return; }
        final List<Zone> found = new ArrayList<>();
        final Set<String> bossSpecies = CobblemonBridge.normaliseAll(CIConfig.bossSpecies());
        for (final class_3218 world : server.method_3738()) {
            for (final class_3222 player : world.method_18456()) {
                // At most 32 zones are kept. Once full, this check also skips the remaining
                // players of every later world. A boss near two players is added once per player,
                // and each copy counts toward the 32.
                if (found.size() >= 32) break;
                final class_238 box = player.method_5829().method_1014(range);
                for (final var e : world.method_8390(
                        class_1309.class, box, e -> isBoss(e, bossSpecies))) {
                    found.add(new Zone(world.method_27983(), e.method_19538()));
                    if (found.size() >= 32) break;
                }
            }
        }
        // The list is replaced whole and never mutated, so bossNear always iterates the snapshot
        // it read.
        zones = found;
    }

    /**
     * ¿La entidad es un jefe? Por tag de tipo común, tags de comando, raíz NBT
     * {@code "cobblebosses"}, ids configurados o especie Pokémon configurada.
     */
    public static boolean isBossEntity(final class_1309 entity) {
        return isBoss(entity, CobblemonBridge.normaliseAll(CIConfig.bossSpecies()));
    }

    private static boolean isBoss(final class_1309 entity, final Set<String> bossSpecies) {
        // Players and dead entities are never bosses.
        if (entity instanceof class_1657 || !entity.method_5805()) return false;
        // Tag de tipo común "bosses".
        if (CommonTags.entityType(entity.method_5864(), "bosses")) return true;
        final Set<String> tags = entity.method_5752();
        if (!tags.isEmpty() && (tags.contains("cobblebosses_boss") || tags.contains("boss"))) return true;
        // Type 10 is the NBT compound type, so only a compound stored under "cobblebosses" marks a
        // boss.
        if (Platform.persistentData(entity).method_10573("cobblebosses", 10))
            return true;
        // Override explícito por id "namespace:path".
        final var ids = CIConfig.bossIds();
        if (!ids.isEmpty()) {
            final class_2960 key = class_7923.field_41177.method_10221(entity.method_5864());
            if (key != null && ids.contains(key.toString())) return true;
        }
        // Especie Pokémon configurada como jefe.
        if (!bossSpecies.isEmpty() && entity instanceof class_1308 mob
                && CobblemonBridge.isPokemon(mob)) {
            for (final String id : CobblemonBridge.speciesIds(mob))
                if (bossSpecies.contains(id)) return true;
        }
        return false;
    }

    /** Restablece todo el estado del gobernador. */
    public static void reset() {
        load = Load.NORMAL;
        worseStreak = 0;
        counts = new long[Cause.values().length];
        lastCounts = new long[Cause.values().length];
        loadSeconds = new int[Load.values().length];
        lastLoadSeconds = new int[Load.values().length];
        PLAYER_HEAVY.clear();
        PLAYER_LIGHT.clear();
        PLAYER_KIND.clear();
        NEAR.clear();
        synchronized (ACTIVE_LIGHT) { ACTIVE_LIGHT.clear(); }
        synchronized (ACTIVE_KIND) { ACTIVE_KIND.clear(); }
        AmbientQuota.reset();
        StressTest.reset();
        tps = 20.0;
        msptSmoothed = -1;
        headroom = 1.0;
        players = 0;
        simulatedHeadroom = -1;
        simulatedPlayers = -1;
        zones = List.of();
        synchronized (ACTIVE) { ACTIVE.clear(); }
    }
}
