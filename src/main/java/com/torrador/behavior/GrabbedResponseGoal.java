/*
 * Watches whether this mob rides a mob that targets it, and starts once it has risen liftRequired
 * blocks above the height where the ride began and one chance roll for that lift has passed. The
 * first tick dismounts and either strikes the captor or teleports, and later ticks path away from
 * the captor until fleeTicks have passed. Stopping clears the lift state and sets a cooldown that
 * the start check counts down by one each time it runs.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.util.Targets;
import com.torrador.util.Teleport;

import java.util.EnumSet;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1538;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5532;

/**
 * <pre>{@code
 * - type: torrador:grabbed_response
 *   params:
 *     response: thunder     # or: teleport
 *     liftRequired: 2.0
 *     chance: 1.0
 *     damage: 5.0
 *     burnSeconds: 2
 *     fleeSpeed: 1.6
 *     fleeTicks: 100
 *     cooldownTicks: 300
 *     teleportMin: 16.0
 *     teleportMax: 32.0
 * }</pre>
 *
 * <p>When a mob that targets this one carries it and lifts it far enough, this mob
 * dismounts and either strikes the captor with a visual lightning bolt, damage and
 * fire, or teleports away. It then flees from the captor.
 */
public final class GrabbedResponseGoal extends class_1352 {
    private final class_1314 mob;
    private final boolean thunder;
    private final double liftRequired;
    private final double chance;
    private final double damage;
    private final int burnSeconds;
    private final double fleeSpeed;
    private final int fleeTicks;
    private final int cooldownTicks;
    private final double teleportMin;
    private final double teleportMax;

    private class_1309 captor;
    /**
     * NaN means no lift is being tracked; it holds the height where the current carry began.
     */
    private double grabY = Double.NaN;
    private boolean rolled;
    /**
     * Result of the single roll made for the current lift.
     */
    private boolean rollPassed;
    private int activeTicks;
    /**
     * Counted down only by the start check, so it measures start checks, not ticks.
     */
    private int cooldown;
    private boolean reacted;

    public GrabbedResponseGoal(class_1314 mob, Params params) {
        this.mob = mob;
        // Any value other than "teleport", in any case, selects thunder.
        this.thunder = !"teleport".equalsIgnoreCase(params.getString("response", "thunder"));
        this.liftRequired = params.getDouble("liftRequired", 2.0);
        this.chance = params.getDouble("chance", 1.0);
        this.damage = params.getDouble("damage", 5.0);
        this.burnSeconds = Math.max(1, params.getInt("burnSeconds", 2));
        this.fleeSpeed = params.getDouble("fleeSpeed", 1.6);
        this.fleeTicks = Math.max(20, params.getInt("fleeTicks", 100));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 300));
        this.teleportMin = params.getDouble("teleportMin", 16.0);
        this.teleportMax = params.getDouble("teleportMax", 32.0);
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        class_1297 vehicle = mob.method_5854();
        if (vehicle instanceof class_1309 carrier && isHunting(vehicle)) {
            // The first check while carried records the start height.
            if (Double.isNaN(grabY)) {
                grabY = mob.method_23318();
                rolled = false;
            }
            // Grabbed at y=64 with liftRequired 2.0, the goal can start only once the mob is at
            // y=66 or above.
            if (mob.method_23318() - grabY < liftRequired) {
                return false;
            }
            // Rolling once per lift stops a failed roll from being retried on every check; it
            // resets only after the carry ends.
            if (!rolled) {
                rolled = true;
                rollPassed = mob.method_6051().method_43058() < chance;
            }
            if (!rollPassed) {
                return false;
            }
            captor = carrier;
            return true;
        }
        // Not being carried. Reset for the next lift.
        grabY = Double.NaN;
        rolled = false;
        return false;
    }

    @Override
    public boolean method_6266() {
        // The goal always runs for exactly fleeTicks ticks, with no early exit.
        return activeTicks < fleeTicks;
    }

    @Override
    public void method_6269() {
        activeTicks = 0;
        reacted = false;
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        activeTicks++;
        // The reaction happens only on the first tick, and that tick does no fleeing.
        if (!reacted) {
            react();
            reacted = true;
            return;
        }
        // A flee point is looked for away from the captor's position; when none is found, nothing
        // is requested this tick.
        if (mob.method_5942().method_6357() && captor != null) {
            class_243 away = class_5532.method_31511(mob, 16, 7, captor.method_19538());
            if (away != null) {
                mob.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, fleeSpeed);
            }
        }
    }

    @Override
    public void method_6270() {
        captor = null;
        grabY = Double.NaN;
        rolled = false;
        activeTicks = 0;
        reacted = false;
        // Any earlier lift state is wiped so the next carry is measured from a fresh height.
        cooldown = cooldownTicks;
        mob.method_5942().method_6340();
    }

    /** The vehicle counts as a captor only while it targets this mob. */
    private boolean isHunting(class_1297 vehicle) {
        // A vehicle that targets nothing, or targets something else, is just a mount and triggers
        // nothing.
        return vehicle instanceof class_1308 hunter && hunter.method_5968() == mob;
    }

    private void react() {
        // Dismounting first frees the mob before it strikes or teleports.
        mob.method_5848();
        if (thunder) {
            strike();
        } else {
            Teleport.away(mob, teleportMin, teleportMax);
        }
    }

    private void strike() {
        // Strikes need a captor and a server world; without them the mob has still dismounted.
        if (captor == null || !(mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        class_1538 bolt = (class_1538) class_1299.field_6112.method_5883(level);
        if (bolt != null) {
            bolt.method_29495(class_243.method_24955(captor.method_24515()));
            // The bolt is marked with the true flag and placed at the captor's block, while damage
            // and fire are applied directly below.
            bolt.method_29498(true);
            level.method_8649(bolt);
        }
        // Damage is dealt from a source built on this mob, with the configured amount cast to
        // float.
        captor.method_5643(mob.method_48923().method_48809(), (float) damage);
        captor.method_5639(burnSeconds);
        // Shocked targets don't stay hunted.
        if (captor instanceof class_1308 mobCaptor && mobCaptor.method_5968() == mob) {
            Targets.clear(mobCaptor);
        }
        level.method_14199(class_2398.field_29644, mob.method_23317(), mob.method_23318() + mob.method_17682(),
                mob.method_23321(), 30, 0.4, 0.3, 0.4, 0.3);
        level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_14865, class_3419.field_15254, 0.7f, 1.4f);
    }
}
