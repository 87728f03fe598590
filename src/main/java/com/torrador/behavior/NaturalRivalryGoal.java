/*
 * Runs short fights between this mob and the nearest unowned rival-species mob it can see. The
 * start check scans at most once per scanIntervalTicks, and start tags both sides with the rivalry
 * role and this mob with a busy window. Each tick chases the rival, hits through InstinctEvents
 * every 20 ticks within reach, and checks both health ratios. If this mob drops first it switches
 * to a timed retreat with a restarted speed ramp; if the rival drops first it is sent fleeing and
 * the goal finishes. Stop spares and untags the rival when not retreating, clears this mob's marks
 * and sets the cooldown.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5532;

/**
 * Picks short skirmishes with nearby unowned mobs of configured rival species.
 * Movement speed ramps up from {@code startSpeed} over
 * {@code accelerationTicks}; once either side drops below
 * {@code retreatHealth} the fight ends and the weaker side flees.
 */
public final class NaturalRivalryGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final double speed;
    private final double startSpeed;
    private final int accelerationTicks;
    private final double retreatSpeedFactor;
    private final float damage;
    private final int skirmishTicks;
    private final int cooldownTicks;
    private final int scanIntervalTicks;
    private final double retreatHealth;
    /**
     * Species ids taken from params; an empty set makes the start check always fail.
     */
    private final Set<String> rivals;
    private final int retreatTicks;

    /**
     * Assigned by the start check and cleared to null in stop.
     */
    private class_1308 rival;
    private long until;
    private long nextHit;
    private long nextRepath;
    private long readyAt;
    /**
     * Game time the speed ramp counts from; reset at start and again when a retreat begins.
     */
    private long rampFrom;
    /**
     * While retreating, the goal lives until the retreat timer ends regardless of the rival's
     * state.
     */
    private boolean retreating;
    /**
     * Set once the rival is beaten, so the next keep-going check fails and stop runs.
     */
    private boolean finished;

    public NaturalRivalryGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.range = Math.max(4.0, params.getDouble("detectRange", 12.0));
        this.speed = Math.max(0.6, params.getDouble("speed", 1.1));
        // startSpeed is clamped to at most speed, so the ramp never slows the mob down; for
        // example, 1.5 with speed 1.1 becomes 1.1.
        this.startSpeed = Math.max(0.3, Math.min(speed, params.getDouble("startSpeed", 0.7)));
        this.accelerationTicks = Math.max(1, params.getInt("accelerationTicks", 30));
        this.retreatSpeedFactor = Math.max(0.5, params.getDouble("retreatSpeedFactor", 1.05));
        this.damage = (float) Math.max(0.5, params.getDouble("damage", 2.0));
        this.skirmishTicks = Math.max(40, params.getInt("skirmishTicks", 120));
        this.cooldownTicks = Math.max(100, params.getInt("cooldownTicks", 600));
        this.scanIntervalTicks = Math.max(20, params.getInt("scanIntervalTicks", 60));
        this.retreatHealth = Math.max(0.1, Math.min(0.9, params.getDouble("retreatHealth", 0.4)));
        this.rivals = params.getStringSet("rivals");
        this.retreatTicks = Math.max(40, params.getInt("retreatTicks", 100));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (rivals.isEmpty()) return false;
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // Set before any other check, so even a failed check is throttled for scanIntervalTicks.
        readyAt = now + scanIntervalTicks;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob)
                || CsData.exhausted(mob) || CsData.engaged(mob)) return false;
        List<class_1308> found = mob.method_37908().method_8390(class_1308.class,
                mob.method_5829().method_1014(range), this::isRival);
        if (found.isEmpty()) return false;
        // Sorted by squared distance to this mob, so the closest rival is picked.
        found.sort(Comparator.comparingDouble(mob::method_5858));
        rival = found.get(0);
        return true;
    }

    @Override
    public boolean method_6266() {
        if (finished || rival == null || Riding.isBusy(mob)) return false;
        // During a retreat, only the timer decides.
        if (retreating) return mob.method_37908().method_8510() < until;
        return rival.method_5805() && mob.method_37908().method_8510() < until
                && !thirdPartyHit() && !CobblemonBridge.isBattling(rival);
    }

    @Override
    public void method_6269() {
        until = mob.method_37908().method_8510() + skirmishTicks;
        nextHit = 0;
        nextRepath = 0;
        rampFrom = mob.method_37908().method_8510();
        retreating = false;
        finished = false;
        CsData.markBusy(mob, skirmishTicks);
        CsData.markRole(mob, "rivalry", skirmishTicks);
        CsData.markRole(rival, "rivalry", skirmishTicks);
        mob.method_37908().method_8396(null, mob.method_24515(), class_3417.field_14575,
                class_3419.field_15254, 0.7f, 0.9f);
    }

    @Override
    public void method_6268() {
        if (rival == null || !(mob.method_37908() instanceof class_3218 level)) return;
        long now = level.method_8510();

        if (retreating) {
            double fleeSpeed = ramp(now, speed * retreatSpeedFactor);
            // Repaths every 20 ticks, or sooner when the path is done. Between repaths only the
            // speed of the current path is updated, so the ramp still takes effect.
            if (now >= nextRepath || mob.method_5942().method_6357()) {
                nextRepath = now + 20;
                fleeFrom(mob, rival, fleeSpeed);
            } else if (!mob.method_5942().method_6357()) {
                mob.method_5942().method_6344(fleeSpeed);
            }
            return;
        }

        // Either side hurting enough ends the fight — the winner lets go.
        if (mob.method_6032() <= mob.method_6063() * retreatHealth) {
            // At or below retreatHealth × max health, for example 8 of 20 at 0.4, this mob becomes
            // the fleeing side for retreatTicks.
            retreating = true;
            until = now + retreatTicks;
            nextRepath = now + 20;
            rampFrom = now; // the retreat starts again from startSpeed
            spare(rival, mob);
            CsData.markBusy(mob, retreatTicks);
            CsData.clearRole(mob, "rivalry");
            CsData.clearRole(rival, "rivalry");
            // The first flee runs at startSpeed; later repaths use the ramp.
            fleeFrom(mob, rival, startSpeed);
            return;
        }
        // Checked after this mob's own health, so when both are low, this mob is the one that
        // retreats.
        if (rival.method_6032() <= rival.method_6063() * retreatHealth) {
            spare(mob, rival);
            CsData.markBusy(rival, retreatTicks);
            CsData.clearRole(rival, "rivalry");
            if (rival instanceof class_1314 peer) {
                // The beaten rival flees at the midpoint of startSpeed and speed, 0.9 with
                // defaults. A rival that isn't this kind of mob only has its targeting cleared.
                fleeFrom(peer, mob, (startSpeed + speed) * 0.5);
            }
            // stop then runs spare and clears the rival's role a second time, since retreating is
            // false.
            finished = true;
            return;
        }

        mob.method_5988().method_6226(rival, 30.0f, 30.0f);
        double chaseSpeed = ramp(now, speed);
        if (now >= nextRepath) {
            // The chase repaths every 10 ticks, twice as often as the retreat.
            nextRepath = now + 10;
            mob.method_5942().method_6335(rival, chaseSpeed);
        } else if (!mob.method_5942().method_6357()) {
            mob.method_5942().method_6344(chaseSpeed);
        }

        // Reach is 1.2 plus half of each mob's width. For example, two 0.6-wide mobs give 1.8,
        // compared squared against 3.24.
        double reach = 1.2 + mob.method_17681() * 0.5 + rival.method_17681() * 0.5;
        if (now < nextHit || mob.method_5858(rival) > reach * reach) return;
        nextHit = now + 20;
        // Skipped when the rival's health minus damage is 1 or less; nextHit has already been
        // advanced, so the next attempt waits 20 ticks.
        if (rival.method_6032() - damage <= 1.0f) return;
        // Captured as locals for the lambda, which InstinctEvents.action receives together with
        // the attacker and the action id.
        final class_1308 victim = rival;
        class_1314 attacker = mob;
        InstinctEvents.action(attacker, "natural_rivalry", () -> {
            victim.method_5643(level.method_48963().method_48812(attacker), damage);
            victim.method_6005(0.3, attacker.method_23317() - victim.method_23317(),
                    attacker.method_23321() - victim.method_23321());
            level.method_14199(class_2398.field_11205, victim.method_23317(),
                    victim.method_23318() + victim.method_17682() * 0.5, victim.method_23321(),
                    5, 0.2, 0.2, 0.2, 0.1);
            level.method_8396(null, attacker.method_24515(), class_3417.field_14840,
                    class_3419.field_15254, 0.5f, 1.1f);
        });
    }

    /** Linear ramp from startSpeed to the given top speed over accelerationTicks. */
    private double ramp(long now, double top) {
        // t runs from 0 to 1, and negative elapsed time counts as 0. For example, startSpeed 0.7,
        // top 1.1 and accelerationTicks 30 give 0.7 + 0.4 × 0.5 = 0.9 after 15 ticks.
        double t = Math.min(1.0, (double) Math.max(0L, now - rampFrom) / accelerationTicks);
        // A top below startSpeed is raised to it, so the result never falls under startSpeed.
        return startSpeed + (Math.max(startSpeed, top) - startSpeed) * t;
    }

    private static void spare(class_1308 winner, class_1308 loser) {
        // Clears each side's target only when it points at the other, then halts the winner's
        // navigation.
        Targets.clearIf(winner, loser);
        Targets.clearIf(loser, winner);
        winner.method_5942().method_6340();
    }

    /** Route away from the given threat (works on any goal-driven mob). */
    private static void fleeFrom(class_1314 runner, class_1308 threat, double speed) {
        class_243 away = class_5532.method_31511(runner, 12, 5, threat.method_19538());
        if (away != null) runner.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, speed);
    }

    /** A third mob recently hit us but it isn't our quarry: the skirmish is off. */
    private boolean thirdPartyHit() {
        class_1309 hurtBy = mob.method_6065();
        return hurtBy != null && hurtBy != rival && hurtBy.method_5805()
                && mob.field_6012 - mob.method_6117() < 60;
    }

    @Override
    public void method_6270() {
        // When retreating, the rival was already spared and untagged as the retreat began.
        if (rival != null && !retreating) {
            spare(mob, rival);
            CsData.clearRole(rival, "rivalry");
        }
        rival = null;
        retreating = false;
        finished = false;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        CsData.clearRole(mob, "rivalry");
        // The cooldown starts here, covering both the retreat and the beaten-rival endings.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Cleanup clears only this mob's marks and leaves the rival's role in place.
        CsData.clearBusy(mob);
        CsData.clearRole(mob, "rivalry");
    }

    private boolean isRival(class_1308 other) {
        if (other == mob || !other.method_5805() || Riding.isBusy(other)) return false;
        if (CobblemonBridge.isOwned(other) || CobblemonBridge.isBattling(other)) return false;
        boolean match = false;
        // A mob matches if any of its species ids is in the rivals set; the sight check runs only
        // after a match.
        for (String id : CobblemonBridge.speciesIds(other)) {
            if (rivals.contains(id)) {
                match = true;
                break;
            }
        }
        return match && mob.method_6057(other);
    }
}
