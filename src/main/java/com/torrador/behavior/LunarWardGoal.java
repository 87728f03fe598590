/*
 * Sends a mob to a nearby sleeping or dreaming player and, once it is close, pulses a protective
 * effect on that player every 20 ticks for a bounded ward period. method_6264 polls at most once
 * per scanIntervalTicks and picks the closest qualifying player within range. method_6269 stamps
 * the start tick, marks the mob busy and starts pathing, and method_6268 walks the mob until it is
 * within 3.5 blocks, then pulses. method_6266 ends the ward when the player stops sleeping,
 * changes level or wardTicks run out, and method_6270 clears state and starts the cooldown.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PlayerDream;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Watches over sleeping players, shielding them from dream-eaters and repelling the one nearby. */
public final class LunarWardGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final double range;
    private final double walkSpeed;
    private final double repelForce;
    private final int wardTicks;
    private final int buffTicks;
    private final int shieldTicks;
    private final int cooldownTicks;
    private final int scanIntervalTicks;

    /**
     * Player being warded; set by method_6264 and nulled on stop or cleanup, which is why
     * method_6266 and method_6268 check it for null.
     */
    private class_1657 sleeper;
    private long startedAt;
    /**
     * method_6269 sets this to the start tick, so the first pulse fires as soon as the mob comes
     * within reach.
     */
    private long nextPulse;
    private long nextScan;
    /**
     * Cooldown end set by method_6270; by default another ward cannot start for 400 ticks after
     * one finishes.
     */
    private long readyAt;

    public LunarWardGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.range = Math.max(4.0, params.getDouble("range", 16.0));
        this.walkSpeed = Math.max(0.6, params.getDouble("walkSpeed", 1.15));
        this.repelForce = Math.max(0.2, params.getDouble("repelForce", 0.65));
        this.wardTicks = Math.max(40, params.getInt("wardDurationTicks", 120));
        this.buffTicks = Math.max(60, params.getInt("buffTicks", 600));
        this.shieldTicks = Math.max(200, params.getInt("shieldTicks", 6000));
        this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 400));
        this.scanIntervalTicks = Math.max(5, params.getInt("scanIntervalTicks", 20));
        // Declares the two control flags this goal uses, so the goal selector will not run it
        // alongside goals that claim the same controls.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt || now < nextScan) return false;
        // nextScan is advanced before the busy checks, so a busy mob still waits a full scan
        // interval before it tries again.
        nextScan = now + scanIntervalTicks;
        if (Riding.isBusy(mob) || mob.method_5765() || CsData.exhausted(mob) || CsData.engaged(mob)) return false;
        class_1657 best = null;
        // Starting at range squared both limits the search and lets each nearer player replace the
        // best. With the default range of 16, only players within 256 squared distance qualify. On
        // equal distances, the later player wins because the test is <=.
        double bestSqr = range * range;
        for (class_1657 player : mob.method_37908().method_18456()) {
            if (!asleep(player)) continue;
            double d = player.method_5858(mob);
            if (d <= bestSqr) { bestSqr = d; best = player; }
        }
        if (best == null) return false;
        sleeper = best;
        return true;
    }

    private static boolean asleep(class_1657 p) {
        // A player counts if Players.isValid passes and the player is either in bed or dreaming
        // according to PlayerDream.
        return Players.isValid(p) && (p.method_6113() || PlayerDream.isDreaming(p));
    }

    @Override
    public boolean method_6266() {
        // The ward lasts at most wardTicks from its start, 120 ticks by default, even if the
        // player keeps sleeping.
        return sleeper != null && asleep(sleeper) && sleeper.method_37908() == mob.method_37908()
                && mob.method_37908().method_8510() - startedAt < wardTicks && !Riding.isBusy(mob);
    }

    @Override
    public void method_6269() {
        startedAt = mob.method_37908().method_8510();
        nextPulse = startedAt;
        // The busy mark outlasts the ward by 20 ticks; method_6270 and cleanup clear it earlier.
        CsData.markBusy(mob, wardTicks + 20);
        mob.method_5942().method_6335(sleeper, walkSpeed);
    }

    @Override
    public void method_6268() {
        if (sleeper == null) return;
        mob.method_5988().method_6226(sleeper, 30.0F, 30.0F);
        // Beyond 3.5 blocks the mob only walks, re-issuing the path when navigation has finished,
        // and no pulse fires.
        if (mob.method_5739(sleeper) > 3.5) {
            if (mob.method_5942().method_6357()) mob.method_5942().method_6335(sleeper, walkSpeed);
            return;
        }
        mob.method_5942().method_6340();
        long now = mob.method_37908().method_8510();
        if (now >= nextPulse && mob.method_37908() instanceof class_3218 level) {
            nextPulse = now + 20L;
            pulse(level, sleeper, now);
        }
    }

    private void pulse(class_3218 level, class_1657 player, long now) {
        InstinctEvents.action(mob, "lunar_ward", () -> {
            Anim.play(mob, "ci_lunar_ward", "lunar_blessing", "cry");
            level.method_8396(null, mob.method_24515(), class_3417.field_15045, class_3419.field_15254, 0.8F, 1.6F);
            level.method_14199(class_2398.field_11207, player.method_23317(), player.method_23318() + 0.8,
                    player.method_23321(), 8, 0.5, 0.3, 0.5, 0.01);
            level.method_14199(class_2398.field_11211, player.method_23317(), player.method_23318() + 0.6,
                    player.method_23321(), 4, 0.5, 0.3, 0.5, 0.0);
            player.method_6016(class_1294.field_5919);
            player.method_6016(class_1294.field_5911);
            player.method_6016(class_1294.field_5920);
            player.method_6016(class_1294.field_5899);
            player.method_6016(class_1294.field_5916);
            player.method_6016(class_1294.field_38092);
            player.method_6092(new class_1293(class_1294.field_5924, buffTicks, 0, false, true));

            // Renews the player's shield until now plus shieldTicks (6000 by default); the mob it
            // returns, if any, is the one pushed away below.
            class_1308 eater = DreamEaterGoal.shield(player, now + shieldTicks);
            if (eater != null && eater.method_5805() && !Riding.isBusy(eater) && !eater.method_5765()) {
                eater.method_5942().method_6340();
                CsData.clearBusy(eater);
                // The push is horizontal from the player toward the eater. For example, an eater 3
                // blocks along x and 4 along z gives the unit vector (0.6, 0, 0.8). With the
                // default force of 0.65, the velocity becomes (0.39, 0.35, 0.52).
                class_243 push = eater.method_19538().method_1020(player.method_19538()).method_18805(1.0, 0.0, 1.0);
                // If both stand at the same x and z, the squared length falls under 0.0001 and the
                // push falls back to +x, so the eater still moves.
                push = push.method_1027() < 0.0001 ? new class_243(1.0, 0.0, 0.0) : push.method_1029();
                eater.method_18800(push.field_1352 * repelForce, 0.35, push.field_1350 * repelForce);
                eater.method_6092(new class_1293(class_1294.field_5912, 100, 0, false, false));
                level.method_8396(null, eater.method_24515(), class_3417.field_38369, class_3419.field_15254, 0.9F, 0.7F);
                level.method_14199(class_2398.field_17909, eater.method_23317(), eater.method_23320(),
                        eater.method_23321(), 1, 0.0, 0.0, 0.0, 0.0);
            }
        });
    }

    @Override
    public void method_6270() {
        CsData.clearBusy(mob);
        sleeper = null;
        // The cooldown starts only on a normal stop; cleanup below sets none.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
        sleeper = null;
    }
}
