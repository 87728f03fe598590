/*
 * Finds a growable block near the mob, travels to it, hovers or stands over it for pollinateTicks,
 * then grows it like bone meal and optionally spreads the growth to nearby targets. method_6264
 * works through cooldown, ownership, an attempt timer with exponential backoff, a chance roll and
 * a shared BlockScan reservation before pickTarget chooses a block. The SEEK phase moves the mob
 * by direct position steps when hovering or by the navigator otherwise, and beginPollinating
 * switches to POLLINATE, which counts up to fertilize. Setting the finished flag ends the goal
 * through method_6266. method_6270 then releases flight, resets per-run state and starts the
 * cooldown.
 */
package com.torrador.behavior;

import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.BlockEdits;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.BlockScan;
import com.torrador.util.OwnerLeash;
import com.torrador.util.Riding;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2256;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2372;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2473;
import net.minecraft.class_2680;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Flies (or walks) to a nearby growable plant, hovers over it for a while and grows it
 * like bone meal, optionally spreading the growth to a few plants around it.
 */
public final class PollinateGoal extends class_1352 implements CleanupAware {
    /**
     * SEEK gives up after this many ticks, 10 seconds at 20 ticks per second.
     */
    private static final int SEEK_TIMEOUT_TICKS = 200;
    private static final double ARRIVE_RANGE = 1.6;
    /**
     * This looser radius is used only when the walking navigator has stopped near the plant
     * without reaching ARRIVE_RANGE.
     */
    private static final double ARRIVE_RANGE_SETTLED = 2.6;
    /**
     * A short retry used when another scan holds the BlockScan reservation; it does not count
     * toward the backoff.
     */
    private static final int RETRY_WHEN_BUSY_TICKS = 7;
    /**
     * Caps the backoff at 2^3, so the default interval of 120 grows to at most 960 ticks.
     */
    private static final int MAX_BACKOFF_STEPS = 3;
    private static final int REPATH_INTERVAL_TICKS = 20;
    private static final int MAX_CANDIDATES = 24;
    private static final int LEVEL_EVENT_BONEMEAL = 1505;

    private enum Phase { SEEK, POLLINATE }

    /**
     * A static lazy cache shared by every instance and filled by berryBlocks() on first use.
     */
    private static Set<class_2248> berryBlocks;

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double ownerRange;
    private final int searchRadius;
    private final int searchRadiusY;
    private final boolean hover;
    private final double hoverHeight;
    private final double flySpeed;
    private final double walkSpeed;
    private final int pollinateTicks;
    private final int applications;
    private final int cooldownTicks;
    private final int attemptIntervalTicks;
    private final double chance;
    private final boolean growCrops;
    private final boolean growBerries;
    private final boolean growSaplings;
    private final boolean growGround;
    private final boolean growOther;
    private final int spreadRadius;
    private final int spreadBlocks;
    private final double trailChance;
    private final int trailIntervalTicks;
    private final Set<class_2248> excludedBlocks;

    private Phase phase = Phase.SEEK;
    private class_2338 flower;
    private int phaseTicks;
    private int attemptTimer;
    private int cooldown;
    private int repathTimer;
    private boolean finished;
    /**
     * Pairs each TCWorldRebornCompat.reserve with exactly one release, even if both method_6270
     * and cleanup run.
     */
    private boolean flightClaimed;
    /** Consecutive scans that found nothing; stretches the retry interval exponentially. */
    private int emptyScans;

    public PollinateGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.ownerRange = params.getDouble("ownerRange", 12.0);
        this.searchRadius = Math.max(2, params.getInt("searchRadius", 10));
        this.searchRadiusY = Math.max(1, params.getInt("searchRadiusY", 4));
        this.hover = params.getBoolean("hover", true);
        this.hoverHeight = params.getDouble("hoverHeight", 1.1);
        this.flySpeed = Math.max(0.02, params.getDouble("flySpeed", 0.18));
        this.walkSpeed = params.getDouble("speed", 1.0);
        this.pollinateTicks = Math.max(5, params.getInt("pollinateTicks", 60));
        this.applications = Math.max(1, params.getInt("applications", 2));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 600));
        this.attemptIntervalTicks = Math.max(10, params.getInt("attemptIntervalTicks", 120));
        this.chance = params.getDouble("chance", 0.7);
        this.growCrops = params.getBoolean("growCrops", true);
        this.growBerries = params.getBoolean("growBerries", true);
        this.growSaplings = params.getBoolean("growSaplings", true);
        this.growGround = params.getBoolean("growGround", true);
        this.growOther = params.getBoolean("growOther", true);
        this.spreadRadius = Math.max(0, params.getInt("spreadRadius", 2));
        this.spreadBlocks = Math.max(0, params.getInt("spreadBlocks", 2));
        this.trailChance = params.getDouble("trailChance", 0.12);
        this.trailIntervalTicks = Math.max(5, params.getInt("trailIntervalTicks", 20));
        // An empty exclude list resolves to an empty set, which isTarget skips checking.
        this.excludedBlocks = resolveBlocks(params.getStringList("excludeBlocks"));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // The cooldown drops by one per start check, not per world tick, and blocks any attempt
        // until it reaches zero.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // With the default wildOnly of true, owned mobs never pollinate.
        if (wildOnly && view.owned()) return false;
        if (view.owned() && !OwnerLeash.near(mob, ownerRange)) return false;
        if (Riding.isBusy(mob) || mob.method_5799()) return false;
        if (mob.method_6065() != null && mob.method_6065().method_5805()) return false;
        // attemptTimer starts at 0, so the first check after construction falls straight through
        // to the chance roll.
        if (--attemptTimer > 0) return false;
        attemptTimer = currentInterval();
        // The timer is reset before the roll, so a failed roll still waits a full interval.
        if (mob.method_6051().method_43058() > chance) return false;
        if (!BlockScan.reserveScan()) {
            attemptTimer = RETRY_WHEN_BUSY_TICKS;
            return false;
        }
        flower = pickTarget();
        if (flower == null) {
            // A miss raises the backoff exponent, clamped at MAX_BACKOFF_STEPS.
            emptyScans = Math.min(emptyScans + 1, MAX_BACKOFF_STEPS);
            return false;
        }
        emptyScans = 0;
        return true;
    }

    /**
     * The retry interval backs off as {@code attemptIntervalTicks * 2^emptyScans} and
     * snaps back to {@code attemptIntervalTicks} the moment a scan hits.
     */
    private int currentInterval() {
        // With the default of 120 and emptyScans 2, this gives 120 << 2 = 480 ticks.
        return attemptIntervalTicks << emptyScans;
    }

    @Override
    public boolean method_6266() {
        if (finished || Riding.isBusy(mob)) return false;
        return OwnerLeash.stillNear(mob, ownerRange);
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        phaseTicks = 0;
        finished = false;
        repathTimer = 0;
        phase = Phase.SEEK;
        // Hovering claims flight at once, while walking paths only if the mob is farther than
        // ARRIVE_RANGE horizontally.
        if (hover) {
            claimFlight();
        } else if (horizontalDistanceToFlower() > ARRIVE_RANGE) {
            repathTimer = REPATH_INTERVAL_TICKS;
            mob.method_5942().method_6337(flower.method_10263() + 0.5, flower.method_10264(),
                    flower.method_10260() + 0.5, walkSpeed);
        }
        // SEEK is skipped when the mob is already close: for hovering this is the 3D distance to
        // the point hoverHeight above the block, otherwise the horizontal distance.
        if (distanceToHoverSpot() <= ARRIVE_RANGE) {
            beginPollinating();
        }
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        switch (phase) {
            case SEEK -> tickSeek();
            case POLLINATE -> tickPollinate();
        }
    }

    @Override
    public void method_6270() {
        releaseFlight();
        mob.method_5942().method_6340();
        // Every stop, whether the run succeeded or failed, starts the full cooldown.
        cooldown = cooldownTicks;
        phase = Phase.SEEK;
        phaseTicks = 0;
        repathTimer = 0;
        finished = false;
        flower = null;
    }

    /** Releases the flight claim if one is held. */
    @Override
    public void cleanup() {
        releaseFlight();
    }

    private void tickSeek() {
        // Re-checked each tick because the block may have grown, been broken or changed in the
        // meantime.
        if (!isTarget(mob.method_37908(), flower)) {
            finished = true;
            return;
        }
        mob.method_5988().method_20248(flower.method_10263() + 0.5, flower.method_10264() + 0.5,
                flower.method_10260() + 0.5);
        if (phaseTicks > SEEK_TIMEOUT_TICKS) {
            finished = true;
            return;
        }
        maybeLeaveTrail();
        if (hover) {
            flyTowardHoverSpot();
            if (distanceToHoverSpot() <= ARRIVE_RANGE) {
                beginPollinating();
            }
            return;
        }
        if (horizontalDistanceToFlower() <= ARRIVE_RANGE) {
            beginPollinating();
            return;
        }
        // Limits re-path requests to one per REPATH_INTERVAL_TICKS while the navigator is still
        // working.
        if (repathTimer > 0) {
            repathTimer--;
            return;
        }
        // The goal waits until method_6357 is true for the navigator before deciding whether to
        // settle or re-path.
        if (!mob.method_5942().method_6357()) return;
        if (horizontalDistanceToFlower() <= ARRIVE_RANGE_SETTLED) {
            // Blocked right at the plant: close enough to pollinate from here.
            beginPollinating();
            return;
        }
        repathTimer = REPATH_INTERVAL_TICKS;
        mob.method_5942().method_6337(flower.method_10263() + 0.5, flower.method_10264(),
                flower.method_10260() + 0.5, walkSpeed);
    }

    private void tickPollinate() {
        // The navigator is stopped every tick so that no leftover path drags the mob off the
        // plant.
        mob.method_5942().method_6340();
        mob.method_5988().method_20248(flower.method_10263() + 0.5, flower.method_10264() + 0.5,
                flower.method_10260() + 0.5);
        if (hover) {
            hoverInPlace();
        }
        if (!isTarget(mob.method_37908(), flower)) {
            finished = true;
            return;
        }
        // A little pollen puff while the wings beat.
        if (phaseTicks % 6 == 0 && mob.method_37908() instanceof class_3218 server) {
            server.method_14199(class_2398.field_20537, flower.method_10263() + 0.5, flower.method_10264() + 0.9,
                    flower.method_10260() + 0.5, 2, 0.25, 0.15, 0.25, 0.0);
        }
        // fertilize sets finished, so growth happens once per run, after 60 ticks with the default
        // setting.
        if (phaseTicks >= pollinateTicks) {
            fertilize();
        }
    }

    private void beginPollinating() {
        phase = Phase.POLLINATE;
        phaseTicks = 0;
        mob.method_5942().method_6340();
        BehaviorIcons.show(mob);
    }

    private void fertilize() {
        // finished is set before the server check, so the run also ends in a world that is not a
        // class_3218.
        finished = true;
        if (!(mob.method_37908() instanceof class_3218 server)) return;
        boolean any = grow(server, flower);
        if (spreadBlocks > 0 && spreadRadius > 0) {
            int applied = 0;
            // Asks for spreadBlocks + 1 results because the target block itself may be among them
            // and is skipped.
            for (class_2338 pos : BlockScan.collect(server, flower, spreadRadius, spreadRadius, this::isTarget, spreadBlocks + 1)) {
                if (pos.equals(flower)) continue;
                if (grow(server, pos)) {
                    applied++;
                }
                if (applied >= spreadBlocks) break;
            }
            any |= applied > 0;
        }
        // Plays the sound only if the target or at least one spread block actually grew.
        if (any) {
            server.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_33433, class_3419.field_15254, 0.7F, 1.2F);
        }
    }

    private boolean grow(class_3218 server, class_2338 pos) {
        // Edit permission is checked once against the state before the loop, not before each
        // application.
        if (!BlockEdits.allow(server, mob, pos, server.method_8320(pos))) {
            return false;
        }
        boolean applied = false;
        // Each application re-reads the state, because the previous pass may have changed the
        // block.
        for (int i = 0; i < applications; i++) {
            class_2680 state = server.method_8320(pos);
            if (state.method_26204() instanceof class_2256 bonemealable) {
                // Once method_9651 returns false, later passes would also fail, so the loop stops.
                if (!bonemealable.method_9651(server, pos, state, false)) {
                    break;
                }
                // When method_9650 returns false, the pass is used up without growth, but the loop
                // continues.
                if (bonemealable.method_9650(server, server.method_8409(), pos, state)) {
                    bonemealable.method_9652(server, server.method_8409(), pos, state);
                    applied = true;
                }
            } else {
                // Blocks without bone-meal support, such as the berry set, instead step their age
                // property, and the loop stops at the maximum age.
                if (!advanceAge(server, pos, state)) {
                    break;
                }
                applied = true;
            }
        }
        if (applied) {
            server.method_20290(LEVEL_EVENT_BONEMEAL, pos, 0);
        }
        return applied;
    }

    /** Advances a plain age property one step, for plants that cannot take bone meal. */
    private static boolean advanceAge(class_1937 level, class_2338 pos, class_2680 state) {
        class_2758 age = ageProperty(state);
        if (age == null) {
            return false;
        }
        // For an age property ranging 0..3, max is 3, so an age-3 state returns false and ages
        // 0..2 step up by one.
        int max = Collections.max(age.method_11898());
        int current = state.method_11654(age);
        if (current >= max) {
            return false;
        }
        level.method_8652(pos, state.method_11657(age, current + 1), 3);
        return true;
    }

    /**
     * Growth along the travel path is gated by trailChance, trailIntervalTicks and a random roll,
     * and happens on the server only.
     */
    private void maybeLeaveTrail() {
        if (trailChance <= 0.0) return;
        if (phaseTicks % trailIntervalTicks != 0) return;
        if (mob.method_6051().method_43058() > trailChance) return;
        if (!(mob.method_37908() instanceof class_3218 server)) return;
        class_2338 feet = mob.method_24515();
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Scans from the feet level down three blocks over a 3x3 column and grows only the first
        // target found; the reused cursor is passed to grow through method_10062.
        for (int dy = 0; dy >= -3; dy--) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    cursor.method_10103(feet.method_10263() + dx, feet.method_10264() + dy, feet.method_10260() + dz);
                    if (isTarget(server, cursor)) {
                        grow(server, cursor.method_10062());
                        return;
                    }
                }
            }
        }
    }

    private class_2338 pickTarget() {
        // Collects up to 24 candidates; the first preferred one wins, otherwise the first
        // candidate, and null when none is found.
        List<class_2338> candidates = BlockScan.collect(
                mob.method_37908(), mob.method_24515(), searchRadius, searchRadiusY, this::isTarget, MAX_CANDIDATES);
        class_2338 fallback = null;
        for (class_2338 pos : candidates) {
            if (isPreferred(mob.method_37908().method_8320(pos))) {
                return pos;
            }
            if (fallback == null) {
                fallback = pos;
            }
        }
        return fallback;
    }

    /** Crops, saplings and berries win over other growables when both are in range. */
    private boolean isPreferred(class_2680 state) {
        class_2248 block = state.method_26204();
        return block instanceof class_2302 || block instanceof class_2473 || berryBlocks().contains(block);
    }

    private boolean isTarget(class_1937 level, class_2338 pos) {
        // Positions for which method_22340 is false and null positions are rejected before any
        // state is read.
        if (pos == null || !level.method_22340(pos)) return false;
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) return false;
        class_2248 block = state.method_26204();
        if (!excludedBlocks.isEmpty() && excludedBlocks.contains(block)) return false;
        if (block instanceof class_2302 crop) {
            // A crop qualifies only while method_9825 is false for its state and bone meal still
            // applies.
            return growCrops && !crop.method_9825(state) && canBonemeal(level, pos, state);
        }
        if (block instanceof class_2473) {
            return growSaplings && canBonemeal(level, pos, state);
        }
        if (block instanceof class_2372) {
            // A class_2372 qualifies only with air directly above it.
            return growGround && level.method_8320(pos.method_10084()).method_26215() && canBonemeal(level, pos, state);
        }
        if (berryBlocks().contains(block)) {
            // Berry blocks are judged by age alone, not by bone-meal support, matching the
            // advanceAge path in grow.
            return growBerries && !isMaxAge(state);
        }
        return growOther && canBonemeal(level, pos, state);
    }

    private static boolean canBonemeal(class_1937 level, class_2338 pos, class_2680 state) {
        return state.method_26204() instanceof class_2256 bonemealable
                && bonemealable.method_9651(level, pos, state, false);
    }

    private void claimFlight() {
        if (flightClaimed) return;
        flightClaimed = true;
        TCWorldRebornCompat.reserve(mob);
        // Sets flight flags and stops the navigator, so the direct position steps in
        // flyTowardHoverSpot are not fought by pathing.
        mob.method_5875(true);
        mob.field_5960 = true;
        mob.method_5942().method_6340();
    }

    private void releaseFlight() {
        if (!flightClaimed) return;
        flightClaimed = false;
        mob.field_5960 = false;
        mob.method_5875(false);
        TCWorldRebornCompat.release(mob);
    }

    private void flyTowardHoverSpot() {
        class_243 to = hoverSpot().method_1020(mob.method_19538());
        double distance = to.method_1033();
        if (distance < 0.001) return;
        // The step length is min(flySpeed, distance): at a distance of 2 with speed 0.18, the
        // scale is 0.09 and the mob moves 0.18; at a distance of 0.1, the scale clamps to 1 and
        // the mob lands exactly on the spot.
        class_243 step = to.method_1021(Math.min(1.0, flySpeed / distance));
        mob.method_5814(mob.method_23317() + step.field_1352, mob.method_23318() + step.field_1351,
                mob.method_23321() + step.field_1350);
        // Velocity is zeroed after each manual move, so physics adds no drift.
        mob.method_18799(class_243.field_1353);
    }

    private void hoverInPlace() {
        class_243 spot = hoverSpot();
        // A small bob instead of dead stillness.
        double bob = Math.sin(phaseTicks * 0.25) * 0.03;
        mob.method_5814(spot.field_1352, spot.field_1351 + bob, spot.field_1350);
        mob.method_18799(class_243.field_1353);
    }

    private class_243 hoverSpot() {
        return new class_243(flower.method_10263() + 0.5, flower.method_10264() + hoverHeight,
                flower.method_10260() + 0.5);
    }

    private double distanceToHoverSpot() {
        return hover ? mob.method_19538().method_1022(hoverSpot()) : horizontalDistanceToFlower();
    }

    private double horizontalDistanceToFlower() {
        double dx = mob.method_23317() - (flower.method_10263() + 0.5);
        double dz = mob.method_23321() - (flower.method_10260() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Blocks in the cobblemon namespace that carry an age property. */
    private static Set<class_2248> berryBlocks() {
        // Built on first use by walking the whole block registry; later calls return the same set.
        if (berryBlocks == null) {
            Set<class_2248> found = Collections.newSetFromMap(new IdentityHashMap<>());
            for (class_2248 block : class_7923.field_41175) {
                class_2960 id = class_7923.field_41175.method_10221(block);
                if ("cobblemon".equals(id.method_12836()) && ageProperty(block.method_9564()) != null) {
                    found.add(block);
                }
            }
            berryBlocks = found;
        }
        return berryBlocks;
    }

    private static class_2758 ageProperty(class_2680 state) {
        for (class_2769<?> property : state.method_28501()) {
            // Returns the first integer property named "age", or null when the state has none.
            if (property instanceof class_2758 integer && "age".equals(property.method_11899())) {
                return integer;
            }
        }
        return null;
    }

    private static boolean isMaxAge(class_2680 state) {
        class_2758 age = ageProperty(state);
        // A state without an age property never counts as max age.
        return age != null && state.method_11654(age) >= Collections.max(age.method_11898());
    }

    private static Set<class_2248> resolveBlocks(List<String> ids) {
        if (ids.isEmpty()) return Set.of();
        Set<class_2248> blocks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String raw : ids) {
            class_2960 key = class_2960.method_12829(raw);
            // Raw ids that fail to parse or are not registered are silently skipped.
            if (key != null && class_7923.field_41175.method_10250(key)) {
                blocks.add(class_7923.field_41175.method_10223(key));
            }
        }
        return blocks;
    }
}
