package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.BlockEdits;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.BlockScan;
import com.torrador.util.Fx;
import com.torrador.util.OwnerLeash;
import com.torrador.util.Riding;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_7923;

/**
 * Walks to nearby edible blocks and eats them: grass and ferns standing on dirt, mature
 * Cobblemon blocks with an "age" stage such as berry bushes (reset to a configured age),
 * fully grown crops (optionally replanted), plus any fixed blocks and block-id patterns
 * the config adds. Restricted to wild Pokémon ({@code wildOnly}) or owned ones kept near
 * their owner.
 *
 * <p>The scan only runs once the attempt interval has elapsed and the chance roll passes.
 * The pattern list compiles to a concrete block set at construction (no per-tick string
 * matching). Empty scans back off the attempt interval up to 8x, so a pokemon on
 * food-free ground does not rescan every timer; a found target resets it.
 */
public final class GrazeGoal extends class_1352 {

    /** Ticks spent walking towards a target before giving up on it. */
    private static final int SEEK_TIMEOUT_TICKS = 200;
    /** Maximum horizontal distance from the grazer at which it starts eating. */
    private static final double ARRIVE_RANGE = 2.0D;
    /** Looser arrival distance used once the navigator has finished its path. */
    private static final double ARRIVE_RANGE_SETTLED = 2.8D;
    /** Re-path interval while walking, in ticks. */
    private static final int REPATH_INTERVAL_TICKS = 20;
    /**
     * Filled once, on the first call to berryBlocks(), and shared by every grazer. The block
     * registry must be complete by then, because later-registered blocks are never added.
     */
    private static Set<class_2248> berryBlocks;
    private enum Phase { SEEK, EAT }

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double ownerRange;
    private final int searchRadius;
    private final int searchRadiusY;
    private final double speed;
    private final int eatTicks;
    private final int cooldownTicks;
    private final int attemptIntervalTicks;
    private final double chance;
    private final boolean eatGrass;
    private final boolean eatBerries;
    private final boolean eatCrops;
    private final boolean replantCrops;
    private final Set<class_2248> replantBlocks;
    private final int berryResetAge;
    private final double healAmount;
    private final Set<class_2248> extraBlocks;
    private final Set<class_2248> extraPatternBlocks;

    private Phase phase = Phase.SEEK;
    private class_2338 food;
    private int phaseTicks;
    /**
     * Starts at 0, so the first call that passes the guards gets -1 and scans at once.
     */
    private int attemptTimer;
    private int cooldown;
    private int repathTimer;

    public GrazeGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;

        this.wildOnly = params.getBoolean("wildOnly", true);
        this.ownerRange = params.getDouble("ownerRange", 12.0D);
        // These floors keep odd config values usable: radius at least 2, vertical at least 1,
        // eating at least 5 ticks, and the interval at least 10.
        this.searchRadius = Math.max(2, params.getInt("searchRadius", 10));
        this.searchRadiusY = Math.max(1, params.getInt("searchRadiusY", 2));
        this.speed = params.getDouble("speed", 1.0D);
        this.eatTicks = Math.max(5, params.getInt("eatTicks", 40));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 600));
        this.attemptIntervalTicks = Math.max(10, params.getInt("attemptIntervalTicks", 100));
        // Not clamped. The roll in [0,1) must not exceed it, so 1.0 or more always passes.
        this.chance = params.getDouble("chance", 0.6D);

        this.eatGrass = params.getBoolean("eatGrass", true);
        this.eatBerries = params.getBoolean("eatBerries", true);
        this.eatCrops = params.getBoolean("eatCrops", true);
        this.replantCrops = params.getBoolean("replantCrops", true);
        List<String> replant = params.getStringList("replantBlocks");
        // An empty list falls back to wheat. Ids that are malformed or unknown are dropped without
        // notice.
        this.replantBlocks = resolveBlocks(replant.isEmpty() ? List.of("minecraft:wheat") : replant);
        this.berryResetAge = Math.max(0, params.getInt("berryResetAge", 3));
        this.healAmount = params.getDouble("healAmount", 1.0D);

        // Ids resolve to a set once here; patterns compile to concrete blocks here too,
        // so scan-time matching is a single identity lookup per block.
        this.extraBlocks = resolveBlocks(params.getStringList("extraBlocks"));
        this.extraPatternBlocks = patternBlocks(params.getStringList("extraBlockPatterns"));

        // Claims these two controls so other goals that need them cannot run alongside grazing.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Counts down only when this method is polled, and before any other guard.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (wildOnly && view.owned()) {
            return false;
        }
        // Owned grazers only feed while they stay near their owner.
        if (view.owned() && !OwnerLeash.near(mob, ownerRange)) {
            return false;
        }
        if (Riding.isBusy(mob) || mob.method_5799()) {
            return false;
        }
        if (mob.method_5968() != null) {
            return false;
        }
        if (mob.method_6065() != null && mob.method_6065().method_5805()) {
            return false;
        }

        // Cheap countdown first; the chance roll and the scan only run once the
        // interval elapses.
        if (--attemptTimer > 0) {
            return false;
        }
        // Reset before the chance roll, so a failed roll also waits a full interval.
        attemptTimer = currentInterval();
        if (mob.method_6051().method_43058() > chance) {
            return false;
        }
        if (!BlockScan.reserveScan()) {
            // Server scan budget for this tick is spent, so retry shortly instead of
            // waiting out the interval.
            attemptTimer = RETRY_WHEN_BUSY_TICKS;
            return false;
        }
        food = BlockScan.findNearest(mob.method_37908(), mob.method_24515(), searchRadius, searchRadiusY,
                this::isEdible);
        if (food == null) {
            // Nothing edible around: widen the interval so food-free pokemon rescan less.
            emptyScans = Math.min(emptyScans + 1, MAX_BACKOFF_STEPS);
            return false;
        }
        emptyScans = 0;
        return true;
    }

    private static final int RETRY_WHEN_BUSY_TICKS = 7;
    private static final int MAX_BACKOFF_STEPS = 3;
    private int emptyScans;

    /** Base interval backed off while scans keep finding nothing; resets on a hit. */
    private int currentInterval() {
        // MAX_BACKOFF_STEPS of 3 caps the shift at 8x. For example, 100 << 3 = 800 ticks.
        return attemptIntervalTicks << emptyScans;
    }

    @Override
    public boolean method_6266() {
        // Setting finished is the only way the goal ends itself; the owner-distance check can also
        // end it.
        return !finished && OwnerLeash.stillNear(mob, ownerRange);
    }

    @Override
    public boolean method_38846() {
        // phaseTicks counts calls to tick, so SEEK_TIMEOUT_TICKS, eatTicks and the every-8 effects
        // assume one call per game tick.
        return true;
    }

    private boolean finished;

    @Override
    public void method_6269() {
        phaseTicks = 0;
        finished = false;
        repathTimer = 0;
        // Eat at once when the food is already in reach; path only when it is not.
        if (horizontalDistanceToFood() <= ARRIVE_RANGE) {
            beginEating();
        } else {
            phase = Phase.SEEK;
            repathTimer = REPATH_INTERVAL_TICKS;
            // Paths to the block's horizontal centre at its own height.
            mob.method_5942().method_6337(food.method_10263() + 0.5D, food.method_10264(), food.method_10260() + 0.5D, speed);
        }
    }

    @Override
    public void method_6268() {
        // Incremented before the phase runs, so after beginEating resets it, the first EAT tick
        // sees 1.
        phaseTicks++;
        switch (phase) {
            case SEEK -> tickSeek();
            case EAT -> tickEat();
            default -> { }
        }
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
        mob.method_36457(0.0F);
        // The cooldown applies after every run, including a timed-out seek or a vanished target.
        cooldown = cooldownTicks;
        phase = Phase.SEEK;
        phaseTicks = 0;
        repathTimer = 0;
        finished = false;
        food = null;
    }

    private void tickSeek() {
        if (!isEdible(mob.method_37908(), food)) {
            finished = true;
            return;
        }
        // Close enough by horizontal distance: start eating rather than waiting for the
        // navigator to report the path as done.
        if (horizontalDistanceToFood() <= ARRIVE_RANGE) {
            beginEating();
            return;
        }
        // Give up after a short stretch rather than chasing a block indefinitely.
        if (phaseTicks > SEEK_TIMEOUT_TICKS) {
            finished = true;
            return;
        }
        // Only set a new path every REPATH_INTERVAL_TICKS.
        if (repathTimer > 0) {
            repathTimer--;
            return;
        }
        // Do not set a new path over an unfinished one (avoids path-thrash).
        if (!mob.method_5942().method_6357()) {
            return;
        }
        // The path has finished: if the food is inside the looser settled radius,
        // stop here and eat.
        if (horizontalDistanceToFood() <= ARRIVE_RANGE_SETTLED) {
            beginEating();
            return;
        }
        repathTimer = REPATH_INTERVAL_TICKS;
        mob.method_5942().method_6337(food.method_10263() + 0.5D, food.method_10264(), food.method_10260() + 0.5D, speed);
    }

    private void tickEat() {
        // Hold on the food: stop the navigator, look at it and tilt the head down.
        mob.method_5942().method_6340();
        mob.method_5988().method_20248(food.method_10263() + 0.5D, food.method_10264() + 0.5D, food.method_10260() + 0.5D);
        // Look target and pitch are set again every tick because other code may reset them between
        // ticks.
        mob.method_36457(45.0F);
        if (!isEdible(mob.method_37908(), food)) {
            finished = true;
            return;
        }
        // Nibble effects while the grazer holds still on the food. The world re-check
        // above stops the feed if something else removes the block mid-feed.
        if (phaseTicks % 8 == 0 && mob.method_37908() instanceof class_3218 server) {
            Fx.dustBurst(server, food.method_10263() + 0.5D, food.method_10264() + 0.4D, food.method_10260() + 0.5D,
                    mob.method_37908().method_8320(food), 4);
            mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_20614, class_3419.field_15254, 0.5F, 1.1F);
        }
        if (phaseTicks >= eatTicks) {
            consume();
        }
    }

    private void beginEating() {
        phase = Phase.EAT;
        phaseTicks = 0;
        mob.method_5942().method_6340();
        BehaviorIcons.show(mob);
    }

    private void consume() {
        class_1937 level = mob.method_37908();
        class_2680 state = level.method_8320(food);
        // A refused break ends the feed with no block change and no healing, but stop() still
        // applies the cooldown.
        if (level instanceof class_3218 sl && !BlockEdits.allowBreak(sl, mob, food)) {
            finished = true;
            return;
        }
        // A mature crop is replanted at age 0 only if replanting is on and its block is listed.
        // Otherwise it is destroyed without drops.
        if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
            if (replantCrops && replantBlocks.contains(crop)) {
                level.method_8652(food, crop.method_9828(0), 3);
            } else {
                level.method_22352(food, false);
            }
        } else {
            // This branch covers any non-crop block at its max "age", not only berry bushes.
            // Everything else, including grass, is destroyed without drops.
            class_2758 age = ageProperty(state);
            if (age != null && isMaxAge(state, age)) {
                // Reset the bush to the configured age, capped at the property's own max.
                int resetAge = Math.min(berryResetAge, Collections.max(age.method_11898()));
                level.method_8652(food, state.method_11657(age, resetAge), 3);
            } else {
                level.method_22352(food, false);
            }
        }
        level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_20614, class_3419.field_15254, 0.8F, 0.9F);
        // Heals only a damaged grazer, and only for a positive amount.
        if (healAmount > 0.0D && mob.method_6032() < mob.method_6063()) {
            mob.method_6025((float) healAmount);
        }
        finished = true;
    }

    /** True if {@code pos} still holds a block this grazer can eat. */
    private boolean isEdible(class_1937 level, class_2338 pos) {
        // Refuse a missing target; the loaded check keeps a stale target over an
        // unloaded patch from loading chunks.
        if (pos == null || !level.method_22340(pos)) {
            return false;
        }
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) {
            return false;
        }
        class_2248 block = state.method_26204();
        // Grass and ferns only count when they stand on a dirt-type floor.
        if (eatGrass && (state.method_27852(class_2246.field_10479) || state.method_27852(class_2246.field_10214)
                || state.method_27852(class_2246.field_10112) || state.method_27852(class_2246.field_10313))) {
            return level.method_8320(pos.method_10074()).method_26164(class_3481.field_29822);
        }
        // An immature crop returns false here even if it is listed in extraBlocks. With eatCrops
        // off, crops fall through to the later checks.
        if (eatCrops && block instanceof class_2302 crop) {
            return crop.method_9825(state);
        }
        // Likewise, an unripe berry block returns false without consulting the extra lists.
        if (eatBerries && berryBlocks().contains(block)) {
            return isMatureAge(state);
        }
        if (!extraBlocks.isEmpty() && extraBlocks.contains(block)) {
            return true;
        }
        return !extraPatternBlocks.isEmpty() && extraPatternBlocks.contains(block);
    }

    private static Set<class_2248> berryBlocks() {
        if (berryBlocks == null) {
            Set<class_2248> found = Collections.newSetFromMap(new IdentityHashMap<>());
            for (class_2248 block : class_7923.field_41175) {
                class_2960 id = class_7923.field_41175.method_10221(block);
                // Only blocks in the "cobblemon" namespace count. Checking the default state is
                // enough, since a property exists on every state of its block.
                if (!"cobblemon".equals(id.method_12836())) {
                    continue;
                }
                if (ageProperty(block.method_9564()) != null) {
                    found.add(block);
                }
            }
            berryBlocks = found;
        }
        return berryBlocks;
    }

    /** True if this block reports an int "age" stage that has reached its max (a mature berry / bramble). */
    private static boolean isMatureAge(class_2680 state) {
        class_2758 age = ageProperty(state);
        return age != null && isMaxAge(state, age);
    }

    /** The state's int "age" property if it has one (a berry / bramble stage), else null. */
    private static class_2758 ageProperty(class_2680 state) {
        for (class_2769<?> property : state.method_28501()) {
            // The first int property named exactly "age" wins. Any other properties are ignored.
            if (property instanceof class_2758 integer && "age".equals(property.method_11899())) {
                return integer;
            }
        }
        return null;
    }

    /** True if {@code state} is at its max {@code age} stage. */
    private static boolean isMaxAge(class_2680 state, class_2758 age) {
        // Compares against the largest allowed value, not a fixed number, so any age range works.
        return state.method_11654(age) >= Collections.max(age.method_11898());
    }

    /**
     * Resolved block sets for case-insensitive substring patterns, keyed by pattern list,
     * so {@link #isEdible} stays a plain set lookup.
     */
    private static final Map<List<String>, Set<class_2248>> PATTERN_CACHE = new HashMap<>();

    private static Set<class_2248> patternBlocks(List<String> patterns) {
        if (patterns.isEmpty()) {
            return Set.of();
        }
        // Copying keeps later changes to the caller's list from altering a cached key. A null
        // entry makes List.copyOf throw.
        List<String> key = List.copyOf(patterns);
        // Resolved once per pattern list, then a plain set lookup.
        return PATTERN_CACHE.computeIfAbsent(key, GrazeGoal::scanPatternBlocks);
    }

    private static Set<class_2248> scanPatternBlocks(List<String> patterns) {
        // Matching is a substring test on the full "namespace:path" id. A pattern such as "berry"
        // hits every id containing it, in any namespace.
        List<String> lower = patterns.stream().map(p -> p.toLowerCase(Locale.ROOT)).toList();
        Set<class_2248> found = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_2248 block : class_7923.field_41175) {
            String id = class_7923.field_41175.method_10221(block).toString();
            for (String pattern : lower) {
                if (id.contains(pattern)) {
                    found.add(block);
                    // One matching pattern is enough; the rest are skipped.
                    break;
                }
            }
        }
        return found;
    }

    private static Set<class_2248> resolveBlocks(List<String> ids) {
        if (ids.isEmpty()) {
            return Set.of();
        }
        Set<class_2248> blocks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String id : ids) {
            class_2960 key = class_2960.method_12829(id);
            if (key != null && class_7923.field_41175.method_10250(key)) {
                blocks.add(class_7923.field_41175.method_10223(key));
            }
        }
        return blocks;
    }

    /** Horizontal (XZ) distance from the mob to the food block centre. */
    private double horizontalDistanceToFood() {
        // Vertical offset is ignored. A grazer at x 10.0, z 5.0 with food at x 12, z 5 is 2.5
        // away, so it keeps walking.
        double dx = mob.method_23317() - (food.method_10263() + 0.5D);
        double dz = mob.method_23321() - (food.method_10260() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }
}
