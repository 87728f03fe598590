/*
 * Drives a mob to walk to a nearby log that has another log above it, stand pressed against one
 * side of it, and lick it for a set time, then hand a heal-and-particles callback to
 * InstinctEvents. method_6264 rolls a chance and looks up a trunk through PlaceMemory, spacing out
 * retries with readyAt. method_6269 sets a deadline and marks the mob busy in CsData, method_6268
 * walks in, snaps into place and plays effects, and method_6270 clears state and starts the
 * cooldown. The trunk, snap spot and tick counters are shared across these calls.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

public final class SapTreeGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;

    private final boolean wildOnly;
    private final double chance;
    private final int searchRange;
    private final double speed;
    private final int lickTicks;
    private final float healAmount;
    private final int cooldownTicks;
    private final int memoryTicks;

    /**
     * Trunk chosen in method_6264; null outside a run, and method_6266 ends the run once it is
     * null or no longer a log.
     */
    private class_2338 trunk;
    /**
     * Tick deadline for the run; method_6268 sets it to the current tick when licking finishes, so
     * method_6266 then ends the goal.
     */
    private long until;
    /**
     * Tick at which licking began, with 0 meaning licking has not started yet.
     */
    private long licking;
    /**
     * Earliest tick for the next path request while approaching, so navigation is re-issued at
     * most every 15 ticks.
     */
    private long nextRepath;
    // Position and yaw captured when licking starts; re-asserted every tick while licking.
    private class_243 snap;
    private float snapYaw;
    /**
     * Tick before which method_6264 refuses; set to short waits after a failed roll or search and
     * to cooldownTicks after a run.
     */
    private long readyAt;

    public SapTreeGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = params.getDouble("chance", 0.35);
        // Each parameter is clamped to a floor, e.g. a searchRange of 2 becomes 4 and a lickTicks
        // of 20 becomes 60.
        this.searchRange = Math.max(4, params.getInt("searchRange", 10));
        this.speed = Math.max(0.5, params.getDouble("speed", 0.95));
        this.lickTicks = Math.max(60, params.getInt("lickTicks", 160));
        this.healAmount = (float) Math.max(0.0, params.getDouble("healAmount", 2.0));
        this.cooldownTicks = Math.max(100, params.getInt("cooldownTicks", 600));
        this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 400));
        // Claims movement and look control, so other goals needing them do not run alongside this
        // one.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) {
            return false;
        }
        if (wildOnly && view.owned()) {
            return false;
        }
        if (mob.method_5968() != null || mob.method_5765() || Riding.isBusy(mob)
                || CsData.exhausted(mob) || CsData.engaged(mob)) {
            return false;
        }
        // With the default chance 0.35, a roll of 0.5 fails and waits 80 ticks before the next
        // try, while a roll of 0.2 goes on to the search.
        if (mob.method_6051().method_43058() >= chance) {
            readyAt = now + 80L;
            return false;
        }
        // Matches a log whose block above is also a log, within searchRange of the mob's block;
        // PlaceMemory may answer with a position, null, or LATER.
        class_2338 found = PlaceMemory.find(
                mob.method_37908(), "sap_trunk", mob.method_24515(), searchRange, memoryTicks,
                (l, p) -> l.method_8320(p).method_26164(class_3481.field_15475)
                        && l.method_8320(p.method_10084()).method_26164(class_3481.field_15475));
        if (found == PlaceMemory.LATER) {
            // Lookup deferred; retry soon.
            readyAt = now + 10L;
            return false;
        }
        if (found == null) {
            // No trunk nearby: back off 200 ticks, longer than after a failed roll.
            readyAt = now + 200L;
            return false;
        }
        this.trunk = found;
        return true;
    }

    @Override
    public boolean method_6266() {
        // Continues while the deadline holds, the trunk is still a log (so removing it ends the
        // run), and Riding.isBusy and CsData.engaged both stay false.
        return trunk != null && mob.method_37908().method_8510() < until
                && mob.method_37908().method_8320(trunk).method_26164(class_3481.field_15475)
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        long now = mob.method_37908().method_8510();
        // With the default lickTicks of 160 the run may last 360 ticks, leaving 200 ticks to walk
        // in; the CsData busy mark gets the same length.
        this.until = now + lickTicks + 200L;
        this.licking = 0L;
        this.nextRepath = 0L;
        this.snap = null;
        CsData.markBusy(mob, lickTicks + 200);
        Targets.clear(mob);
    }

    @Override
    public void method_6268() {
        if (trunk == null || ! (mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        long now = level.method_8510();
        // Keep looking at the trunk.
        mob.method_5988().method_20248(trunk.method_10263() + 0.5, trunk.method_10264() + 0.5, trunk.method_10260() + 0.5);
        // A squared distance of 6.25 is 2.5 blocks from the trunk centre; farther away the mob
        // keeps walking and nothing else happens this tick.
        if (mob.method_5649(trunk.method_10263() + 0.5, trunk.method_10264() + 0.5, trunk.method_10260() + 0.5) > 6.25) {
            if (now >= nextRepath) {
                nextRepath = now + 15L;
                mob.method_5942().method_6337(trunk.method_10263() + 0.5, trunk.method_10264(), trunk.method_10260() + 0.5, speed);
            }
            return;
        }
        // Within reach: stop pathing, and on the first such tick record the start, drop any target
        // and pick a side to stand on.
        mob.method_5942().method_6340();
        if (licking == 0L) {
            licking = now;
            Targets.clear(mob);
            snapToFace(level);
        }
        // Hold the snapped position and yaw in place, with no motion.
        if (snap != null) {
            mob.method_5814(snap.field_1352, snap.field_1351, snap.field_1350);
            mob.method_18799(class_243.field_1353);
            mob.method_36456(snapYaw);
            mob.field_6283 = snapYaw;
            mob.field_6241 = snapYaw;
            // The look point lies r ahead along the snapped yaw at eye height; for width 0.6, r is
            // 0.9, just past the log face.
            double r = mob.method_17681() * 0.5 + 0.6;
            mob.method_5988().method_20248(
                    snap.field_1352 - Math.sin(Math.toRadians(snapYaw)) * r,
                    mob.method_23320(),
                    snap.field_1350 + Math.cos(Math.toRadians(snapYaw)) * r);
        }
        // Effects repeat every 20 ticks counted from the start, so the first burst comes on the
        // tick licking begins.
        if ((now - licking) % 20L == 0L) {
            level.method_8396(null, trunk, class_3417.field_20615, class_3419.field_15254,
                    0.6F, 0.95F + mob.method_6051().method_43057() * 0.3F);
            level.method_14199(class_2398.field_20534, trunk.method_10263() + 0.5, trunk.method_10264() + 0.6,
                    trunk.method_10260() + 0.5, 3, 0.35, 0.25, 0.35, 0.01);
        }
        // Once lickTicks have passed, the heal and particles go to InstinctEvents under
        // "sap_tree", and setting the deadline to now makes method_6266 return false on its next
        // check.
        if (now - licking >= lickTicks) {
            InstinctEvents.action(mob, "sap_tree", () -> {
                if (healAmount > 0.0f) {
                    mob.method_6025(healAmount);
                }
                level.method_14199(class_2398.field_11201, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(), 3, 0.25, 0.2, 0.25, 0.02);
            });
            this.until = now;
        }
    }

    // Move the mob right beside the trunk: try each horizontal side and pick the nearest one
    // where its hitbox fits on solid ground, then face the trunk from there.
    private void snapToFace(class_3218 level) {
        double cx = trunk.method_10263() + 0.5;
        double cz = trunk.method_10260() + 0.5;
        class_2350 best = null;
        double bestDist = Double.MAX_VALUE;
        class_243 bestPos = null;
        double halfW = mob.method_17681() * 0.5;
        for (class_2350 dir : class_2350.class_2353.field_11062) {
            // Side on which the collision box touches the log surface (plus a little room).
            double x = cx + dir.method_10148() * (0.5 + halfW + 0.02);
            double z = cz + dir.method_10165() * (0.5 + halfW + 0.02);
            // Search from the mob's current feet down to two blocks below for solid ground.
            for (int dy = 0; dy >= -2; dy--) {
                class_2338 ground = class_2338.method_49637(x, mob.method_23318() + dy + 0.01, z);
                // The block under the candidate needs a solid top face; if the hitbox is blocked
                // there, the search moves on to the next lower dy, and the first dy that passes
                // both checks is used for this side.
                if (level.method_8320(ground.method_10074()).method_26206(level, ground.method_10074(), class_2350.field_11036)) {
                    double y = ground.method_10264();
                    // Verify the bounding box fits at this (x,y,z) before committing.
                    var box = mob.method_5829().method_989(x - mob.method_23317(), y - mob.method_23318(), z - mob.method_23321());
                    if (!level.method_8587(mob, box)) continue;
                    // Squared distance from the mob's current position picks the closest fitting
                    // side; on a tie the earlier side is kept.
                    double d = mob.method_5649(x, y, z);
                    if (d < bestDist) {
                        bestDist = d;
                        best = dir;
                        bestPos = new class_243(x, y, z);
                    }
                    break;
                }
            }
        }
        // If no side fits, snap stays null, so the mob is not pinned but licking still goes ahead
        // from where it stopped.
        if (best == null) return;
        this.snap = bestPos;
        // Face the trunk from whichever side the mob snapped to.
        class_2350 face = best.method_10153();
        // For example, when snapped on the east side, face is west, so the yaw points the mob back
        // along -x toward the trunk.
        this.snapYaw = face.method_10144();
    }

    @Override
    public void method_6270() {
        // Runs once the run ends, whether licking finished, the trunk was lost or the mob became
        // busy; the cooldown is applied in every case.
        this.snap = null;
        this.trunk = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        this.readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Only releases the CsData busy mark; the goal's fields are left for method_6270 to reset.
        CsData.clearBusy(mob);
    }
}
