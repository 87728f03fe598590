/*
 * Sends the mob to a sleeping player's bed and keeps it settled there, on the bed's head cell or
 * on a standable cell nearby, and applies a timed effect to the sleeper once when it arrives.
 * method_6264 scans every 20 ticks and picks the first player who is sleeping within searchRange
 * and whose bed yields a spot. It stores sleeper, bed, spot and onBed for the other methods.
 * method_6268 walks to the spot, then snaps the mob into place, turns it, plays a sound and
 * applies the effect; after that it keeps navigation stopped and renews the busy mark each tick.
 * The goal ends when the sleeper wakes or dies, and method_6270 clears everything and starts the
 * cooldown.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * When a nearby player sleeps, the Pokemon walks to the bed and curls up there until
 * the player wakes, giving the sleeper regeneration.
 *
 * Where it settles depends on its size:
 *  - on the bed's head cell: only if it is no wider than bedMaxWidth, is a first stage
 *    (when bedFirstStageOnly is set), and no other mob already lies on the bed.
 *  - otherwise: a standable spot beside the bed, searched outwards from the foot.
 *
 * Default: owned only - wild mobs don't take over strangers' beds.
 */
public final class BedCompanionGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean ownedOnly;
    private final double searchRange, speed;
    /**
     * regenTicks is the effect's duration; 0 skips the effect.
     */
    private final int cooldownTicks, regenTicks;
    private final boolean bedFirstStageOnly;
    private final double bedMaxWidth;
    /**
     * Clamped to 1..6, so the fallback search covers at most 13 by 13 columns, three cells tall.
     */
    private final int footSearchRadius;

    // Resolved per candidate in canUse().
    private class_1657 sleeper;
    private class_2338 bed;
    private class_243 spot;
    /**
     * True when the spot is the head cell; it widens the arrival distance and keeps the mob's own
     * yaw.
     */
    private boolean onBed;
    /**
     * Becomes true once the mob reaches the spot; it is cleared again in method_6269 and
     * method_6270.
     */
    private boolean curled;

    private long readyAt;

    public BedCompanionGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        ownedOnly = p.getBoolean("ownedOnly", true);
        searchRange = Math.max(4.0, p.getDouble("searchRange", 12.0));
        speed = Math.max(0.5, p.getDouble("speed", 1.0));
        cooldownTicks = Math.max(40, p.getInt("cooldownTicks", 100));
        regenTicks = Math.max(0, p.getInt("regenTicks", 200));
        bedFirstStageOnly = p.getBoolean("bedFirstStageOnly", true);
        bedMaxWidth = Math.max(0.1, p.getDouble("bedMaxWidth", 1.0));
        footSearchRadius = Math.max(1, Math.min(6, p.getInt("footSearchRadius", 3)));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // A fixed 20-tick throttle; cooldownTicks only takes over after the goal stops.
        readyAt = now + 20;
        if (ownedOnly && !view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob)
                || CsData.engaged(mob)) return false;
        for (class_1657 player : mob.method_37908().method_18456()) {
            // Players not sleeping, or with no bed position from method_18398, are skipped.
            if (!player.method_6113() || player.method_18398().isEmpty()) continue;
            // Compared with searchRange squared, 144 for the default 12.
            if (player.method_5858(mob) > searchRange * searchRange) continue;
            class_2338 head = player.method_18398().get();
            // The head cell is used only when the mob fits and the bed is free; otherwise
            // besideBed searches, and a null result moves on to the next player.
            boolean onBedSpot = fitsOnBed() && !bedTaken(head);
            // The head-cell spot is centred on x and z and raised 0.6 above the cell's base.
            class_243 s = onBedSpot ? new class_243(head.method_10263() + 0.5, head.method_10264() + 0.6,
                    head.method_10260() + 0.5) : besideBed(head);
            if (s == null) continue;
            this.sleeper = player;
            this.bed = head;
            this.spot = s;
            this.onBed = onBedSpot;
            return true;
        }
        return false;
    }

    private boolean fitsOnBed() {
        // A width above bedMaxWidth rules out the bed; with bedFirstStageOnly set, CobblemonBridge
        // must also report a first stage.
        if (mob.method_17681() > bedMaxWidth) return false;
        return !bedFirstStageOnly || CobblemonBridge.isFirstStage(mob);
    }

    /** Any other living mob already lying on the bed blocks a second companion on top of it. */
    private boolean bedTaken(class_2338 head) {
        class_2338 foot = foot(head);
        // The box covers both bed cells, from their lower corner to the far corner plus one, and
        // from 0.3 to 1.5 above the head's y.
        class_238 box = new class_238(Math.min(head.method_10263(), foot.method_10263()), head.method_10264() + 0.3,
                Math.min(head.method_10260(), foot.method_10260()),
                Math.max(head.method_10263(), foot.method_10263()) + 1, head.method_10264() + 1.5,
                Math.max(head.method_10260(), foot.method_10260()) + 1);
        // Any other living class_1308 in that box counts, not just companions.
        return !mob.method_37908().method_8390(class_1308.class, box,
                m -> m != mob && m.method_5805()).isEmpty();
    }

    private class_2350 facing(class_2338 head) {
        class_2680 state = mob.method_37908().method_8320(head);
        // Falls back to field_11043 when the block at head is not a class_2244, so foot and
        // besideBed still get a direction.
        return state.method_26204() instanceof class_2244
                ? state.method_11654(class_2244.field_11177) : class_2350.field_11043;
    }

    private class_2338 foot(class_2338 head) {
        // The foot is one step from the head, opposite the facing.
        return head.method_10093(facing(head).method_10153());
    }

    /**
     * Ring search for a standable spot around the bed - used when the mob can't lie
     * on the bed itself (too wide, not a first stage, or the bed is taken).
     */
    private class_243 besideBed(class_2338 head) {
        class_2350 facing = facing(head);
        class_2338 foot = foot(head);
        // Keeps insertion order and drops duplicates, since the ring below revisits the preferred
        // cells.
        Set<class_2338> ordered = new LinkedHashSet<>();
        // Preferred: behind the foot, then beside the foot and head cells.
        ordered.add(foot.method_10093(facing.method_10153()));
        ordered.add(foot.method_10093(facing.method_10170()));
        ordered.add(foot.method_10093(facing.method_10160()));
        ordered.add(head.method_10093(facing.method_10170()));
        ordered.add(head.method_10093(facing.method_10160()));
        // Then the surrounding rings, nearest the foot first.
        List<class_2338> ring = new ArrayList<>();
        // With the default radius of 3 this adds 7 by 7 columns at 3 heights, 147 cells, including
        // the bed cells skipped later.
        for (int dx = -footSearchRadius; dx <= footSearchRadius; dx++) {
            for (int dz = -footSearchRadius; dz <= footSearchRadius; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    ring.add(foot.method_10069(dx, dy, dz));
                }
            }
        }
        // Orders by distance to the foot; ties keep list order because List.sort is stable.
        ring.sort((a, b) -> Double.compare(a.method_10262(foot), b.method_10262(foot)));
        ordered.addAll(ring);
        for (class_2338 candidate : ordered) {
            // Neither bed cell can be a beside-bed spot.
            if (candidate.equals(head) || candidate.equals(foot)) continue;
            // Centred on x and z at the cell's own y, lower than the head-cell spot.
            class_243 at = new class_243(candidate.method_10263() + 0.5, candidate.method_10264(),
                    candidate.method_10260() + 0.5);
            if (standable(candidate, at)) return at;
        }
        return null;
    }

    /** Solid floor under the cell and room to stand in its box. */
    private boolean standable(class_2338 cell, class_243 at) {
        class_1937 level = mob.method_37908();
        class_2338 floor = cell.method_10074();
        // Rejects a cell whose block below lacks a sturdy top face.
        if (!level.method_8320(floor).method_26206(level, floor, class_2350.field_11036)) return false;
        // Shifts the mob's current box by the offset from its position to the candidate, so the
        // test uses the mob's real size.
        class_238 box = mob.method_5829().method_997(at.method_1020(mob.method_19538()));
        return level.method_8587(mob, box) && !level.method_22345(box);
    }

    @Override
    public boolean method_6266() {
        // There is no timer, so the mob stays for as long as the player sleeps.
        return sleeper != null && sleeper.method_5805() && sleeper.method_6113()
                && bed != null && spot != null
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        curled = false;
        // The first 200-tick busy mark covers the walk; once curled, method_6268 renews it at 40
        // every tick.
        CsData.markBusy(mob, 200);
        mob.method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, speed);
    }

    @Override
    public void method_6268() {
        if (sleeper == null || bed == null || spot == null
                || !(mob.method_37908() instanceof class_3218 level)) return;
        if (!curled) {
            // Arrival needs method_5707 within 2.25 on the bed or 1.0 beside it; until then,
            // navigation is re-issued every 15 ticks.
            if (mob.method_5707(spot) > (onBed ? 2.25D : 1.0D)) {
                if (mob.field_6012 % 15 == 0) {
                    mob.method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, speed);
                }
                return;
            }
            curled = true;
            mob.method_5942().method_6340();
            // Beside the bed, yawTowards turns the mob to face the head cell's centre.
            float yaw = onBed ? mob.method_36454() : yawTowards(spot, bed);
            mob.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, yaw, 0.0F);
            mob.method_5847(yaw);
            mob.method_5636(yaw);
            level.method_8396(null, bed, class_3417.field_14589, class_3419.field_15254,
                    0.7F, onBed ? 1.0F : 0.85F);
            // Applied once per settle, with amplifier 0 and both boolean flags false.
            if (regenTicks > 0) {
                sleeper.method_6092(new class_1293(class_1294.field_5924,
                        regenTicks, 0, false, false));
            }
        }
        // Runs every tick once curled, halting any navigation and keeping the busy mark from
        // expiring.
        mob.method_5942().method_6340();
        CsData.markBusy(mob, 40);
        // Occasional particles while curled up.
        if (mob.field_6012 % 35 == 0) {
            level.method_14199(class_2398.field_11201, mob.method_23317(), mob.method_23318() + mob.method_17682()
                    + 0.2D, mob.method_23321(), 1, 0.15, 0.1, 0.15, 0.01);
        }
    }

    private static float yawTowards(class_243 from, class_2338 bed) {
        double dx = bed.method_10263() + 0.5 - from.field_1352;
        double dz = bed.method_10260() + 0.5 - from.field_1350;
        // atan2(dz, dx) in degrees minus 90 gives the yaw; a bed straight toward +z (dx 0, dz 1)
        // gives 90 - 90 = 0.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    @Override
    public void method_6270() {
        sleeper = null;
        bed = null;
        spot = null;
        onBed = false;
        curled = false;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // The cooldown replaces the 20-tick scan throttle until it expires.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Leaves sleeper, bed and spot alone; method_6270 resets those.
        CsData.clearBusy(mob);
    }
}
