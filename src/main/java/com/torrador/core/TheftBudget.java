package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.platform.Platform;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player theft budget backing the {@code steal_item} instinct's daily cap, minimum spacing and
 * rarity gating. It also opens a player-side reaction window and keeps one thief committed until either the
 * player reacts or the bounded reaction window expires.
 *
 * <p>The daily count and the time of the last theft live in the player's persisted data (through
 * {@link Platform}); stillness tracking, roll timers and open windows are kept in memory only and
 * are dropped when the player logs out.
 */
public final class TheftBudget {

    /**
     * Key of the budget compound; it sits under PERSISTED_KEY, and a copy found at the root is
     * moved there by data().
     */
    private static final String DATA_KEY = "ci_theft_budget";
    private static final String PERSISTED_KEY = "PlayerPersisted";
    /**
     * One in-game day; the daily count resets once this many ticks have passed since dayStart.
     */
    private static final long DAY_TICKS = 24000L;

    /** Squared distance a player may drift and still count as standing still. */
    private static final double STILL_RADIUS_SQR = 2.25;

    /** Tunable budget — {@link #DEFAULT} applies until {@link #configure} supplies values. */
    private record Rules(int maxPerDay, long minGapTicks, int idleTicks, double homeRadius,
                         double chance, double idleMultiplier, double passiveMultiplier,
                         double homeMultiplier, int rollTicks, int windowTicks) {
        /**
         * At 20 ticks per second: a 10-minute gap, a 20 s idle threshold, a roll every 10 s and a
         * 20 s window.
         */
        static final Rules DEFAULT =
                new Rules(2, 12_000L, 400, 32.0, 0.002, 5.0, 5.0, 1.5, 200, 400);
    }

    private static final class State {
        class_243 anchor;
        /** Saturates instead of wrapping on an overnight idle watch. */
        int stillTicks;
        int rollTimer;
        /** Non-zero while a roll is open — the tick it stops being honoured. */
        long openUntil;
        /** The one thief allowed to commit a take on the open window ({@code null} = unclaimed). */
        UUID reservedBy;
    }

    private static Rules rules = Rules.DEFAULT;
    private static final Map<UUID, State> STATE = new HashMap<>();

    private TheftBudget() {}

    public static void configure(JsonObject params) {
        Rules d = Rules.DEFAULT;
        if (params == null) { rules = d; return; }
        // Minutes become ticks at 1200 per minute and seconds at 20 per second, so a 2.5-minute
        // gap gives 3000 ticks. Roll and window are held to at least 20 ticks, and chance is
        // clamped to 0..1.
        rules = new Rules(
                Math.max(0, num(params, "theftMaxPerDay", d.maxPerDay)),
                Math.max(0L, Math.round(dbl(params, "theftMinGapMinutes", d.minGapTicks / 1200.0) * 1200.0)),
                Math.max(0, (int) Math.round(dbl(params, "theftIdleSeconds", d.idleTicks / 20.0) * 20.0)),
                Math.max(0.0, dbl(params, "theftHomeRadius", d.homeRadius)),
                Math.max(0.0, Math.min(1.0, dbl(params, "theftChance", d.chance))),
                Math.max(0.0, dbl(params, "theftIdleMultiplier", d.idleMultiplier)),
                Math.max(0.0, dbl(params, "theftPassiveMultiplier", d.passiveMultiplier)),
                Math.max(0.0, dbl(params, "theftHomeMultiplier", d.homeMultiplier)),
                Math.max(20, (int) Math.round(dbl(params, "theftRollSeconds", d.rollTicks / 20.0) * 20.0)),
                Math.max(20, (int) Math.round(dbl(params, "theftWindowSeconds", d.windowTicks / 20.0) * 20.0))
        );
    }

    /** Tracks stillness, expires stale windows and rolls new ones for every online player. */
    public static void tick(MinecraftServer server) {
        long now = server.method_30002().method_8510();
        Rules r = rules;
        for (class_3222 p : server.method_3760().method_14571()) {
            State s = STATE.computeIfAbsent(p.method_5667(), u -> new State());
            class_243 pos = p.method_19538();
            // The squared distance is compared, so the stillness radius is 1.5 blocks. The anchor
            // only moves when that is exceeded, so slow drift cannot reset the count.
            if (s.anchor == null || s.anchor.method_1025(pos) > STILL_RADIUS_SQR) {
                s.anchor = pos;
                s.stillTicks = 0;
            } else if (s.stillTicks < Integer.MAX_VALUE - 1) {
                s.stillTicks++;
            }

            // The window's last tick still counts, which matches the <= test in holds().
            if (s.openUntil != 0L && now > s.openUntil) { s.openUntil = 0L; s.reservedBy = null; }

            // The timer keeps running while a window is open; rolls only happen every rollTicks
            // ticks.
            if (++s.rollTimer < r.rollTicks) continue;
            s.rollTimer = 0;
            // An open window is never replaced by a new roll.
            if (s.openUntil != 0L || !allowed(p, now, r)) continue;
            double chance = chance(p, s, r);
            // Written as a negation so a NaN chance never opens a window.
            if (!(chance > 0.0 && p.method_6051().method_43058() < chance)) continue;

            s.openUntil = now + r.windowTicks;
            s.reservedBy = null;
            if (CIConfig.debug()) {
                TorraDor.LOGGER.info("[TorraDor] theft window opened for {} (chance {})",
                        p.method_7334().getName(), String.format(Locale.ROOT, "%.4f", chance));
            }
        }
    }

    /**
     * Only memory state is dropped; the daily count and last theft stay persisted.
     */
    public static void onLogout(UUID player) { STATE.remove(player); }

    /** Reserve the sole strike slot for one thief. */
    public static boolean tryReserve(class_3222 player, class_1308 thief) {
        // available() has just confirmed a State exists, so the get cannot return null.
        if (!available(player, thief)) return false;
        STATE.get(player.method_5667()).reservedBy = thief.method_5667();
        return true;
    }

    public static boolean available(class_3222 player, class_1308 thief) {
        State s = STATE.get(player.method_5667());
        // No time check here: an expired window counts as available until the next tick() clears
        // it.
        return s != null && s.openUntil != 0L && (s.reservedBy == null || s.reservedBy.equals(thief.method_5667()));
    }

    /** True while this exact thief still owns the live reservation. */
    public static boolean holds(class_3222 player, class_1308 thief) {
        State s = STATE.get(player.method_5667());
        return s != null && s.openUntil != 0L && player.field_13995.method_30002().method_8510() <= s.openUntil
                && thief.method_5667().equals(s.reservedBy);
    }

    public static void release(class_3222 player, class_1308 thief) {
        State s = STATE.get(player.method_5667());
        // Only the owner can release; the window stays open for another thief.
        if (s != null && thief.method_5667().equals(s.reservedBy)) s.reservedBy = null;
    }

    /** Closes the window and charges one theft against the player's daily budget. */
    public static void commit(class_3222 player) {
        State s = STATE.get(player.method_5667());
        // Charges the budget even when no in-memory State exists.
        if (s != null) { s.openUntil = 0L; s.reservedBy = null; }
        long now = player.field_13995.method_30002().method_8510();
        class_2487 d = data(player);
        // A new day starts after DAY_TICKS, or when the clock has gone backwards past dayStart.
        if (now - d.method_10537("dayStart") >= DAY_TICKS || d.method_10537("dayStart") > now) {
            d.method_10544("dayStart", now);
            d.method_10569("count", 0);
        }
        d.method_10569("count", d.method_10550("count") + 1);
        d.method_10544("last", now);
    }

    private static boolean allowed(class_3222 p, long now, Rules r) {
        // The thieves nuisance level is read live on every roll.
        if (Nuisance.level(Nuisance.Group.THIEVES) == 0) return false;
        class_2487 d = data(p);
        // A "last" later than now, after the clock went back, is ignored rather than blocking.
        if (d.method_10545("last") && now >= d.method_10537("last") && now - d.method_10537("last") < r.minGapTicks) return false;
        // A maxPerDay of 0 means no daily cap; only the gap applies.
        if (r.maxPerDay <= 0) return true;
        boolean sameDay = now >= d.method_10537("dayStart") && now - d.method_10537("dayStart") < DAY_TICKS;
        return !sameDay || d.method_10550("count") < r.maxPerDay;
    }

    private static double chance(class_3222 p, State s, Rules r) {
        if (p.method_5765() || p.method_7325()) return 0.0;
        double c = 1.0;
        // Occasion lifts idle/passive watches as well as home-alone watches.
        if (s.stillTicks >= r.idleTicks) c = Math.max(c, r.idleMultiplier);
        if (passive(p)) c = Math.max(c, r.passiveMultiplier);
        if (atHome(p, r)) c *= r.homeMultiplier;
        return Intensity.scaleDouble("steal_item", "theftChance", r.chance * c);
    }

    /** Fishing, using an item, sleeping or having a container open count as passive presence. */
    private static boolean passive(class_3222 p) {
        return p.field_7513 != null || p.method_6115() || p.method_6113()
                || p.field_7512 != p.field_7498;
    }

    private static boolean atHome(class_3222 p, Rules r) {
        // A radius of 0 turns the home bonus off.
        if (r.homeRadius <= 0) return false;
        class_2338 home = p.method_26280();
        if (home == null || !p.method_37908().method_27983().equals(p.method_26281())) return false;
        return home.method_19770(p.method_19538()) <= r.homeRadius * r.homeRadius;
    }

    /**
     * A budget found at the root moves under PlayerPersisted; an existing nested one wins, and the
     * root copy is removed either way.
     */
    private static class_2487 data(class_3222 player) {
        class_2487 root = Platform.persistentData(player);
        // 10 is the compound tag type id.
        if (!root.method_10573(PERSISTED_KEY, 10)) root.method_10566(PERSISTED_KEY, new class_2487());
        class_2487 persisted = root.method_10562(PERSISTED_KEY);
        if (root.method_10573(DATA_KEY, 10)) {
            if (!persisted.method_10573(DATA_KEY, 10)) {
                persisted.method_10566(DATA_KEY, root.method_10562(DATA_KEY));
            }
            root.method_10551(DATA_KEY);
        }
        if (!persisted.method_10573(DATA_KEY, 10)) persisted.method_10566(DATA_KEY, new class_2487());
        return persisted.method_10562(DATA_KEY);
    }

    private static int num(JsonObject o, String key, int def) {
        try { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : def; }
        catch (RuntimeException e) { return def; }
    }

    private static double dbl(JsonObject o, String key, double def) {
        try { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : def; }
        catch (RuntimeException e) { return def; }
    }
}
