/*
 * Escorts a boat ridden by the nearest player. The mob stays in water, paths every 8 ticks to a
 * spot beside and just ahead of the boat, and every 50 ticks may leap along the boat's velocity.
 * method_6264 finds and stores the boat. method_6269 sets the escort deadline and marks the mob
 * busy in CsData for that span. method_6266 ends the escort when the boat or mob leaves water, the
 * boat has no passengers, the deadline passes or the mob drifts too far. method_6270 clears the
 * busy mark and starts the cooldown, and cleanup clears the same mark.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1690;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * While the nearest player rides a boat on water, this mob, itself in water, escorts the boat:
 * it keeps a spot beside it and now and then leaps along the boat's motion.
 * {@code wildOnly} defaults to false, so owned mobs escort too.
 */
public final class BoatEscortGoal extends class_1352 implements CleanupAware {

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final double speed;
    private final double leapChance;
    private final int escortTicks;
    private final int cooldownTicks;

    private class_1690 boat;
    private long until;
    private long nextRepath;
    private long nextLeap;
    /**
     * Earliest tick at which method_6264 checks again. It spaces checks 30 ticks apart, and after
     * method_6270 it holds the longer cooldown.
     */
    private long readyAt;

    public BoatEscortGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.range = Math.max(6.0, params.getDouble("searchRange", 18.0));
        this.speed = Math.max(0.5, params.getDouble("speed", 1.3));
        this.leapChance = params.getDouble("leapChance", 0.3);
        this.escortTicks = Math.max(60, params.getInt("escortTicks", 240));
        this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 200));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        long time = mob.method_37908().method_8510();
        if (time < readyAt) return false;
        // Set before the other checks, so a failed check also waits 30 ticks.
        readyAt = time + 30;
        if (wildOnly && view.owned()) return false;
        if (!mob.method_5799() || mob.method_5765() || mob.method_5968() != null) return false;
        if (Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return false;

        class_1657 player = Players.nearest(mob, range);
        if (player == null) return false;
        // Only a boat that is itself in water counts, and the player must be riding it directly.
        if (!(player.method_5854() instanceof class_1690 candidate) || !candidate.method_5799()) return false;
        this.boat = candidate;
        return true;
    }

    @Override
    public boolean method_6266() {
        if (boat == null || !boat.method_5805() || !boat.method_5799() || boat.method_5685().isEmpty()) return false;
        if (!mob.method_5799() || mob.method_37908().method_8510() >= until) return false;
        // Compares squared distance with twice the squared range, so with the default range of 18
        // the escort ends beyond about 25.5 blocks.
        if (mob.method_5858(boat) > range * range * 2) return false;
        // Yield while riding-busy or engaged.
        if (Riding.isBusy(mob) || CsData.engaged(mob)) return false;
        return true;
    }

    @Override
    public void method_6269() {
        this.until = mob.method_37908().method_8510() + escortTicks;
        this.nextRepath = 0;
        // Delays the first leap until 40 ticks after the escort starts.
        this.nextLeap = mob.method_37908().method_8510() + 40;
        // The busy mark lasts escortTicks, the same span as the deadline in until.
        CsData.markBusy(mob, escortTicks);
    }

    @Override
    public void method_6268() {
        if (boat == null || !(mob.method_37908() instanceof class_3218 level)) return;
        long time = level.method_8510();
        mob.method_5988().method_6226(boat, 30f, 30f);

        // Hold a spot beside the boat, slightly ahead of it.
        if (time >= nextRepath) {
            nextRepath = time + 8;
            class_243 facing = class_243.method_1030(0.0f, boat.method_36454());
            // Flank to the left or right consistently per mob so a pair splits sides.
            int side = (mob.method_5667().hashCode() & 1) == 0 ? 1 : -1;
            // Rotates the facing a quarter turn in the horizontal plane and scales it to 2.6
            // blocks. For a facing of (0, 0, 1) with side 1, flank is (-2.6, 0, 0), and adding one
            // block of facing puts the spot at boat + (-2.6, 0, 1).
            class_243 flank = new class_243(-facing.field_1350, 0, facing.field_1352).method_1021(side * 2.6);
            class_243 spot = boat.method_19538().method_1019(flank)
                    .method_1019(facing.method_1021(1.0));
            // Uses the boat's height rather than the spot's, since flank and facing have no
            // vertical part.
            mob.method_5942().method_6337(spot.field_1352, boat.method_23318(), spot.field_1350, speed);
        }

        // Occasional leap along the boat's motion.
        if (time >= nextLeap) {
            nextLeap = time + 50;
            if (mob.method_6051().method_43058() < leapChance && mob.method_5799()) {
                class_243 v = boat.method_18798();
                InstinctEvents.action(mob, "boat_escort", () -> {
                    // Takes the boat's horizontal velocity scaled by 1.2 plus a fixed upward 0.55.
                    // Setting field_6007 right after makes the new velocity take effect.
                    mob.method_18800(v.field_1352 * 1.2, 0.55, v.field_1350 * 1.2);
                    mob.field_6007 = true;
                    level.method_8396(null, mob.method_24515(), class_3417.field_14707,
                            class_3419.field_15254, 0.8f, 1.0f);
                    level.method_14199(class_2398.field_11202, mob.method_23317(), mob.method_23318() + 0.2,
                            mob.method_23321(), 10, 0.3, 0.1, 0.3, 0.1);
                });
            }
        }
    }

    @Override
    public void method_6270() {
        boat = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // Replaces the 30-tick spacing with the full cooldown, so method_6264 refuses a new escort
        // until cooldownTicks pass.
        this.readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }
}
