/*
 * Drives a mob toward a covered, standable block while its trigger holds, and keeps it there. The
 * trigger is level.method_8419 on the rain path, or heatActive for the heat, sun and shade
 * triggers, and exposedAt follows the same switch for each block. method_6264 throttles itself
 * with recheckTimer, scans nearby candidates and keeps the highest score. method_6268 then walks
 * to that shelter and rejects arrival spots that still count as exposed, falls back to panic
 * movement when no shelter is found, and once covered either hands the mob to Dormancy, holds
 * still, or wanders between covered spots. shelter, rejected, rejectedCount, panicking and
 * dormantEntered carry state across these calls, and method_6270 resets them.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Dormancy;
import com.torrador.core.Params;
import com.torrador.util.BlockScan;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_5534;

public final class SeekShelterFromRainGoal extends class_1352 {
    /**
     * Ticks between repeated navigate calls toward the same target; navigate resets repathTimer to
     * this value.
     */
    private static final int REPATH_TICKS = 20;

    /**
     * After this many shelters are reached while the mob still counts as exposed, the goal stops
     * searching and panics instead.
     */
    private static final int MAX_REJECTED = 4;

    /**
     * Cap passed to BlockScan.collect on how many covered, standable blocks are scored in one
     * search.
     */
    private static final int MAX_CANDIDATES = 48;
    private static final int RANDOM_TRIES = 10;
    /**
     * Lowest best score accepted when requireDeepShelter is set; for example 3 covered neighbours
     * (6) plus a side block (4) at distance 5 scores 10 - 3 = 7 and is refused.
     */
    private static final double MIN_DEEP_SCORE = 8.0;
    private final class_1314 mob;
    private final int searchRadius;
    private final double speed;
    private final int recheckIntervalTicks;
    private final boolean requireDeepShelter;
    private final boolean wander;
    private final int wanderRadius;
    private final int wanderIntervalTicks;
    private final double wanderSpeed;
    private final double panicSpeed;
    private final boolean heat;
    private final double minTemperature;
    private final boolean daytimeOnly;
    private final boolean dormantWhenSheltered;
    private final int dormantCheckTicks;
    private class_2338 shelter;
    /**
     * Last shelter reached while still exposed, excluded from the next search by isCandidate; only
     * one is remembered, so an earlier rejected block can be chosen again.
     */
    private class_2338 rejected;
    private int rejectedCount;
    /**
     * Countdown that lets method_6264 rescan only every recheckIntervalTicks, or later after a
     * failed heat search.
     */
    private int recheckTimer;
    private int repathTimer;
    private int wanderTimer;
    private boolean panicking;
    private boolean dormantEntered;

    public SeekShelterFromRainGoal(class_1314 mob, Params params) {
        this(mob, params, "rain");
    }

    /**
     * Any trigger other than heat, sun or shade, compared case-insensitively, takes the rain path;
     * the search radius is rounded up (12.5 gives 13) and several intervals are clamped to
     * minimums so a zero or negative param cannot make them fire every tick.
     */
    public SeekShelterFromRainGoal(class_1314 mob, Params params, String defaultTrigger) {
        this.mob = mob;
        String trigger = params.getString("trigger", defaultTrigger);
        this.heat = "heat".equalsIgnoreCase(trigger) || "sun".equalsIgnoreCase(trigger) || "shade".equalsIgnoreCase(trigger);
        this.minTemperature = params.getDouble("minTemperature", 1.5);
        this.daytimeOnly = params.getBoolean("daytimeOnly", true);
        this.dormantWhenSheltered = params.getBoolean("dormantWhenSheltered", true);
        this.dormantCheckTicks = Math.max(20, params.getInt("dormantCheckTicks", 40));
        this.searchRadius = (int) Math.ceil(params.getDouble("searchRadius", 12.0));
        this.speed = params.getDouble("speed", heat ? 1.0 : 1.25);
        this.recheckIntervalTicks = Math.max(5, params.getInt("recheckIntervalTicks", 20));
        this.requireDeepShelter = params.getBoolean("requireDeepShelter", true);
        this.wander = params.getBoolean("wanderUnderCover", false);
        this.wanderRadius = Math.max(2, params.getInt("wanderRadius", 5));
        this.wanderIntervalTicks = Math.max(20, params.getInt("wanderIntervalTicks", 160));
        this.wanderSpeed = params.getDouble("wanderSpeed", 0.8);
        this.panicSpeed = params.getDouble("panicSpeed", 1.5);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    /**
     * The full check runs only when recheckTimer counts down to zero; the first call passes
     * because the timer starts at 0.
     */
    public boolean method_6264() {
        if (--this.recheckTimer > 0) {
            return false;
        }
        this.recheckTimer = this.recheckIntervalTicks;
        if (!exposedNow(mob.method_24515())) {
            return false;
        }
        if (mob.method_5799()) {
            return false;
        }
        if (Riding.isBusy(mob)) {
            return false;
        }
        // A fresh activation forgets rejections from the previous run.
        this.rejected = null;
        this.rejectedCount = 0;
        // Heat searches go through BlockScan.reserveScan; when it refuses, the check retries after
        // 10 ticks instead of the full interval.
        if (heat && !BlockScan.reserveScan()) {
            this.recheckTimer = 10;
            return false;
        }
        this.shelter = findBestShelter(searchRadius);
        // A failed rain search still starts the goal in panic mode, but a failed heat search backs
        // off for at least 200 ticks plus a random extra and does not start.
        this.panicking = (this.shelter == null);
        if (heat && this.panicking) {
            this.recheckTimer = 200 + mob.method_6051().method_43048(100);
            return false;
        }
        return true;
    }

    /**
     * Once Dormancy has taken over, staying active depends only on Dormancy.isDormant; otherwise
     * the trigger must still hold and the mob must have a target, be panicking or already be
     * covered.
     */
    @Override
    public boolean method_6266() {
        if (dormantEntered) {
            return Dormancy.isDormant(mob);
        }
        return triggerActive(mob.method_24515()) && (this.shelter != null || this.panicking || isSheltered());
    }

    /**
     * When panicking the shelter is null, so navigate only resets repathTimer and tickPanic
     * chooses the movement.
     */
    @Override
    public void method_6269() {
        this.repathTimer = 0;
        this.wanderTimer = wanderIntervalTicks;
        this.dormantEntered = false;
        BehaviorIcons.show(mob);
        navigate(this.shelter, this.panicking ? panicSpeed : speed);
    }

    /**
     * Order matters: being covered wins over any target, a null shelter means panic, and only then
     * is the target path followed.
     */
    @Override
    public void method_6268() {
        if (isSheltered()) {
            arriveUnderCover();
            return;
        }
        if (this.shelter == null) {
            tickPanic();
            return;
        }
        this.panicking = false;
        // Coming within squared distance 2 of the target without being covered means the spot is
        // not real cover, so it is rejected and another search runs, until MAX_REJECTED such
        // arrivals end in panic.
        if (mob.method_24515().method_10262(this.shelter) <= 2.0D) {
            this.rejected = this.shelter;
            this.shelter = (++this.rejectedCount >= MAX_REJECTED) ? null : findBestShelter(searchRadius);
            this.panicking = (this.shelter == null);
            navigate(this.shelter, speed);
            return;
        }
        // Between repaths the timer counts down; at zero the path is reissued only when
        // method_6357 on the navigation is true, and navigate restarts the countdown.
        if (this.repathTimer > 0) {
            this.repathTimer--;
        } else if (mob.method_5942().method_6357()) {
            navigate(this.shelter, speed);
        }
    }

    public void method_6270() {
        Dormancy.wake(mob);
        this.dormantEntered = false;
        this.shelter = null;
        this.rejected = null;
        this.rejectedCount = 0;
        this.panicking = false;
        mob.method_5942().method_6340();
    }

    /**
     * Called every tick the mob is covered; halt runs only on the first such tick, detected by a
     * target or panic flag still being set, which this method then clears.
     */
    private void arriveUnderCover() {
        boolean justArrived = (this.shelter != null || this.panicking);
        this.panicking = false;
        this.shelter = null;
        if (justArrived) {
            halt();
        }
        // The Hold's shouldWake is true once triggerActive fails at the mob's block; if
        // Dormancy.enter accepts it, method_6266 afterwards follows only Dormancy.isDormant.
        if (dormantWhenSheltered) {
            this.dormantEntered = Dormancy.enter(mob, new Dormancy.Hold() {
                        @Override
                        public int intervalTicks() {
                            return dormantCheckTicks;
                        }

                        @Override
                        public boolean shouldWake(class_1308 m) {
                            return !triggerActive(m.method_24515());
                        }
                    }, "shelter");
            if (this.dormantEntered) {
                return;
            }
        }
        // Without wandering the navigation is stopped every tick so the mob stays on its covered
        // block.
        if (!wander) {
            mob.method_5942().method_6340();
            return;
        }
        if (--this.wanderTimer > 0) {
            return;
        }
        // The next wander comes after wanderIntervalTicks plus a random extra bounded by the same
        // interval.
        this.wanderTimer = wanderIntervalTicks + mob.method_6051().method_43048(wanderIntervalTicks);
        class_2338 spot = randomCoveredSpot(wanderRadius);
        if (spot != null)
            mob.method_5942().method_6337(spot.method_10263() + 0.5D, spot.method_10264(), spot.method_10260() + 0.5D, wanderSpeed);
    }

    /**
     * While no shelter is known, every REPATH_TICKS ticks and only once method_6357 on the
     * navigation is true, searches a wider radius and otherwise moves to a position from
     * class_5534.method_31527 at panicSpeed.
     */
    private void tickPanic() {
        this.panicking = true;
        if (this.repathTimer > 0) {
            this.repathTimer--;
            return;
        }
        if (!mob.method_5942().method_6357()) {
            return;
        }
        this.repathTimer = REPATH_TICKS;
        // The panic radius is searchRadius plus 4 capped at 16: 12 gives 16, and 14 also gives 16.
        this.shelter = findBestShelter(Math.min(16, searchRadius + 4));
        if (this.shelter != null) {
            navigate(this.shelter, speed);
            return;
        }
        class_243 target = class_5534.method_31527(mob, 12, 6);
        if (target != null)
            mob.method_5942().method_6337(target.field_1352, target.field_1351, target.field_1350, panicSpeed);
    }

    /**
     * Stops navigation and zeroes horizontal velocity and movement inputs while keeping vertical
     * velocity, so the mob does not slide past the covered block.
     */
    private void halt() {
        mob.method_5942().method_6340();
        mob.method_18800(0.0D, mob.method_18798().field_1351, 0.0D);
        mob.field_6212 = 0.0F;
        mob.field_6250 = 0.0F;
        mob.method_6125(0.0F);
    }

    /**
     * repathTimer is restarted even for a null target, which delays the next repath or panic
     * search.
     */
    private void navigate(class_2338 target, double atSpeed) {
        this.repathTimer = REPATH_TICKS;
        if (target != null)
            mob.method_5942().method_6337(target.method_10263() + 0.5D, target.method_10264(), target.method_10260() + 0.5D, atSpeed);
    }

    private boolean isSheltered() {
        return !exposedAt(mob.method_37908(), mob.method_24515());
    }

    private boolean triggerActive(class_2338 pos) {
        class_1937 level = mob.method_37908();
        return heat ? heatActive(level, pos) : level.method_8419();
    }

    /**
     * For heat, exposure at the mob's block also needs heatActive, while exposedAt checks only the
     * block; the rain path uses method_8520 in both.
     */
    private boolean exposedNow(class_2338 pos) {
        class_1937 level = mob.method_37908();
        return heat ? heatActive(level, pos) && level.method_8311(pos) : level.method_8520(pos);
    }

    private boolean exposedAt(class_1937 level, class_2338 pos) {
        return heat ? level.method_8311(pos) : level.method_8520(pos);
    }

    /**
     * Heat counts only when neither method_8419 nor method_8546 holds, comp_642 is true,
     * method_8530 holds if daytimeOnly, and method_8712 of the biome at pos reaches minTemperature
     * (1.5 by default).
     */
    private boolean heatActive(class_1937 level, class_2338 pos) {
        if (level.method_8419() || level.method_8546()) {
            return false;
        }
        if (!level.method_8597().comp_642()) {
            return false;
        }
        if (daytimeOnly && !level.method_8530()) {
            return false;
        }
        return ((class_1959) level.method_23753(pos).comp_349()).method_8712() >= minTemperature;
    }

    /**
     * Keeps the first highest score, so ties go to the earlier candidate in BlockScan order.
     */
    private class_2338 findBestShelter(int radius) {
        class_1937 level = mob.method_37908();
        List<class_2338> candidates = BlockScan.collect(level, mob.method_24515(), radius, 3, this::isCandidate, MAX_CANDIDATES);
        if (candidates.isEmpty()) {
            return null;
        }
        class_2338 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (class_2338 pos : candidates) {
            double score = score(level, pos);
            if (score > bestScore) {
                bestScore = score;
                best = pos;
            }
        }
        // The depth requirement is skipped when the mob is already covered, so a low-scoring
        // shelter is still returned then.
        if (requireDeepShelter && bestScore < MIN_DEEP_SCORE && !isSheltered()) {
            return null;
        }
        return best;
    }

    /**
     * Worked example: 5 covered neighbours give 10, a side block with a non-empty shape adds 4, a
     * block two above adds 2, total 16; at 5 blocks away the result is 16 - 3 = 13.
     */
    private double score(class_1937 level, class_2338 pos) {
        double score = 0.0D;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    if (!exposedAt(level, pos.method_10069(dx, 0, dz))) {
                        score += 2.0D;
                    }
                }
            }
        }
        // Only the first side block found in field_11062 counts, so this part adds at most 4.
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 side = pos.method_10093(direction);
            if (!level.method_8320(side).method_26220(level, side).method_1110()) {
                score += 4.0D;
                break;
            }
        }
        // Only the nearest block overhead counts: 3 for one above, 2 for two, 1 for three.
        for (int dy = 1; dy <= 3; dy++) {
            class_2338 above = pos.method_10086(dy);
            if (!level.method_8320(above).method_26220(level, above).method_1110()) {
                score += (4 - dy);
                break;
            }
        }
        double distance = Math.sqrt(mob.method_24515().method_10262(pos));
        return score - 0.6D * distance;
    }

    private boolean isCandidate(class_1937 level, class_2338 pos) {
        if (this.rejected != null && this.rejected.equals(pos)) {
            return false;
        }
        return (!exposedAt(level, pos) && isStandable(level, pos));
    }

    /**
     * Tries RANDOM_TRIES offsets within radius horizontally and one block up or down, returning
     * the first that passes method_22340, exposure and standability, or null if all fail.
     */
    private class_2338 randomCoveredSpot(int radius) {
        class_1937 level = mob.method_37908();
        class_2338 origin = mob.method_24515();
        for (int i = 0; i < RANDOM_TRIES; i++) {
            class_2338 pos = origin.method_10069(mob
                    .method_6051()

                    .method_43048(radius * 2 + 1) - radius, mob.method_6051()
                    .method_43048(3) - 1, mob.method_6051()
                    .method_43048(radius * 2 + 1) - radius);
            if (level.method_22340(pos) && !exposedAt(level, pos) && isStandable(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * True when the shapes at pos and above it report method_1110 and the shape below does not.
     */
    private static boolean isStandable(class_1937 level, class_2338 pos) {
        return (level.method_8320(pos).method_26220(level, pos).method_1110() && level
                .method_8320(pos.method_10084()).method_26220(level, pos.method_10084()).method_1110() && !level
                .method_8320(pos.method_10074()).method_26220(level, pos.method_10074()).method_1110());
    }
}
