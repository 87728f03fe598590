/*
 * Now and then has a grounded mob standing on or above a block in the snow tag throw a snowball at
 * the nearest player it can see. The start check backs off for 40 ticks after a failed chance roll
 * and for 60 ticks when no player is in sight. Start sets a 25-tick windup and marks the mob busy
 * for that long. Each tick the mob holds still facing the target, shows particles halfway through,
 * and throws on the last tick. Stop clears the target and windup and starts the cooldown.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.OreShots;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1680;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * When standing on snow, now and then toss a snowball at the nearest visible player --
 * an idle toss, not a fight. The throw is telegraphed (a beat of windup, the mob
 * facing you); with knockback enabled it goes through the shared {@link OreShots}
 * ballistics, otherwise a plain snowball is thrown.
 */
public final class SnowballPlayGoal extends class_1352 implements CleanupAware {

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance, throwRange, knockback;
    private final float velocity, inaccuracy;
    private final int cooldownTicks;

    private class_1657 target;
    private int windup;
    private long readyAt;

    public SnowballPlayGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        // Owned mobs also play unless wildOnly is set, since it defaults to false here.
        this.wildOnly = p.getBoolean("wildOnly", false);
        this.chance = p.getDouble("chance", 0.25);
        // The cooldown is at least 60 ticks, and inaccuracy is at least 1.
        this.cooldownTicks = Math.max(60, p.getInt("cooldownTicks", 160));
        this.throwRange = Math.max(4, p.getDouble("throwRange", 10.0));
        this.velocity = (float) Math.max(0.4, p.getDouble("throwVelocity", 1.1));
        this.inaccuracy = (float) Math.max(1, p.getDouble("throwInaccuracy", 6.0));
        // Clamped into 0..2. At 0 the ballistic launch is skipped and a plain snowball is always
        // thrown.
        this.knockback = Math.max(0, Math.min(2, p.getDouble("knockback", 0.4)));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        // The mob must be on the ground and have no current target.
        if (!mob.method_24828() || mob.method_5968() != null) return false;
        if (Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return false;

        // Passes if either the block at the feet or the block below carries the snow tag.
        if (!onSnow(mob.method_24515()) && !onSnow(mob.method_24515().method_10074())) return false;
        // With the default chance of 0.25, about three start checks in four fail and wait 40 ticks
        // before rolling again.
        if (mob.method_6051().method_43058() >= chance) {
            readyAt = now + 40; // rolled and missed -- don't roll again at once
            return false;
        }
        class_1657 player = Players.nearest(mob, throwRange);
        if (player == null || !mob.method_6057(player)) {
            readyAt = now + 60; // nobody in sight -- wait a little before looking again
            return false;
        }

        // The target is kept until stop clears it.
        target = player;
        return true;
    }

    @Override
    public boolean method_6266() {
        // The goal continues until the windup reaches 0, and ends early if the target dies or the
        // mob becomes engaged or busy riding.
        return windup > 0 && target != null && target.method_5805()
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        // markBusy below uses this same length.
        windup = 25; // about 1.25 s of windup
        // Stop pathing so the mob holds still for the windup.
        mob.method_5942().method_6340();
        CsData.markBusy(mob, windup);
        mob.method_37908().method_8396(null, mob.method_24515(),
                class_3417.field_14945, class_3419.field_15254, 0.7F, 1.3F);
    }

    @Override
    public void method_6268() {
        if (target == null) return;
        // Hold still and face the target during the windup.
        mob.method_5942().method_6340();
        mob.method_5988().method_6226(target, 30f, 30f);
        // The countdown moves on before the world check, so it always reaches 0 and ends the goal.
        windup--;
        if (!(mob.method_37908() instanceof class_3218 sw)) return;
        // Halfway through the 25-tick windup.
        if (windup == 12) {
            sw.method_14199(class_2398.field_11230, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(), 6, 0.2, 0.2, 0.2, 0.05);
        }
        // The throw happens on the tick that brings the windup down to 1. One more tick brings it
        // to 0, and then the continue check ends the goal.
        if (windup == 1) {
            class_1657 player = target;
            InstinctEvents.action(
                    mob, "snowball_play", () -> {
                // With knockback enabled, use the shared ballistic shot first.
                if (knockback > 0 && OreShots.launch(sw, mob, player,
                        new class_1799(class_1802.field_8543), false, 0F, knockback, velocity, false)) {
                    return;
                }
                class_1680 ball = new class_1680(sw, mob);
                double dx = player.method_23317() - mob.method_23317();
                // Aims at a point 1.1 below the player's eye level, measured from the height where
                // the ball spawns.
                double dy = player.method_23320() - 1.1 - ball.method_23318();
                double dz = player.method_23321() - mob.method_23321();
                // Adds a fifth of the horizontal distance to the vertical aim to arc the throw.
                // With dx 6 and dz 8 the distance is 10, which adds 2.
                ball.method_7485(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz,
                        velocity, inaccuracy);
                sw.method_8649(ball);
                sw.method_8396(null, mob.method_24515(), class_3417.field_14873,
                        class_3419.field_15254, 0.6F, 0.8F + mob.method_6051().method_43057() * 0.4F);
            });
        }
    }

    @Override
    public void method_6270() {
        target = null;
        windup = 0;
        CsData.clearBusy(mob);
        // The cooldown counts from stop, not from the throw.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }

    private boolean onSnow(class_2338 pos) {
        // True when the block state at pos carries the snow tag.
        return mob.method_37908().method_8320(pos).method_26164(class_3481.field_29823);
    }
}
