package com.torrador.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * The population budget for natural hang-from-leaves: how many hangers may
 * live in one area, and how many per online player in one dimension.
 *
 * <p>Scopes:
 * <ul>
 *   <li><b>area</b> — an {@code areaSize} × {@code areaSize} block square:
 *       {@code targetPerArea} is filled at {@code fillChance},
 *       {@code maxPerArea} is the ceiling reached through {@code extraChance}.</li>
 *   <li><b>dimension</b> — {@code maxPerPlayer} per online player in the
 *       dimension (0 disables the cap).</li>
 * </ul>
 *
 * <p>The <b>load scale</b> ({@link #scale()}, 0..1) moves every budget from
 * its plain value (0) toward its relaxed twin (1). It combines the
 * {@link PerfGovernor} headroom with a crowd signal derived from the number
 * of online players between {@code fewPlayers} and {@code manyPlayers}.
 */
public final class AmbientQuota {

    /** Marker: the mob was admitted to hang. */
    public static final String TAG_YES = "torrador_hang_yes";
    /** Marker: the mob's judgement is spent; it is not re-judged. */
    public static final String TAG_NO = "torrador_hang_no";

    /** The instinct id the admission chances are scaled under. */
    private static final String INSTINCT = "hang_from_leaves";
    private static final int SWEEP_TICKS = 200; // 10s sweep
    private static final int SCALE_TICKS = 20;  // 1s load-scale step

    /** Admission outcome: admit now, spend the one-shot judgement, or defer. */
    public enum Verdict { YES, NO, LATER }

    /**
     * The admission budgets. Each budget has a plain figure and a relaxed
     * twin the load scale moves the effective limit toward — see {@link #at}.
     *
     * @param natural        master switch; false means natural hang never starts
     * @param areaSize       blocks per side of one area square
     * @param targetPerArea  hangers per area filled at {@code fillChance}
     * @param maxPerArea     hangers per area at most
     * @param maxPerPlayer   hangers per online player per dimension; 0 = no cap
     * @param fillChance     admission chance while the area is below target
     * @param extraChance    admission chance once the target is met, below the ceiling
     * @param maxSeekFailures failures allowed before giving up (at least 1)
     * @param naturalHorde   master switch for {@link #room}
     * @param scaleWithHeadroom master switch for the adaptive part; false
     *                       pegs the scale at 0, i.e. the plain budgets rule
     * @param relaxedTargetPerArea target at full relaxation
     * @param relaxedMaxPerArea    area ceiling at full relaxation
     * @param relaxedMaxPerPlayer  per-player cap at full relaxation; 0 = no cap
     * @param relaxedFillChance    fill chance at full relaxation
     * @param fewPlayers     at or below this many online players the crowd signal is fully open
     * @param manyPlayers    at or above this many online players the crowd signal is shut
     */
    public record Rules(boolean natural, int areaSize, int targetPerArea,
                        int maxPerArea, int maxPerPlayer, double fillChance, double extraChance,
                        int maxSeekFailures, boolean naturalHorde, boolean scaleWithHeadroom,
                        int relaxedTargetPerArea, int relaxedMaxPerArea, int relaxedMaxPerPlayer,
                        double relaxedFillChance, int fewPlayers, int manyPlayers) {

        /**
         * Each relaxed twin equals its plain value, so under the defaults the load scale leaves
         * every limit unchanged.
         */
        public static final Rules DEFAULT = new Rules(true, 32, 2, 4, 24, 0.6, 0.15, 2, true, true,
                2, 4, 24, 0.6, 4, 30);

        /** Defaults fill in under any key that is missing or malformed. */
        public static Rules parse(JsonObject o) {
            // areaSize is clamped to 8..256 blocks.
            int area = Math.max(8, Math.min(256, num(o, "areaSize", DEFAULT.areaSize)));
            int target = Math.max(0, num(o, "targetPerArea", DEFAULT.targetPerArea));
            // The area ceiling is never below the target.
            int max = Math.max(target, num(o, "maxPerArea", DEFAULT.maxPerArea));
            int perPlayer = Math.max(0, num(o, "maxPerPlayer", DEFAULT.maxPerPlayer));
            double fill = Math.max(0.0, Math.min(1.0, dbl(o, "fillChance", DEFAULT.fillChance)));
            // Relaxed twins can loosen the plain values, never tighten them.
            int relaxedTarget = Math.max(target, num(o, "relaxedTargetPerArea", target));
            // The relaxed ceiling is at least the plain ceiling and the relaxed target, so the
            // relaxed limits stay ordered too.
            int relaxedMax = Math.max(Math.max(max, relaxedTarget), num(o, "relaxedMaxPerArea", max));
            // A plain per-player value of 0 means no cap. The relaxed twin is forced to 0 as well,
            // because interpolating between 0 and a positive figure would create a cap the plain
            // rules lack.
            int relaxedPerPlayer = perPlayer == 0
                    ? 0 : Math.max(perPlayer, num(o, "relaxedMaxPerPlayer", perPlayer));
            int few = Math.max(0, num(o, "fewPlayers", DEFAULT.fewPlayers));
            return new Rules(
                    bool(o, "natural", DEFAULT.natural),
                    area,
                    target,
                    max,
                    perPlayer,
                    fill,
                    Math.max(0.0, Math.min(1.0, dbl(o, "extraChance", DEFAULT.extraChance))),
                    Math.max(1, num(o, "maxSeekFailures", DEFAULT.maxSeekFailures)),
                    bool(o, "naturalHorde", DEFAULT.naturalHorde),
                    bool(o, "scaleWithHeadroom", DEFAULT.scaleWithHeadroom),
                    relaxedTarget,
                    relaxedMax,
                    relaxedPerPlayer,
                    Math.max(fill, Math.min(1.0, dbl(o, "relaxedFillChance", fill))),
                    few,
                    Math.max(few + 1, num(o, "manyPlayers", DEFAULT.manyPlayers)));
        }

        /** The effective budgets at a given {@link #scale}, interpolated from
         *  the plain values toward the relaxed twins. Single source for both
         *  the enforcing limits and the ceiling. */
        Limits at(double scale) {
            return new Limits(
                    lerp(targetPerArea, relaxedTargetPerArea, scale),
                    lerp(maxPerArea, relaxedMaxPerArea, scale),
                    lerp(maxPerPlayer, relaxedMaxPerPlayer, scale),
                    fillChance + (relaxedFillChance - fillChance) * scale);
        }

        private static int lerp(int busy, int relaxed, double scale) {
            // Rounded, not truncated: lerp(2, 5, 0.5) = 3.5, which rounds to 4.
            return (int) Math.round(busy + (relaxed - busy) * scale);
        }

        /**
         * A missing key, a non-primitive, or a value that cannot be read as the asked type falls
         * back rather than failing the whole parse.
         */
        private static int num(JsonObject o, String key, int fallback) {
            try {
                return o.has(key) && o.get(key).isJsonPrimitive()
                        ? o.get(key).getAsInt() : fallback;
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        private static double dbl(JsonObject o, String key, double fallback) {
            try {
                return o.has(key) && o.get(key).isJsonPrimitive()
                        ? o.get(key).getAsDouble() : fallback;
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        private static boolean bool(JsonObject o, String key, boolean fallback) {
            try {
                return o.has(key) && o.get(key).isJsonPrimitive()
                        ? o.get(key).getAsBoolean() : fallback;
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    /** The budgets as effective at a given load scale — see {@link Rules#at}. */
    public record Limits(int targetPerArea, int maxPerArea, int maxPerPlayer, double fillChance) {}

    private record Area(class_5321<class_1937> dimension, int x, int z) {}
    private record Hold(class_5321<class_1937> dimension, class_2338 pos, Area area) {}

    /**
     * Rules are swapped as one object. Each method copies the reference to a local first, so a
     * single call never mixes two rule sets.
     */
    private static volatile Rules rules = Rules.DEFAULT;
    private static volatile boolean rebuildPending;

    /** Who holds a spot, and where. */
    private static final Map<class_1308, Hold> HOLDERS = new WeakHashMap<>();
    /** area → [count]: the live per-area tally, mutated in step with HOLDERS. */
    private static final Map<Area, int[]> AREAS = new HashMap<>();
    /** dimension → [count]. */
    private static final Map<class_5321<class_1937>, int[]> DIMENSIONS = new HashMap<>();

    private static int sweepTimer;
    private static double scale;
    private static Limits now = Rules.DEFAULT.at(0.0);
    private static Limits ceiling = Rules.DEFAULT.at(1.0);
    private static int scaleTimer;

    private AmbientQuota() {}

    /**
     * Replace the rules. Changing {@code areaSize} schedules a re-index of
     * the held spots on the next tick.
     */
    static void configure(Rules next) {
        // Areas are keyed by coordinates divided by areaSize, so a new size makes every stored
        // area key stale.
        if (next.areaSize() != rules.areaSize()) rebuildPending = true;
        rules = next;
        // tick() increments before comparing, so this makes the very next tick rescale.
        scaleTimer = SCALE_TICKS; // fresh load sample on the next tick
    }

    // ---- load scale -------------------------------------------------------

    public static double scale() { return scale; }

    /** The budgets enforcing admissions this instant. */
    public static Limits limits() { return now; }

    /** The budgets at full relaxation (or the plain ones when scaling is off). */
    public static Limits ceiling() { return ceiling; }

    /**
     * The load scale from headroom and online players: the headroom, weighted
     * by the larger of the crowd signal and the headroom itself.
     */
    static double computeScale(Rules r, double headroom, int players) {
        if (!r.scaleWithHeadroom()) return 0.0;
        double h = Math.max(0.0, Math.min(1.0, headroom));
        // Crowd example: fewPlayers 4, manyPlayers 30, 17 online gives (30-17)/26 = 0.5. At or
        // below 4 players it is 1, at or above 30 it is 0.
        double crowd = Math.max(0.0, Math.min(1.0,
                (r.manyPlayers() - players) / (double) (r.manyPlayers() - r.fewPlayers())));
        // The result never exceeds the headroom. With crowd 0.5, headroom 0.8 gives 0.8 × 0.8 =
        // 0.64, and headroom 0.3 gives 0.3 × 0.5 = 0.15.
        return h * Math.max(crowd, h);
    }

    /** An immediate scale and ceiling recomputation. */
    public static void refresh() { rescale(); }

    private static void rescale() {
        Rules r = rules;
        scale = computeScale(r, PerfGovernor.headroom(), PerfGovernor.players());
        now = r.at(scale);
        ceiling = r.scaleWithHeadroom() ? r.at(1.0) : r.at(0.0);
    }

    // ---- admission verdict --------------------------------------------------

    public static Rules rules() { return rules; }

    /** Is natural hang-from-leaves enabled at all? */
    public static boolean naturalEnabled() { return rules.natural(); }

    /**
     * A candidate's admission judgement.
     *
     * <ul>
     *   <li>natural hang disabled or {@link #TAG_NO} → NO;</li>
     *   <li>{@link #TAG_YES} → YES while the area and dimension are below the
     *       {@link #ceiling()}, else LATER;</li>
     *   <li>area or dimension full at the current limits, or CRITICAL load → LATER;</li>
     *   <li>below target → a draw at {@code fillChance};</li>
     *   <li>between target and ceiling → a draw at {@code extraChance}, only
     *       under NORMAL load (else LATER).</li>
     * </ul>
     * A draw tags the mob with its outcome.
     */
    public static Verdict decide(class_1308 mob) {
        Rules r = rules;
        if (!r.natural()) return Verdict.NO;
        Set<String> tags = mob.method_5752();
        if (tags.contains(TAG_NO)) return Verdict.NO;

        class_1937 level = mob.method_37908();
        int here = count(areaOf(level, mob.method_24515(), r));
        PerfGovernor.Load load = PerfGovernor.load();

        // An admitted mob is checked against the ceiling rather than the current limits, so a drop
        // in scale defers it instead of revoking it. LATER keeps the YES tag.
        if (tags.contains(TAG_YES)) {
            Limits top = ceiling;
            boolean roomLeft = here < top.maxPerArea() && !dimensionFull(level, top.maxPerPlayer());
            return roomLeft ? Verdict.YES : Verdict.LATER;
        }

        Limits lim = now;
        if (here >= lim.maxPerArea() || dimensionFull(level, lim.maxPerPlayer())) {
            return Verdict.LATER;
        }
        // Only the first-time draw is held back by CRITICAL load. The tagged-YES path above
        // ignores load.
        if (load == PerfGovernor.Load.CRITICAL) return Verdict.LATER;
        double chance;
        if (here < lim.targetPerArea()) {
            chance = Intensity.scaleDouble(INSTINCT, "fillChance", lim.fillChance());
        } else {
            if (load != PerfGovernor.Load.NORMAL) return Verdict.LATER;
            // The extra chance is not interpolated; only the fill chance has a relaxed twin.
            chance = Intensity.scaleDouble(INSTINCT, "extraChance", r.extraChance());
        }
        // Both outcomes tag the mob, so each mob gets exactly one draw.
        if (mob.method_6051().method_43058() < chance) {
            mob.method_5780(TAG_YES);
            return Verdict.YES;
        }
        mob.method_5780(TAG_NO);
        return Verdict.NO;
    }

    /** Spend the mob's judgement: drop the admission marker and mark it NO. */
    public static void giveUp(class_1308 mob) {
        mob.method_5738(TAG_YES);
        mob.method_5780(TAG_NO);
    }

    /** Mark the mob as admitted, replacing any NO marker. */
    public static void markYes(class_1308 mob) {
        mob.method_5738(TAG_NO);
        mob.method_5780(TAG_YES);
    }

    /**
     * Free room below target around {@code pos}, bounded by the dimension cap;
     * 0 unless natural hang and natural hordes are enabled and load is NORMAL.
     */
    public static int room(class_1937 level, class_2338 pos) {
        Rules r = rules;
        if (r.natural() && r.naturalHorde() && PerfGovernor.load() == PerfGovernor.Load.NORMAL) {
            Limits lim = now;
            // Above target this goes negative; the clamp below turns it into 0.
            int free = lim.targetPerArea() - count(areaOf(level, pos, r));
            int[] dim = DIMENSIONS.get(level.method_27983());
            // With no per-player cap the cap is Integer.MAX_VALUE. Subtracting a non-negative
            // count cannot overflow, so dimFree stays effectively unbounded.
            int dimFree = dimensionCap(level, lim.maxPerPlayer()) - (dim == null ? 0 : dim[0]);
            return Math.max(0, Math.min(free, dimFree));
        }
        return 0;
    }

    // ---- spot lifecycle -----------------------------------------------------

    /**
     * Claim a spot at {@code where}. Without {@code force}, the claim fails
     * when the area or dimension is at the {@link #ceiling()}. Re-claiming
     * within the area the mob already holds always succeeds.
     */
    public static boolean occupy(class_1308 mob, class_2338 where, boolean force) {
        Rules r = rules;
        class_1937 level = mob.method_37908();
        Area area = areaOf(level, where, r);
        Hold old = HOLDERS.get(mob);
        // The early return happens before any limit check and keeps the stored position, so moving
        // within one area neither counts nor updates the hold.
        if (old != null && old.area().equals(area)) return true; // same area: nothing to count
        if (!force) {
            int here = count(area);
            int[] dim = DIMENSIONS.get(level.method_27983());
            int dimCount = dim == null ? 0 : dim[0];
            // The mob's own old hold in this dimension is about to move, not add.
            if (old != null && old.dimension().equals(level.method_27983())) dimCount--;
            Limits top = ceiling;
            if (here >= top.maxPerArea() || dimCount >= dimensionCap(level, top.maxPerPlayer())) {
                return false;
            }
        }
        // The old hold is subtracted before the new one is added, so a move shifts one count
        // between tallies instead of growing them.
        if (old != null) remove(old);
        Hold hold = new Hold(level.method_27983(), where.method_10062(), area);
        HOLDERS.put(mob, hold);
        add(hold);
        return true;
    }

    /** True while {@code mob} holds a spot. */
    public static boolean holds(class_1308 mob) {
        return HOLDERS.containsKey(mob);
    }

    /** Release {@code mob}'s spot, if it holds one. */
    public static void release(class_1308 mob) {
        Hold old = HOLDERS.remove(mob);
        if (old != null) remove(old);
    }

    /**
     * Recompute the load scale every second; every 10s, or when a rebuild is
     * pending, drop removed or dead holders and rebuild the tallies.
     */
    static void tick() {
        if (++scaleTimer >= SCALE_TICKS) {
            scaleTimer = 0;
            rescale();
        }
        if (++sweepTimer < SWEEP_TICKS && !rebuildPending) return;
        sweepTimer = 0;
        rebuildPending = false;
        // After dropping dead or removed holders, the full rebuild also clears counts left behind
        // by mobs that were collected out of the weak map.
        HOLDERS.keySet().removeIf(m -> m.method_31481() || !m.method_5805());
        rebuild();
    }

    /** Drop all holds and reset the load scale. */
    static void reset() {
        HOLDERS.clear();
        AREAS.clear();
        DIMENSIONS.clear();
        sweepTimer = 0;
        scaleTimer = SCALE_TICKS;
        scale = 0.0;
        now = rules.at(0.0);
        // With scaling off, the ceiling is the plain limits, matching rescale().
        ceiling = rules.scaleWithHeadroom() ? rules.at(1.0) : now;
    }

    // ---- introspection ------------------------------------------------------

    public static int total() { return HOLDERS.size(); }

    public static int hangingAt(class_1937 level, class_2338 pos) {
        return count(areaOf(level, pos, rules));
    }

    /** Number of areas with at least one holder. */
    public static int areas() { return AREAS.size(); }

    /** Largest per-area holder count. */
    public static int busiestArea() {
        int best = 0;
        for (int[] c : AREAS.values()) best = Math.max(best, c[0]);
        return best;
    }

    // ---- internals ----------------------------------------------------------

    private static Area areaOf(class_1937 level, class_2338 pos, Rules r) {
        int size = r.areaSize();
        return new Area(level.method_27983(),
                Math.floorDiv(pos.method_10263(), size), Math.floorDiv(pos.method_10260(), size));
    }

    private static int count(Area area) {
        int[] c = AREAS.get(area);
        return c == null ? 0 : c[0];
    }

    private static int dimensionCap(class_1937 level, int perPlayer) {
        if (perPlayer <= 0) return Integer.MAX_VALUE; // per-player cap disabled
        // The cap scales with players in this dimension, counting at least one. Example: 24 per
        // player with 3 players gives 72; an empty dimension still allows 24.
        return perPlayer * Math.max(1, level.method_18456().size());
    }

    private static boolean dimensionFull(class_1937 level, int perPlayer) {
        int[] dim = DIMENSIONS.get(level.method_27983());
        return dim != null && dim[0] >= dimensionCap(level, perPlayer);
    }

    private static void add(Hold hold) {
        AREAS.computeIfAbsent(hold.area(), a -> new int[1])[0]++;
        DIMENSIONS.computeIfAbsent(hold.dimension(), d -> new int[1])[0]++;
    }

    private static void remove(Hold hold) {
        int[] c = AREAS.get(hold.area());
        // Zeroed counters are removed, so areas() counts only occupied areas.
        if (c != null && --c[0] <= 0) AREAS.remove(hold.area());
        int[] d = DIMENSIONS.get(hold.dimension());
        if (d != null && --d[0] <= 0) DIMENSIONS.remove(hold.dimension());
    }

    /** Re-derive every hold's area from its position and rebuild the tallies. */
    private static void rebuild() {
        AREAS.clear();
        DIMENSIONS.clear();
        Rules r = rules;
        // Snapshot then replace: recreating each Hold with its re-derived area
        // mutates no key, so the entry-set iteration stays well-defined.
        List<Map.Entry<class_1308, Hold>> entries = new ArrayList<>(HOLDERS.entrySet());
        for (Map.Entry<class_1308, Hold> e : entries) {
            Hold old = e.getValue();
            // The size comes from the current rules, so after a size change every hold lands in
            // its new area.
            int size = r.areaSize();
            Hold hold = new Hold(old.dimension(), old.pos(),
                    new Area(old.dimension(), Math.floorDiv(old.pos().method_10263(), size),
                            Math.floorDiv(old.pos().method_10260(), size)));
            HOLDERS.put(e.getKey(), hold);
            add(hold);
        }
    }
}
