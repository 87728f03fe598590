/*
 * Runs a hide-and-flee cycle as a mob goal. In SEEKING the mob walks to a spot with solid ground
 * and free space, places logs and leaves (or a rock column) on its own block and enters HIDDEN,
 * pinned to an anchor. A stare, a nearby player, damage or a broken placed block leads to
 * REVEALING, which drips particles for revealTicks, removes the blocks and moves to FLEEING until
 * the mob is far from players or times out. Placed positions are listed and registered with
 * BlockWatch, and stopping the goal clears both through cleanup. With a positive cooldown, a
 * finished cycle sets cycleDone, ending the goal.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.BlockEdits;
import com.torrador.core.BlockWatch;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.BlockScan;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_5532;
import net.minecraft.class_7923;

/**
 * The mob builds a small tree (or a rock) around itself and stays frozen inside
 * it until a player stares at it, comes close, attacks it or breaks one of its
 * blocks; then it removes the blocks and flees.
 */
public final class MimicTreeGoal extends class_1352 implements CleanupAware {

    /**
     * The tick dispatch runs one handler per state; each handler resets stateTicks to 0 when it
     * changes state, so stateTicks counts ticks spent in the current state.
     */
    private enum State { SEEKING, HIDDEN, REVEALING, FLEEING }

    /**
     * Ticks between particle bursts while revealing; with the default revealTicks of 40 that gives
     * ten bursts.
     */
    private static final int DROPLET_INTERVAL = 4;
    /**
     * Upper bound in ticks for a flee, and also for a search when a cooldown is set.
     */
    private static final int FLEE_TIMEOUT = 200;

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double stareRange;
    private final double stareDot;
    private final int revealTicks;
    private final double fleeSpeed;
    private final int fleeDistance;
    private final int searchRadius;
    private final class_2248 logBlock;
    private final class_2248 leafBlock;
    private final Set<String> compactSpecies;
    private final boolean rock;
    private final String rockSetting;
    private final double revealRange;
    private class_2248 rockBlock = class_2246.field_10340;
    private final int cooldownTicks;
    private final double startChance;
    /**
     * Set when a cycle ends under a cooldown; it makes the continue check fail so stop runs and
     * starts the cooldown.
     */
    private boolean cycleDone;
    /**
     * Game time from which the start check may roll startChance again; only read when
     * cooldownTicks is positive.
     */
    private long readyAt;

    /** every block placed for the current disguise */
    private final List<class_2338> placed = new ArrayList<>(6);

    /**
     * Set from the BlockWatch callback registered for each placed block and read by the hidden
     * state as a reveal trigger; cleared on reveal and in breakTree.
     */
    private boolean betrayed;
    private State state = State.SEEKING;
    private int stateTicks;
    /**
     * Centre of the base block the mob hid on; freeze teleports the mob back here every tick while
     * hidden or revealing.
     */
    private class_243 anchor = class_243.field_1353;
    private float anchorYRot;
    private class_243 fleeTarget;

    /**
     * Reads tuning values with defaults and clamps some: revealTicks at least 1, fleeDistance at
     * least 8, searchRadius at least 2, cooldownTicks at least 0; bad block ids fall back to the
     * given default blocks.
     */
    public MimicTreeGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.stareRange = params.getDouble("stareRange", 4.5);
        this.stareDot = params.getDouble("stareDot", 0.94);
        this.revealTicks = Math.max(1, params.getInt("revealTicks", 40));
        this.fleeSpeed = params.getDouble("fleeSpeed", 1.6);
        this.fleeDistance = Math.max(8, params.getInt("fleeDistance", 24));
        this.searchRadius = Math.max(2, params.getInt("searchRadius", 8));
        this.logBlock = resolveBlock(params.getString("logBlock", "minecraft:oak_log"), class_2246.field_10431);
        this.leafBlock = resolveBlock(params.getString("leafBlock", "minecraft:oak_leaves"), class_2246.field_10503);
        this.rock = "rock".equalsIgnoreCase(params.getString("shape", "tree"));
        Set<String> compact = new HashSet<>();
        // An empty compactSpecies list is replaced by one default entry, and entries are
        // normalised the same way compact() normalises species ids.
        for (String id : params.getStringList("compactSpecies").isEmpty()
                ? List.<String>of("bonsly") : params.getStringList("compactSpecies")) {
            compact.add(CobblemonBridge.normalise(id));
        }
        this.compactSpecies = Set.copyOf(compact);
        this.rockSetting = params.getString("rockBlock", "auto");
        // Proximity reveal is on by default only for the rock shape (2.5 blocks); for trees it is
        // 0, which tickHidden treats as off.
        this.revealRange = Math.max(0.0D, params.getDouble("revealRange",
                rock ? 2.5D : 0.0D));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 0));
        this.startChance = params.getDouble("startChance", 0.05);
        // Claims three control flags so other goals needing any of them cannot run alongside this
        // one.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407,
                class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (!isAvailable()) {
            return false;
        }
        // Without a cooldown the goal starts whenever available and cycleDone is never set, so it
        // keeps cycling until it becomes unavailable.
        if (cooldownTicks <= 0) {
            return true;
        }
        // With a cooldown, each start check after readyAt passes with probability startChance, 5
        // percent by default.
        return mob.method_37908().method_8510() >= readyAt
                && mob.method_6051().method_43058() < startChance;
    }

    /**
     * Keeps running while available and until a cooldown-bound cycle has ended.
     */
    @Override
    public boolean method_6266() { return isAvailable() && !cycleDone; }

    private boolean isAvailable() {
        if (wildOnly && view.owned()) {
            return false;
        }
        if (Riding.isBusy(mob)) {
            return false;
        }
        // Owned mobs also stop while they have a target or a living attacker; wild mobs ignore
        // combat here, and the hidden state reacts to damage itself.
        return !view.owned() || !isInCombat();
    }

    private boolean isInCombat() {
        return mob.method_5968() != null || (mob.method_6065() != null && mob.method_6065().method_5805());
    }

    /**
     * Returning true asks for a tick every game tick, so freeze re-pins the mob without gaps.
     */
    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        this.state = State.SEEKING;
        this.stateTicks = 0;
    }

    @Override
    public void method_6268() {
        this.stateTicks++;
        switch (state) {
            case SEEKING -> tickSeeking();
            case HIDDEN -> tickHidden();
            case REVEALING -> tickRevealing();
            case FLEEING -> tickFleeing();
        }
    }

    /**
     * A completed cycle sets readyAt to now plus the cooldown; then blocks are removed, the mob is
     * released and the state machine resets, so an interrupted goal leaves no blocks behind.
     */
    @Override
    public void method_6270() {
        if (cycleDone) {
            this.readyAt = mob.method_37908().method_8510() + cooldownTicks;
        }
        this.cycleDone = false;
        cleanup();
        this.state = State.SEEKING;
        this.stateTicks = 0;
    }

    @Override
    public void cleanup() {
        breakTree();
        release();
    }

    private void tickSeeking() {
        // with a cooldown, a search that takes too long ends the cycle
        if (cooldownTicks > 0 && stateTicks > FLEE_TIMEOUT) {
            cycleDone = true;
            return;
        }
        // Building only starts while the mob is on the ground, so the anchor sits on the block it
        // stands on.
        if (!mob.method_24828()) {
            return;
        }
        // First tries the block the mob occupies; a build that places nothing leaves the state at
        // SEEKING and the search below continues.
        if (canBuildAt(mob.method_24515())) {
            if (rock) {
                buildRock(mob.method_24515());
            } else {
                buildTree(mob.method_24515());
            }
            if (state != State.SEEKING) {
                return;
            }
        }
        // Once navigation is idle, a new build spot is searched only every 20 ticks, and the mob
        // walks there at fleeSpeed.
        if (mob.method_5942().method_6357() && stateTicks % 20 == 0) {
            class_2338 spot = findBuildSpot();
            if (spot != null) {
                mob.method_5942().method_6337(spot.method_10263() + 0.5, spot.method_10264(),
                        spot.method_10260() + 0.5, fleeSpeed);
            }
        }
    }

    private void tickHidden() {
        freeze();
        // A stare needs a player within stareRange whose look direction passes Players.isLookingAt
        // with stareDot.
        class_1657 watcher = Players.nearest(mob, stareRange);
        boolean stared = watcher != null && isStaringAt(watcher);
        // a player coming close enough also gives it away, stare or not
        if (!stared && revealRange > 0.0D) {
            stared = Players.nearest(mob, revealRange) != null;
        }
        // Any recorded attacker or a running hurt timer counts as an attack.
        boolean attacked = mob.method_6065() != null || mob.field_6235 > 0;
        if (stared || attacked || betrayed) {
            betrayed = false;
            state = State.REVEALING;
            stateTicks = 0;
            BehaviorIcons.show(mob);
            // Sound and pitch differ by shape: a lower pitch for the rock, a higher one for the
            // tree.
            mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    rock ? class_3417.field_15026 : class_3417.field_15095,
                    class_3419.field_15254, 0.6F, rock ? 0.8F : 1.4F);
        }
    }

    private void tickRevealing() {
        freeze();
        // Particles spawn only on a server level, just above the head with at most 0.15 blocks of
        // random horizontal jitter.
        if (stateTicks % DROPLET_INTERVAL == 0 && mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_18306,
                    mob.method_23317() + (mob.method_6051().method_43058() - 0.5) * 0.3,
                    mob.method_23318() + mob.method_17682() + 0.35,
                    mob.method_23321() + (mob.method_6051().method_43058() - 0.5) * 0.3, 1, 0.02, 0.0, 0.02, 0.0);
        }
        // Blocks are removed and the mob released before picking a target so it can path out; a
        // null target leaves it standing until the flee state picks again on idle navigation.
        if (stateTicks >= revealTicks) {
            breakTree();
            release();
            this.fleeTarget = pickFleeTarget();
            state = State.FLEEING;
            stateTicks = 0;
            if (fleeTarget != null) {
                mob.method_5942().method_6337(fleeTarget.field_1352, fleeTarget.field_1351, fleeTarget.field_1350,
                        fleeSpeed);
            }
        }
    }

    private void tickFleeing() {
        // With the default fleeDistance of 24, the flee counts as far enough once the nearest
        // player is more than 18 blocks away.
        boolean farEnough = Players.distanceToNearest(mob, fleeDistance) > fleeDistance * 0.75;
        // Squared distance under 4 means within 2 blocks of the target.
        boolean arrived = fleeTarget != null && mob.method_5707(fleeTarget) < 4.0;
        // The flee ends after 200 ticks regardless, or once arrived and far enough; only with a
        // cooldown does that end the whole cycle, otherwise the mob goes straight back to seeking.
        if (stateTicks >= FLEE_TIMEOUT || (arrived && farEnough)) {
            if (cooldownTicks > 0) {
                cycleDone = true;
            }
            state = State.SEEKING;
            stateTicks = 0;
            mob.method_5942().method_6340();
            return;
        }
        // Idle navigation means the last path finished or failed, so a fresh target away from the
        // nearest player is picked.
        if (mob.method_5942().method_6357()) {
            this.fleeTarget = pickFleeTarget();
            if (fleeTarget != null) {
                mob.method_5942().method_6337(fleeTarget.field_1352, fleeTarget.field_1351, fleeTarget.field_1350,
                        fleeSpeed);
            }
        }
    }

    /**
     * Stops pathing, drops targets, zeroes velocity and snaps position and all three yaw values
     * back to the anchor, undoing any push or turn since the last tick.
     */
    private void freeze() {
        mob.method_5942().method_6340();
        Targets.clear(mob);
        mob.method_18799(class_243.field_1353);
        mob.method_5814(anchor.field_1352, anchor.field_1351, anchor.field_1350);
        mob.method_36456(anchorYRot);
        mob.method_5847(anchorYRot);
        mob.method_5636(anchorYRot);
    }

    /**
     * Undoes the two movement flags set in enterStare and lifts the suffocation guard.
     */
    private void release() {
        mob.field_5960 = false;
        mob.method_5875(false);
        SuffocationGuard.release(mob);
    }

    /**
     * Compact mobs get a two-block tree: true if any species id is in compactSpecies, or if the
     * mob is under one block tall.
     */
    private boolean compact() {
        for (String id : CobblemonBridge.speciesIds(mob)) {
            if (compactSpecies.contains(CobblemonBridge.normalise(id))) {
                return true;
            }
        }
        return mob.method_17682() < 1.0F;
    }

    // ----- blocks -----

    private void buildTree(class_2338 base) {
        class_1937 level = mob.method_37908();
        // A random horizontal direction that offsets the top log and top leaf of a full tree.
        class_2350 lean = class_2350.class_2353.field_11062.method_10183(mob.method_6051());
        class_2680 log = logBlock.method_9564();
        class_2680 leaf = leafBlock.method_9564();
        // Only leaf blocks that have this boolean property get it set to true.
        if (leaf.method_28498(class_2397.field_11200)) {
            leaf = leaf.method_11657(class_2397.field_11200, Boolean.TRUE);
        }
        // Compact: a log at the mob's block and a leaf above. Full: three stacked logs, a log one
        // step along the lean at height 3, a leaf over the trunk at height 3 and a leaf along the
        // lean at height 4. Occupied positions are skipped by place, so a tree can be partial.
        if (compact()) {
            place(level, base, log);
            place(level, base.method_10084(), leaf);
        } else {
            place(level, base, log);
            place(level, base.method_10084(), log);
            place(level, base.method_10086(2), log);
            place(level, base.method_10086(3).method_10093(lean), log);
            place(level, base.method_10086(3), leaf);
            place(level, base.method_10086(4).method_10093(lean), leaf);
        }
        // If nothing could be placed, the mob stays in SEEKING and no sound plays.
        if (placed.isEmpty()) {
            return;
        }
        enterStare(base);
        level.method_43128(null, base.method_10263() + 0.5, base.method_10264() + 0.5, base.method_10260() + 0.5,
                class_3417.field_14718, class_3419.field_15254, 0.8F, 0.9F);
    }

    /** stacks rock blocks from the mob's feet up to its height */
    private void buildRock(class_2338 base) {
        class_1937 level = mob.method_37908();
        rockBlock = chooseRock(level, base.method_10074());
        class_2680 rock = rockBlock.method_9564();
        // Column height is the mob's height minus 0.05 rounded up, so 1.0 gives one block, 1.3
        // gives two, and a very small mob still gets one.
        int height = Math.max(1, (int) Math.ceil(mob.method_17682() - 0.05));
        for (int i = 0; i < height; i++) {
            place(level, base.method_10086(i), rock);
        }
        if (placed.isEmpty()) {
            return;
        }
        enterStare(base);
        level.method_43128(null, base.method_10263() + 0.5, base.method_10264() + 0.5, base.method_10260() + 0.5,
                class_3417.field_14574, class_3419.field_15254, 0.8F, 0.8F);
    }

    /** auto mode copies natural ground below the mob, otherwise stone; any other
     *  setting is a block id */
    private class_2248 chooseRock(class_1937 level, class_2338 ground) {
        if (!"auto".equalsIgnoreCase(rockSetting)) {
            return resolveBlock(rockSetting, class_2246.field_10340);
        }
        class_2680 below = level.method_8320(ground);
        class_2248 block = below.method_26204();
        // Ground counts as natural if it is in either of two block tags or is one of six listed
        // blocks.
        boolean natural = below.method_26164(class_3481.field_25806) || below.method_26164(class_3481.field_25807)
                || block == class_2246.field_9979 || block == class_2246.field_10344
                || block == class_2246.field_10445 || block == class_2246.field_9989
                || block == class_2246.field_10471 || block == class_2246.field_27114;
        // Ground with a block entity is never copied; it falls back to stone.
        return natural && level.method_8321(ground) == null ? block : class_2246.field_10340;
    }

    private void place(class_1937 level, class_2338 pos, class_2680 state) {
        if (!level.method_22340(pos)) {
            return;
        }
        class_2680 current = level.method_8320(pos);
        // Only air or replaceable positions are filled, so existing blocks are never overwritten
        // or recorded.
        if (!current.method_26215() && !current.method_45474()) {
            return;
        }
        // On a server level BlockEdits can veto each position; a vetoed spot is skipped.
        if (level instanceof class_3218 server && !BlockEdits.allow(server, mob, pos, state)) {
            return;
        }
        level.method_8652(pos, state, 3);
        // An immutable copy is stored so breakTree revisits exactly this position.
        placed.add(pos.method_10062());
        // Registers this goal as owner so breakTree can unwatch everything at once; the callback
        // flags betrayed.
        BlockWatch.watch(level, pos, this, player -> betrayed = true);
    }

    /** locks the mob in place inside the placed blocks and switches to HIDDEN */
    private void enterStare(class_2338 base) {
        // The anchor is the base block's centre at floor height; yaw is captured now and held by
        // freeze.
        anchor = new class_243(base.method_10263() + 0.5, base.method_10264(), base.method_10260() + 0.5);
        anchorYRot = mob.method_36454();
        mob.method_5875(true);
        mob.field_5960 = true;
        // it now sits inside solid blocks
        SuffocationGuard.protect(mob);
        freeze();
        state = State.HIDDEN;
        stateTicks = 0;
    }

    /**
     * Unwatches all blocks and clears betrayed even when nothing was placed.
     */
    private void breakTree() {
        BlockWatch.unwatchAll(this);
        betrayed = false;
        if (placed.isEmpty()) {
            return;
        }
        class_1937 level = mob.method_37908();
        for (class_2338 pos : placed) {
            if (!level.method_22340(pos)) {
                continue;
            }
            class_2680 state = level.method_8320(pos);
            // Only positions still holding the log, leaf or (rock shape) rock block are removed,
            // without drops; anything replaced since is left alone.
            if (state.method_27852(logBlock) || state.method_27852(leafBlock)
                    || (rock && state.method_27852(rockBlock))) {
                level.method_22352(pos, false);
            }
        }
        placed.clear();
    }

    private boolean canBuildAt(class_2338 base) {
        class_1937 level = mob.method_37908();
        if (!level.method_22340(base)) {
            return false;
        }
        // The block below must have a solid full top face.
        if (!level.method_8320(base.method_10074()).method_26206(level, base.method_10074(), class_2350.field_11036)) {
            return false;
        }
        // free space needed: the mob's height for a rock, three blocks for a tree
        int needed = rock ? Math.max(1, (int) Math.ceil(mob.method_17682() - 0.05)) : 3;
        for (int i = 0; i < needed; i++) {
            class_2680 state = level.method_8320(base.method_10086(i));
            if (!state.method_26215() && !state.method_45474()) {
                return false;
            }
        }
        return true;
    }

    private class_2338 findBuildSpot() {
        // Looks around the mob within searchRadius for a buildable spot other than the current
        // one, which tickSeeking has just checked.
        return BlockScan.findNearest(mob.method_37908(), mob.method_24515(), searchRadius, 3,
                (level, pos) -> canBuildAt(pos) && !pos.equals(mob.method_24515()));
    }

    /** Look direction only: the mob sits inside its own blocks, so no sight line reaches it. */
    private boolean isStaringAt(class_1657 player) {
        return Players.isLookingAt(mob, player, stareDot);
    }

    private class_243 pickFleeTarget() {
        // Flees from the nearest player within twice fleeDistance; with none it flees from a point
        // one block off on x and z, heading the opposite diagonal.
        class_1657 threat = Players.nearest(mob, fleeDistance * 2.0);
        class_243 away = threat != null ? threat.method_19538()
                : mob.method_19538().method_1031(1.0, 0.0, 1.0);
        // A null result is possible, and callers then skip the move order.
        return class_5532.method_31511(mob, fleeDistance, 8, away);
    }

    private static class_2248 resolveBlock(String id, class_2248 fallback) {
        class_2960 key = class_2960.method_12829(id);
        if (key == null) {
            return fallback;
        }
        class_2248 block = class_7923.field_41175.method_17966(key).orElse(null);
        // Unparseable ids, unknown ids and air all give the fallback.
        return block == null || block == class_2246.field_10124 ? fallback : block;
    }
}
