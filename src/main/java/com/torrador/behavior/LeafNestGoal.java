/*
 * Lets a mob pick a leaf block above an open column, walk to the ground under it and fill a
 * lattice of cells with temporary leaf blocks, then stay for a while re-placing missing cells. The
 * start check either joins a nest already in the shared static list within shareRadius or scans
 * for a new anchor. The per-tick handler then moves through GO, WEAVE and TEND. Every instance
 * reads and writes the same Nest objects, including the shared built counter. A nest is registered
 * only when weaving starts, and is dropped once it expires or its anchor loses the leaf tag.
 */
package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.core.PokemonView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_5321;

// ---------------------------------------------------------------------------
// LEAF NEST (leaf_nest)
// Finds a leaf block with an open column beneath it, walks to the ground under
// it and weaves a temporary lattice of matching leaves one block at a time,
// then tends the finished nest for a while. Nests are shared with nearby mobs
// until they expire.
// ---------------------------------------------------------------------------
public final class LeafNestGoal extends class_1352 {

    /**
     * One nest shared by every goal that joins it; built indexes the next unplaced entry of cells
     * and only ever grows.
     */
    private static final class Nest {
        final class_5321<class_1937> dimension;
        final class_2338 anchor;     // which canopy block it's hooked onto
        final class_2338 stand;      // where the creature stands to work on it (ground)
        final List<class_2338> cells;
        final class_2680 leaf;
        long expiresAt;
        int built;

        Nest(class_5321<class_1937> dimension, class_2338 anchor, class_2338 stand, List<class_2338> cells, class_2680 leaf, long expiresAt) {
            this.dimension = dimension;
            this.anchor = anchor;
            this.stand = stand;
            this.cells = cells;
            this.leaf = leaf;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Static and shared by every instance of this goal; entries leave only through prune or clear.
     */
    private static final List<Nest> NESTS = new ArrayList<>();
    private static final int GO_GIVE_UP_TICKS = 400;
    private static final double ARRIVE_RANGE = 2.5;

    private enum State { GO, WEAVE, TEND }

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final boolean icon;
    private final int searchRadius;
    private final int shareRadius;
    private final int height;
    private final int nestTicks;
    private final int weaveIntervalTicks;
    private final int visitTicks;
    private final int cooldownTicks;
    private final int attemptIntervalTicks;
    private final double chance;
    private final double speed;
    private final List<String> animation;

    /**
     * stateAt is the game time at which the current state began; weave pacing and the tend
     * duration are both measured from it.
     */
    private State state = State.GO;
    private Nest nest;
    /**
     * True when this instance created the nest, false when it joined one from NESTS.
     */
    private boolean builder;
    private long stateAt;
    /**
     * nextAttempt throttles how often the start check runs; readyAt is the cooldown that begins
     * when the goal stops.
     */
    private long nextAttempt;
    private long readyAt;
    private long lastPlan;
    private boolean finished;

    public LeafNestGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.icon = params.getBoolean("icon", false);
        // Clamped ranges: searchRadius 4–16, shareRadius at least 8, height 1–5, nestTicks at
        // least 600, visitTicks at least 40.
        this.searchRadius = Math.max(4, Math.min(16, params.getInt("searchRadius", 16)));
        this.shareRadius = Math.max(8, params.getInt("shareRadius", 32));
        this.height = Math.max(1, Math.min(5, params.getInt("height", 3)));
        this.nestTicks = Math.max(600, params.getInt("nestTicks", 24000));
        this.weaveIntervalTicks = Math.max(1, params.getInt("weaveIntervalTicks", 4));
        this.visitTicks = Math.max(40, params.getInt("visitTicks", 200));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 2400));
        this.attemptIntervalTicks = Math.max(20, params.getInt("attemptIntervalTicks", 200));
        this.chance = params.getDouble("chance", 0.3);
        this.speed = params.getDouble("speed", 0.9);
        this.animation = com.torrador.util.Anim.namesFor("leaf_nest", params);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (!(mob.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (now < readyAt || now < nextAttempt) return false;
        // The mob-specific method_5628() % 20 offset keeps many mobs from all trying on the same
        // tick; the throttle is advanced before the other gates, so even a rejected attempt waits
        // a full interval.
        nextAttempt = now + attemptIntervalTicks + (mob.method_5628() % 20);

        if (wildOnly && view.owned()) return false;
        if (com.torrador.util.Riding.isBusy(mob)) return false;
        if (mob.method_5765() || !mob.method_24828()) return false;
        if (mob.method_5968() != null || com.torrador.util.CsData.engaged(mob) || mob.method_5799()) return false;
        // Only a chance fraction of the attempts that get past the gates go on; with the default
        // 0.3, about three in ten.
        if (mob.method_6051().method_43058() >= chance) return false;

        // Expired or broken nests are removed first so a mob never joins one of them.
        prune(world);
        Nest shared = nearestNest(world);
        if (shared != null) {
            this.nest = shared;
            this.builder = false; // joining an existing nest
            return true;
        }

        // When the scan budget is taken, the next try is 10 ticks away instead of a full attempt
        // interval.
        if (!com.torrador.util.BlockScan.reserveScan()) { nextAttempt = now + 10; return false; }
        class_2338 anchor = com.torrador.util.BlockScan.findNearest(world, mob.method_24515(), searchRadius, 10,
                this::isAnchor);
        if (anchor == null) return false;
        // The stand is searched starting below the whole column. isAnchor has already confirmed
        // that ground exists, but it is looked up again here to get its position.
        class_2338 stand = groundBelow(world, anchor.method_10087(height + 1));
        if (stand == null) return false;
        class_2680 leaf = leafFor(world, anchor);
        this.nest = new Nest(world.method_27983(), anchor, stand, cellsFor(anchor), leaf, now + nestTicks);
        this.builder = true;
        return true;
    }

    @Override
    public boolean method_6266() {
        // Continues until tending ends or GO gives up, and stops early under the same busy and
        // engaged conditions that block the start.
        return !finished && nest != null && !com.torrador.util.Riding.isBusy(mob)
                && mob.method_5968() == null && !com.torrador.util.CsData.engaged(mob);
    }

    @Override
    public boolean method_38846() { return false; }

    @Override
    public void method_6269() {
        finished = false;
        state = State.GO;
        stateAt = mob.method_37908().method_8510();
        // Zero makes the first GO tick plan a path at once.
        lastPlan = 0;
        if (icon) com.torrador.core.BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        if (nest == null || !(mob.method_37908() instanceof class_3218 world)) return;
        long now = world.method_8510();
        switch (state) {
            case GO -> {
                if (distanceToStand() <= ARRIVE_RANGE) {
                    // A joiner that arrives at a finished nest goes straight to tending. A builder
                    // always enters WEAVE, and tickWeave moves it to TEND if nothing is left to
                    // place.
                    if (!builder && nest.built >= nest.cells.size()) beginTend(now);
                    else beginWeave(world, now);
                    return;
                }
                // The mob gives up after 400 ticks without arriving; a builder's nest was never
                // added to NESTS, so other mobs never see it.
                if (now - stateAt > GO_GIVE_UP_TICKS) { finished = true; return; }
                // The path is re-planned at most every 20 ticks, or sooner when method_6357 on the
                // navigation returns true.
                if (now - lastPlan >= 20 || mob.method_5942().method_6357()) {
                    lastPlan = now;
                    mob.method_5942().method_6337(nest.stand.method_10263() + 0.5, nest.stand.method_10264(), nest.stand.method_10260() + 0.5, speed);
                }
            }
            case WEAVE -> tickWeave(world, now);
            case TEND -> tickTend(world, now);
        }
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
        // Only this goal's reference is cleared; the Nest stays in NESTS for others until it is
        // pruned.
        nest = null;
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    private void beginWeave(class_3218 world, long now) {
        state = State.WEAVE;
        stateAt = now;
        mob.method_5942().method_6340();
        // Sharing starts here, so nests whose builder never arrived are never offered; the
        // contains check stops a joiner from adding the same nest twice.
        if (!NESTS.contains(nest)) NESTS.add(nest);
        com.torrador.util.Anim.play(mob, animation);
        world.method_8396(null, nest.anchor, class_3417.field_28558, class_3419.field_15254, 0.8f, 0.8f);
    }

    private void tickWeave(class_3218 world, long now) {
        faceNest();
        // One cell per weaveIntervalTicks. With the default 4 and height 3, the 13 cells go down
        // at 4, 8, …, 52 ticks after WEAVE starts. Several weavers share built, so together they
        // finish sooner.
        if ((now - stateAt) % weaveIntervalTicks != 0) return;
        if (nest.built >= nest.cells.size()) { beginTend(now); return; }
        // built is increased whether or not the placement succeeds, so a cell that cannot be
        // placed is skipped and not retried here.
        class_2338 cell = nest.cells.get(nest.built++);
        // Each block lasts until the nest expires, but never less than 200 ticks, even if the nest
        // is already past expiry.
        long remaining = Math.max(200, nest.expiresAt - now);
        if (com.torrador.util.TempBlocks.place(world, cell, nest.leaf, (int) remaining, mob)) {
            world.method_14199(class_2398.field_17741, cell.method_10263() + 0.5, cell.method_10264() + 0.5, cell.method_10260() + 0.5,
                    3, 0.25, 0.25, 0.25, 0.02);
            world.method_8396(null, cell, class_3417.field_28558, class_3419.field_15254, 0.5f, 1.0f + world.field_9229.method_43057() * 0.3f);
        }
    }

    private void beginTend(long now) {
        state = State.TEND;
        stateAt = now;
        mob.method_5942().method_6340();
        com.torrador.util.Anim.play(mob, animation);
    }

    private void tickTend(class_3218 world, long now) {
        faceNest();
        // Upkeep runs every 20 ticks, and only on a fully woven nest. Because of the break, at
        // most one cell is restored per check.
        if ((now - stateAt) % 20 == 0 && nest.built >= nest.cells.size()) {
            // Upkeep: re-place the first missing cell that can be placed
            for (class_2338 cell : nest.cells) {
                // Cells for which method_22340 returns false are skipped without being read.
                if (!world.method_22340(cell)) continue;
                class_2680 current = world.method_8320(cell);
                if (current.method_26215() && !nearPlayerRecentlyBroke(world, cell)) {
                    long remaining = Math.max(200, nest.expiresAt - now);
                    if (com.torrador.util.TempBlocks.place(world, cell, nest.leaf, (int) remaining, mob)) break;
                }
            }
        }
        // Tending ends after visitTicks; with the default 200 that is ten upkeep checks.
        if (now - stateAt >= visitTicks) finished = true;
    }

    // Don't patch a cell while a player is within 3 blocks of it - wait for them to leave.
    private boolean nearPlayerRecentlyBroke(class_3218 world, class_2338 cell) {
        return world.method_18459(cell.method_10263() + 0.5, cell.method_10264() + 0.5, cell.method_10260() + 0.5, 3.0,
                false) != null;
    }

    /**
     * Horizontal distance only, so a stand lower or higher than the mob still counts as reached
     * within ARRIVE_RANGE.
     */
    private double distanceToStand() {
        double dx = mob.method_23317() - (nest.stand.method_10263() + 0.5);
        double dz = mob.method_23321() - (nest.stand.method_10260() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void faceNest() {
        // The mob looks at half the lattice height below the anchor, but at least one block;
        // height 3 gives one block below.
        class_243 target = class_243.method_24953(nest.anchor.method_10087(Math.max(1, height / 2)));
        mob.method_5988().method_6230(target.field_1352, target.field_1351, target.field_1350, 30, 60);
    }

    private void prune(class_3218 world) {
        long now = world.method_8510();
        Iterator<Nest> it = NESTS.iterator();
        while (it.hasNext()) {
            Nest n = it.next();
            // Expired nests are dropped from any dimension. The anchor is read only for nests in
            // this world's dimension, when method_22340 holds, and the nest is dropped if the
            // block there no longer has the leaf tag.
            if (now >= n.expiresAt || (n.dimension.equals(world.method_27983())
                    && world.method_22340(n.anchor)
                    && !world.method_8320(n.anchor).method_26164(class_3481.field_15503))) {
                it.remove();
            }
        }
    }

    private Nest nearestNest(class_3218 world) {
        Nest best = null;
        // Starting from the squared share radius keeps only nests within it; 32 gives 1024. Since
        // the test is <=, a later nest at equal distance replaces an earlier one.
        double bestSqr = (double) shareRadius * shareRadius;
        for (Nest n : NESTS) {
            if (!n.dimension.equals(world.method_27983())) continue;
            double d = n.stand.method_10262(mob.method_24515());
            if (d <= bestSqr) { bestSqr = d; best = n; }
        }
        return best;
    }

    private boolean isAnchor(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (!state.method_26164(class_3481.field_15503)) return false;
        // Blocks with a method_11654(class_2397.field_11199) value above 5 are not accepted as
        // anchors.
        if (state.method_28498(class_2397.field_11199) && state.method_11654(class_2397.field_11199) > 5) return false;
        for (class_2338 cell : cellsFor(pos)) {
            class_2680 s = world.method_8320(cell);
            // Every lattice cell must already be air, a method_45474 block or a tagged leaf, and
            // must hold no fluid, so that weaving only adds to or overwrites those blocks.
            if (!(s.method_26215() || s.method_45474() || s.method_26164(class_3481.field_15503)) || !s.method_26227().method_15769()) {
                return false;
            }
        }
        // The column from one to height+1 blocks below the anchor must be air, which is also the
        // bottom cell and the space the mob looks into.
        for (int dy = 1; dy <= height + 1; dy++) {
            if (!world.method_8320(pos.method_10087(dy)).method_26215()) return false;
        }
        return groundBelow(world, pos.method_10087(height + 1)) != null;
    }

    private class_2338 groundBelow(class_1937 world, class_2338 from) {
        // The search starts two blocks below from, and walks down at most 24 steps without going
        // below method_31607.
        class_2338.class_2339 cursor = from.method_10087(2).method_25503();
        for (int i = 0; i < 24 && cursor.method_10264() > world.method_31607(); i++) {
            class_2338 below = cursor.method_10074();
            class_2680 floor = world.method_8320(below);
            // A stand needs a floor passing the upward-face method_26206 test with no fluid, and
            // air at the cursor and one block above it. For example, with height 3 and the anchor
            // at y 80, the search starts at y 74; a floor at y 73 gives a stand at y 74.
            if (floor.method_26206(world, below, class_2350.field_11036) && floor.method_26227().method_15769()
                    && world.method_8320(cursor).method_26215() && world.method_8320(cursor.method_10084()).method_26215()) {
                return cursor.method_10062();
            }
            // Hitting any non-air block that is not a valid stand ends the search, so ground under
            // an overhang is not found.
            if (!world.method_8320(cursor).method_26215()) return null; // blocked, stop
            cursor.method_10098(class_2350.field_11033);
        }
        return null;
    }

    // A ring of four cells around each of the layers just under the anchor, plus one cell
    // closing the bottom of the column.
    private List<class_2338> cellsFor(class_2338 anchor) {
        // Holds 4 × height + 1 cells, from 5 at height 1 to 21 at height 5, in top-to-bottom
        // order; weaving places them in that order.
        List<class_2338> cells = new ArrayList<>();
        for (int dy = 1; dy <= height; dy++) {
            class_2338 axis = anchor.method_10087(dy);
            for (class_2350 d : class_2350.class_2353.field_11062) {
                cells.add(axis.method_10093(d));
            }
        }
        cells.add(anchor.method_10087(height + 1));
        return cells;
    }

    // Match the nest's leaf block to the tree it's hooked onto, and mark it persistent so
    // vanilla leaf decay doesn't eat the lattice; its expiry is handled by TempBlocks instead.
    private static class_2680 leafFor(class_1937 world, class_2338 anchor) {
        // The default state of the anchor's block is used, so the anchor's other property values
        // are not copied.
        class_2680 leaf = world.method_8320(anchor).method_26204().method_9564();
        if (leaf.method_28498(class_2397.field_11200)) {
            leaf = leaf.method_11657(class_2397.field_11200, Boolean.TRUE);
        }
        return leaf;
    }

    /**
     * Empties the shared registry; goals still holding a Nest keep their reference until they
     * stop.
     */
    public static void clear() {
        NESTS.clear();
    }
}
