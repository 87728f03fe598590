/*
 * Runs while Gondola.holds reports that this unowned mob is carrying someone, as a three-phase
 * flight. RISE lifts the mob straight up toward riseTargetY. WANDER drifts it in random horizontal
 * directions with a slight sway until the drawn carryTicks runs out. RELEASE drops the passenger
 * through Gondola and sets finished. While it runs, method_5875 and field_5960 are set true,
 * TCWorldRebornCompat holds a reservation and CsData busy marks are refreshed; method_6270 undoes
 * these and drops the passenger again. onInteract filters player interactions and hands accepted
 * ones to Gondola.grab.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Gondola;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Wild drifloon carry: once a player has grabbed on, the mob rises, drifts around for a random time
 * with the player hanging below it, then lets go.
 */
public final class DriftloonCarryGoal extends class_1352 {
    private enum Phase { RISE, WANDER, RELEASE }

    private final class_1308 mob;
    private final PokemonView view;
    private final double riseHeight;
    private final double ascendSpeed;
    private final double wanderSpeed;
    private final int wanderIntervalTicks;
    private final double swayAmplitude;
    private final int minCarryTicks;
    private final int maxCarryTicks;
    private final double hangDistance;

    private Phase phase = Phase.RISE;
    /**
     * Zero until the first WANDER tick picks a direction.
     */
    private class_243 direction = class_243.field_1353;
    private double riseTargetY;
    private int directionTimer;
    private int carryTicks;
    private int phaseTicks;
    /**
     * Set only by RELEASE; it makes method_6266 return false.
     */
    private boolean finished;

    public DriftloonCarryGoal(class_1308 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.riseHeight = p.getDouble("riseHeight", 12.0);
        this.ascendSpeed = p.getDouble("ascendSpeed", 0.18);
        this.wanderSpeed = p.getDouble("wanderSpeed", 0.15);
        this.wanderIntervalTicks = Math.max(10, p.getInt("wanderIntervalTicks", 40));
        this.swayAmplitude = p.getDouble("swayAmplitude", 0.03);
        this.minCarryTicks = Math.max(20, p.getInt("minCarryTicks", 100));
        // At least minCarryTicks, so the bound used in method_6269 is never below 1.
        this.maxCarryTicks = Math.max(minCarryTicks, p.getInt("maxCarryTicks", 600));
        this.hangDistance = p.getDouble("hangDistance", 2.0);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        if (view.owned()) return false;
        return Gondola.holds(mob);
    }

    @Override
    public boolean method_6266() {
        return !finished && Gondola.holds(mob);
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        phase = Phase.RISE;
        phaseTicks = 0;
        finished = false;
        // The bound is max - min + 1 (501 with defaults), so carryTicks falls between 100 and 600.
        // It also counts down during RISE, so a long climb eats wander time.
        carryTicks = minCarryTicks + mob.method_6051().method_43048(maxCarryTicks - minCarryTicks + 1);
        // Fixed once from the starting height; it is not recomputed mid-flight.
        riseTargetY = computeRiseTargetY();

        Gondola.adopt(mob, hangDistance);

        mob.method_5875(true);
        mob.field_5960 = true;
        TCWorldRebornCompat.reserve(mob);
        CsData.markBusy(mob, 60);
        BehaviorIcons.show(mob);

        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), class_3417.field_14869,
                class_3419.field_15254, 0.6f, 1.3f);
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        carryTicks--;
        // Refreshed at phaseTicks 1, 21, 41 and so on; since phaseTicks resets on each phase
        // change, the refresh also runs on the first tick of every phase.
        if (phaseTicks % 20 == 1) {
            CsData.markBusy(mob, 60);
        }
        switch (phase) {
            case RISE -> tickRise();
            case WANDER -> tickWander();
            case RELEASE -> tickRelease();
        }
    }

    @Override
    public void method_6270() {
        releasePassenger();
        mob.field_5960 = false;
        mob.method_5875(false);
        TCWorldRebornCompat.release(mob);
        CsData.clearBusy(mob);
        phase = Phase.RISE;
        phaseTicks = 0;
        finished = false;
    }

    private void tickRise() {
        // Climbs ascendSpeed per tick without collision checks, capped at riseTargetY. The
        // defaults, 12 blocks at 0.18, take about 67 ticks.
        double nextY = Math.min(riseTargetY, mob.method_23318() + ascendSpeed);
        mob.method_5814(mob.method_23317(), nextY, mob.method_23321());
        mob.method_18799(class_243.field_1353);

        // The 0.05 tolerance lets the exact cap above end the rise even with rounding.
        if (nextY >= riseTargetY - 0.05) {
            phase = Phase.WANDER;
            phaseTicks = 0;
            directionTimer = 0;
        }
    }

    private void tickWander() {
        if (carryTicks <= 0) {
            phase = Phase.RELEASE;
            phaseTicks = 0;
            return;
        }
        // directionTimer is 0 on entering WANDER, so a direction is drawn on the first tick and
        // every wanderIntervalTicks after that.
        if (--directionTimer <= 0) {
            directionTimer = wanderIntervalTicks;
            double angle = mob.method_6051().method_43058() * Math.PI * 2;
            direction = new class_243(Math.cos(angle), 0, Math.sin(angle));
        }

        // The sway has a period of about 126 ticks.
        double sway = Math.sin(phaseTicks * 0.05) * swayAmplitude;
        double nextX = mob.method_23317() + direction.field_1352 * wanderSpeed;
        double nextY = mob.method_23318() + sway;
        double nextZ = mob.method_23321() + direction.field_1350 * wanderSpeed;

        var level = mob.method_37908();
        var candidate = mob.method_5829().method_989(
                nextX - mob.method_23317(), nextY - mob.method_23318(), nextZ - mob.method_23321());
        // A 0.7-wide, 1.8-tall box whose bottom is hangDistance below the mob's next y, standing
        // for the hanging player.
        var passengerBox = new class_238(
                nextX - 0.35, nextY - hangDistance, nextZ - 0.35,
                nextX + 0.35, nextY - hangDistance + 1.8, nextZ + 0.35);
        // The mob moves only if both it and the passenger box fit. Otherwise it holds still while
        // keeping its direction until the timer draws a new one.
        if (level.method_8587(mob, candidate) && level.method_18026(passengerBox)) {
            mob.method_5814(nextX, nextY, nextZ);
        }
        mob.method_18799(class_243.field_1353);
    }

    private void tickRelease() {
        releasePassenger();
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), class_3417.field_14869,
                class_3419.field_15254, 0.5f, 0.8f);
        // method_6266 now returns false; method_6270 calls Gondola.drop again.
        finished = true;
    }

    private void releasePassenger() {
        Gondola.drop(mob);
    }

    private double computeRiseTargetY() {
        // Keeps the flight 8 blocks below the level's method_31600 value, even if riseHeight would
        // go higher.
        double ceilingY = mob.method_37908().method_31600() - 8.0;
        return Math.min(mob.method_23318() + riseHeight, ceilingY);
    }

    /**
     * Interaction entry point: a non-sneaking player with an empty main hand grabs on to a wild,
     * idle mob that has the {@code drifloon_carry} behavior.
     */
    public static boolean onInteract(class_1657 player, class_1268 hand, class_1297 entity) {
        // Checks run in order: main hand only, not sneaking, a class_1308 with the drifloon_carry
        // behavior, not owned or busy, a valid unmounted player, an empty hand.
        if (hand != class_1268.field_5808) return false;
        if (player.method_5715()) return false;
        if (!(entity instanceof class_1308 mob)) return false;
        if (!BehaviorTracker.idsFor(mob).contains("drifloon_carry")) return false;
        if (CobblemonBridge.isOwned(mob) || Riding.isBusy(mob)) return false;
        if (!Players.isValid(player) || player.method_5765()) return false;
        if (!player.method_5998(hand).method_7960()) return false;

        return Gondola.grab(mob, player);
    }
}
