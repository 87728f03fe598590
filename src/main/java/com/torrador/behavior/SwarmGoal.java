package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.Alarms;
import com.torrador.core.CleanupAware;
import com.torrador.core.ForceTrigger;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Allies;
import com.torrador.util.Anim;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/**
 * Swarm, leader-free: a bee takes off when it spots a player and circles that player in a ring
 * shared with the other bees of its swarm group.
 *
 * <ol>
 *   <li>{@code playerRange} — how close a player must come for a bee to take off.</li>
 *   <li>{@code cooldownTicks} — after a flight ends, the bee waits this long before flying
 *       again (longer when it got bored or stuck).</li>
 *   <li>{@code maxAllies} — maximum bees of the same swarm group circling one player.</li>
 * </ol>
 *
 * <p>Slot {@code i} of {@code n} circles the player phase-offset by {@code 2π·i/n}; each bee
 * eases toward its slot angle, so slots re-balance when bees join or leave. Orbiting bees are
 * pushed apart by a light separation vector, and each bee gets its own radius/height/bob offsets
 * ({@code radiusJitter}/{@code heightJitter}), seeded from its UUID.
 *
 * <p>While orbiting, the bee buzzes; close contact builds provocation, which turns the buzz
 * angry and finally raises an alarm against the player.
 *
 * <p><b>Species-keyed provocation.</b> When a player strikes a wild bee, every swarm group whose
 * kin species include the victim's species gets a provoked call against that player
 * ({@link #onStruck(class_1308, class_1309)}). Provoked calls reach out to {@code alertRange}
 * and are not ended by boredom.
 */
public final class SwarmGoal extends class_1352 implements CleanupAware {

    /** mob → the player it circles and the swarm group it belongs to. */
    private record Orbit(UUID player, Set<String> group) {}

    /**
     * Shared by all goals. Weak keys let a mob that left without stop or cleanup drop out. Entries
     * are otherwise removed in stop and cleanup.
     */
    private static final Map<class_1308, Orbit> ORBITING = new WeakHashMap<>();

    /** (swarm group, player) → call: expiry and whether it came from a strike. */
    private record CallKey(Set<String> group, UUID player) {}

    private record Call(long expires, boolean provoked) {}

    /**
     * Shared across all goals. Entries outlive the bees and are removed only on expiry sweep or
     * clearCalls.
     */
    private static final Map<CallKey, Call> CALLS = new ConcurrentHashMap<>();

    /** Species that count as kin for a swarm group, and how long a strike keeps the group provoked. */
    private record Kin(Set<String> species, int provokedTicks) {}
    private static final Map<Set<String>, Kin> KIN = new ConcurrentHashMap<>();

    private static final double ARRIVE_SLOWDOWN = 1.5; // slow inside this range of the target point
    private static final double MAX_SLOT_SHIFT = 0.08; // max slot-phase movement per tick (radians)
    private static final int STUCK_LIMIT_TICKS = 60;
    private static final double[] RADIUS_TRIES = {1.0, 0.6, 0.0};

    private final class_1308 mob;
    private final PokemonView view;

    private final Set<String> groupSpecies;
    private final double playerRange;
    private final double leashRange;
    private final double radius;
    private final double height;
    private final double angularSpeedDeg; // degrees per tick
    private final double flySpeed;
    private final double acceleration;
    private final double bobAmplitude;
    private final double radiusJitter;
    private final double heightJitter;
    private final double separation;
    private final int maxAllies;
    private final int scanIntervalTicks;
    private final boolean wildOnly;
    private final int cooldownTicks;
    private final int maxOrbitTicks;
    private final int boredCooldownTicks;
    private final boolean ignoreSneaking;
    private final double provokeRange;
    private final int provokeTicks;
    private final boolean provokeCreative;
    private final int buzzIntervalTicks;
    private final float buzzVolume;
    private final class_3414 buzzSound;
    private final class_3414 angrySound;
    private final List<String> animation;

    private final double chance;
    private final int checkIntervalTicks;
    private final int provokedTicks;
    private final double alertRange;

    // Per-bee randomized motion, rolled once from its UUID so it's stable for the bee's lifetime.
    private boolean traitsReady;
    private double myRadius;
    private double myHeight;
    private double bobFrequency;
    private double bobPhase;

    private class_1657 player;
    private final List<class_1308> mates = new ArrayList<>(); // live same-grove orbiters
    private int slotIndex; // my index among the orbiters
    private int slotTotal = 1; // orbiter count including me
    private double slotOffset; // accumulated rotation for this bee

    private class_243 velocity = class_243.field_1353;
    private int phaseTicks; // ticks spent in the current orbit
    private int stuckTicks;
    private int provoke;
    private int buzzTimer;
    private int cooldown;
    private int checkTimer;
    private boolean flightClaimed;

    public SwarmGoal(class_1308 mob, PokemonView view, Params params, Set<String> groupSpecies) {
        this.mob = mob;
        this.view = view;
        this.groupSpecies = groupSpecies;
        this.playerRange = params.getDouble("playerRange", 10);
        // Leash is never tighter than the take-off range, so a bee is not out of leash right after
        // starting. The default is 1.5× playerRange, which is 15.
        this.leashRange = Math.max(playerRange, params.getDouble("leashRange", playerRange * 1.5));
        this.radius = params.getDouble("radius", 3.0);
        this.height = params.getDouble("height", 2.0);
        this.angularSpeedDeg = params.getDouble("angularSpeed", 3.0);
        this.flySpeed = Math.max(0.02, params.getDouble("flySpeed", 0.2));
        this.acceleration = Math.max(0.005, params.getDouble("acceleration", 0.04));
        this.bobAmplitude = params.getDouble("bobAmplitude", 0.15);
        this.radiusJitter = Math.max(0, params.getDouble("radiusJitter", 0.6));
        this.heightJitter = Math.max(0, params.getDouble("heightJitter", 0.6));
        this.separation = Math.max(0, params.getDouble("separation", 1.0));
        this.maxAllies = Math.max(1, params.getInt("maxAllies", 8));
        this.scanIntervalTicks = Math.max(1, params.getInt("scanIntervalTicks", 20));
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 20));
        this.maxOrbitTicks = Math.max(0, params.getInt("maxOrbitTicks", 400));
        this.boredCooldownTicks = Math.max(0, params.getInt("boredCooldownTicks", 600));
        this.ignoreSneaking = params.getBoolean("ignoreSneaking", true);
        this.provokeRange = Math.max(0, params.getDouble("provokeRange", 0));
        this.provokeTicks = Math.max(0, params.getInt("provokeTicks", 100));
        this.provokeCreative = params.getBoolean("provokeCreative", false);
        this.buzzIntervalTicks = Math.max(0, params.getInt("buzzIntervalTicks", 100));
        this.buzzVolume = (float) params.getDouble("buzzVolume", 0.25);
        this.buzzSound = sound(params.getString("buzzSound", "minecraft:entity.bee.loop"), class_3417.field_20605);
        this.angrySound = sound(params.getString("angrySound", "minecraft:entity.bee.loop_aggressive"), class_3417.field_20604);
        this.animation = Anim.namesFor("swarm", params);
        this.chance = Math.max(0.0, Math.min(1.0, params.getDouble("chance", 1.0)));
        this.checkIntervalTicks = Math.max(2, params.getInt("checkIntervalTicks", 2));
        this.provokedTicks = Math.max(0, params.getInt("provokedTicks", 1200));
        // Provoked calls always reach at least as far as the normal scan.
        this.alertRange = Math.max(playerRange, params.getDouble("alertRange", 24.0));

        Set<String> kin = new HashSet<>(groupSpecies);
        kin.addAll(params.getStringSet("kinSpecies"));
        // Groups are keyed by set equality, so the last goal built for a group sets its kin and
        // provokedTicks. An empty group is never registered, so onStruck never reaches it.
        if (!groupSpecies.isEmpty()) KIN.put(groupSpecies, new Kin(Set.copyOf(kin), provokedTicks));

        // The goal claims these two controls, so goals needing either cannot run alongside it.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    private static class_3414 sound(String id, class_3414 fallback) {
        class_3414 sound = class_7923.field_41172.method_10223(new class_2960(id));
        return sound != null ? sound : fallback;
    }

    @Override
    public boolean method_6264() {
        // Cooldown only counts down while canStart is being polled.
        if (cooldown > 0) { cooldown--; return false; }
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null) return false;
        // A recent call for this group takes precedence over the ordinary player scan.
        class_1657 called = calledPlayer();
        if (called != null) {
            // orbitersOf excludes this bee, so joining keeps the total at most maxAllies.
            if (orbitersOf(called) >= maxAllies) return false;
            player = called;
            return true;
        }
        boolean forced = ForceTrigger.armed(mob, "swarm");
        if (!forced && --checkTimer > 0) return false;
        // Also reset on forced runs. A reset to interval/2 means a scan on every (interval/2)-th
        // call, for example every 10th call for 20. The minimum of 2 keeps this at least 1.
        checkTimer = checkIntervalTicks / 2;
        if (!forced && chance < 1.0 && mob.method_6051().method_43058() >= chance) return false;
        class_1657 candidate = nearestEligible();
        if (candidate == null) return false;
        if (orbitersOf(candidate) >= maxAllies) return false;
        player = candidate;
        // Record a non-provoked call so the rest of the group joins the same player for this round.
        if (maxOrbitTicks > 0) {
            // A calm call lasts one orbit round. With boredom off (0) no call is recorded, since
            // its expiry would already have passed.
            call(groupSpecies, candidate, mob.method_37908().method_8510() + maxOrbitTicks, false);
        }
        return true;
    }

    /** Nearest valid player within range that has an unexpired call for this group, if any. */
    private class_1657 calledPlayer() {
        if (CALLS.isEmpty()) return null;
        long now = mob.method_37908().method_8510();
        class_1657 best = null; double bestSqr = Double.MAX_VALUE;
        for (Map.Entry<CallKey, Call> e : CALLS.entrySet()) {
            // Expired calls are removed lazily here. The two-argument remove leaves an entry alone
            // if a newer call replaced it meanwhile.
            if (now >= e.getValue().expires()) { CALLS.remove(e.getKey(), e.getValue()); continue; }
            if (!e.getKey().group().equals(groupSpecies)) continue;
            class_1657 candidate = mob.method_37908().method_18470(e.getKey().player());
            if (candidate == null || !Players.isValid(candidate)) continue;
            boolean provoked = e.getValue().provoked();
            // Sneaking only hides a player from calm calls. Provoked calls find sneakers too.
            if (!provoked && ignoreSneaking && candidate.method_5715()) continue;
            double range = provoked ? alertRange : playerRange;
            double distSqr = candidate.method_5858(mob);
            if (distSqr <= range * range && distSqr < bestSqr) { bestSqr = distSqr; best = candidate; }
        }
        return best;
    }

    /** Did this player recently strike a bee of this swarm group's kin? */
    private boolean provokedBy(class_1657 target) {
        if (target == null) return false;
        Call call = CALLS.get(new CallKey(groupSpecies, target.method_5667()));
        // Checks expiry itself because expired entries stay in the map until calledPlayer sweeps
        // them.
        return call != null && call.provoked() && mob.method_37908().method_8510() < call.expires();
    }

    private static void call(Set<String> group, class_1657 target, long expires, boolean provoked) {
        CallKey key = new CallKey(group, target.method_5667());
        long now = target.method_37908().method_8510();
        Call old = CALLS.get(key);
        // An active provoked call is never downgraded by a calm one. A call of the same kind only
        // extends to the later expiry. A provoked call replaces a calm one with its own expiry,
        // even if that is earlier.
        if (old != null && now < old.expires()) {
            if (old.provoked() && !provoked) return;
            if (old.provoked() == provoked) expires = Math.max(expires, old.expires());
        }
        CALLS.put(key, new Call(expires, provoked));
    }

    /** A player struck a wild bee: every swarm group whose kin species include one of the
     * victim's species gets a provoked call against that player for its {@code provokedTicks}. */
    public static void onStruck(class_1308 victim, class_1309 attacker) {
        // Only valid players provoke. Other attackers are ignored.
        if (KIN.isEmpty() || !(attacker instanceof class_1657 player) || !Players.isValid(player)) return;
        // Owned victims never rally wild swarms.
        if (CobblemonBridge.isOwned(victim)) return;
        Set<String> species = CobblemonBridge.speciesIds(victim);
        if (species.isEmpty()) return;
        long now = victim.method_37908().method_8510();
        for (Map.Entry<Set<String>, Kin> e : KIN.entrySet()) {
            Kin kin = e.getValue();
            // A group whose provokedTicks is 0 never gets provoked calls.
            if (kin.provokedTicks() > 0 && !Collections.disjoint(kin.species(), species))
                call(e.getKey(), player, now + kin.provokedTicks(), true);
        }
    }

    /** Clears all pending calls. */
    public static void clearCalls() { CALLS.clear(); }

    @Override
    public boolean method_6266() {
        if (Riding.isBusy(mob) || mob.method_5968() != null) return false;
        // Ends when the player changes dimension.
        if (player == null || !Players.isValid(player) || player.method_37908() != mob.method_37908()) return false;
        // Give up when blocked for too long.
        if (stuckTicks > STUCK_LIMIT_TICKS) return false;
        boolean provoked = provokedBy(player);
        // Provoked bees ignore boredom; only calm swarms get tired of the same player.
        if (!provoked && bored()) return false;
        // Provoked bees follow out to alertRange when that is larger than the leash.
        double leash = provoked ? Math.max(leashRange, alertRange) : leashRange;
        return mob.method_5858(player) <= leash * leash;
    }

    @Override public boolean method_38846() { return true; } // tick every game tick for smooth flight

    @Override
    public void method_6269() {
        rollTraits();
        phaseTicks = 0;
        stuckTicks = 0;
        provoke = 0;
        velocity = class_243.field_1353;
        buzzTimer = nextBuzzDelay();
        // Register BEFORE computing the slot, so the very first slot calculation already sees
        // itself + every bee orbiting this player at the moment of activation.
        ORBITING.put(mob, new Orbit(player.method_5667(), groupSpecies));
        claimFlight();
        computeSlot();
        // Start each member where it already is so taking off never makes a bee skip a slot.
        double start =
                Math.atan2(mob.method_23321() - player.method_23321(), mob.method_23317() - player.method_23317()) - spin();
        slotOffset = start;
        Anim.play(mob, animation);
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        boolean scan = Allies.shouldScan(mob, scanIntervalTicks);
        if (scan) computeSlot();
        // Ease toward this bee's slot angle so slots absorb members leaving or entering.
        double desired = 2 * Math.PI * slotIndex / slotTotal;
        // Wrap the gap to ±180° so the bee takes the shorter way round. The step is capped at 0.08
        // rad (about 4.6°) per tick, so a half-turn move from slot 0 to π takes roughly 40 ticks.
        double shift = class_3532.method_15338(Math.toDegrees(desired - slotOffset));
        double step = class_3532.method_15350(Math.toRadians(shift), -MAX_SLOT_SHIFT, MAX_SLOT_SHIFT);
        slotOffset += step;

        steer(orbitSpot(slotOffset + spin()));
        face();
        tickProvoke();
        tickBuzz();
        // Cleared every tick so the flight never builds up fall damage.
        mob.field_6017 = 0.0F;
    }

    @Override
    public void method_6270() {
        // Bored or stuck bees wait longer before flying again.
        boolean wasBored = bored();
        boolean wasStuck = stuckTicks > STUCK_LIMIT_TICKS;
        releaseFlight();
        ORBITING.remove(mob);
        mates.clear();
        player = null;
        velocity = class_243.field_1353;
        cooldown = wasBored ? boredCooldownTicks
                : wasStuck ? Math.max(cooldownTicks, 100)
                : cooldownTicks;
    }

    /** Releases flight and the orbit entry when the goal is discarded without a normal stop. */
    @Override
    public void cleanup() {
        // Unlike stop, this sets no cooldown.
        releaseFlight();
        ORBITING.remove(mob);
    }

    /** Nearest valid player within range that notices this bee (skipping sneakers when configured). */
    private class_1657 nearestEligible() {
        class_1657 best = null;
        double bestSqr = playerRange * playerRange;
        for (class_1657 candidate : mob.method_37908().method_18456()) {
            if (!Players.isValid(candidate)) continue;
            if (ignoreSneaking && candidate.method_5715()) continue;
            double distSqr = candidate.method_5858(mob);
            if (distSqr <= bestSqr && Players.notices(mob, candidate, playerRange, distSqr)) {
                bestSqr = distSqr;
                best = candidate;
            }
        }
        return best;
    }

    /** How many other live bees of this group are circling this player. */
    private int orbitersOf(class_1657 target) {
        int count = 0;
        for (Map.Entry<class_1308, Orbit> e : ORBITING.entrySet()) {
            class_1308 other = e.getKey();
            // Counts only live bees of the same group on the same level circling this player.
            if (other != mob && other.method_5805() && other.method_37908() == mob.method_37908()
                    && e.getValue().player().equals(target.method_5667())
                    && e.getValue().group().equals(groupSpecies)) {
                count++;
            }
        }
        return count;
    }

    /** Boredom: this round has lasted long enough ({@code maxOrbitTicks}) — go rest. */
    private boolean bored() {
        // maxOrbitTicks of 0 turns boredom off.
        return maxOrbitTicks > 0 && phaseTicks > maxOrbitTicks;
    }

    /** Orbit rotation from world time (radians), shared by all orbiters. */
    private double spin() {
        // World time times degrees per tick, wrapped to 360, is the same for every bee with the
        // same speed, so slots keep their spacing. For example, time 1000 at 3°/tick gives 3000 %
        // 360 = 120°.
        return Math.toRadians(mob.method_37908().method_8510() * angularSpeedDeg % 360.0);
    }

    /** This bee's unique flight traits, seeded from its UUID so they're stable for its lifetime. */
    private void rollTraits() {
        if (traitsReady) return;
        traitsReady = true;
        UUID id = mob.method_5667();
        // Seeded from the UUID halves, so a bee gets the same traits each time it is rolled.
        Random random = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits());
        // Defaults give a radius of 2.4 to 3.6 and a height of 1.4 to 2.6. Only the radius has a
        // floor (0.8).
        myRadius = Math.max(0.8, radius + (random.nextDouble() * 2 - 1) * radiusJitter);
        myHeight = height + (random.nextDouble() * 2 - 1) * heightJitter;
        // 0.12 to 0.24 rad/tick is a bob period of about 26 to 52 ticks.
        bobFrequency = 0.12 + random.nextDouble() * 0.12; // radians/tick
        bobPhase = random.nextDouble() * Math.PI * 2;
    }

    /** Where on the orbit ring this angle lies, preferring the largest radius that fits. */
    private class_243 orbitSpot(double angle) {
        double bob = Math.sin(phaseTicks * bobFrequency + bobPhase) * bobAmplitude;
        class_243 center = player.method_19538();
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);
        // Try the full radius, then 60%, then 0, which hovers straight above the player.
        for (double scale : RADIUS_TRIES) {
            class_243 spot = center.method_1031(dx * myRadius * scale, myHeight + bob, dz * myRadius * scale);
            if (fits(spot)) return spot;
        }
        // Nothing fits: fall back to the full radius.
        return center.method_1031(dx * myRadius, myHeight + bob, dz * myRadius);
    }

    /** Does this bee's collision box fit at the candidate (no collision with terrain/blocks)? */
    private boolean fits(class_243 spot) {
        return mob.method_37908().method_8587(mob,
                mob.method_5829().method_997(spot.method_1020(mob.method_19538())));
    }

    /** Accelerate toward the orbit point (slowing into arrival), separate from mates, then fly. */
    private void steer(class_243 spot) {
        class_243 toSpot = spot.method_1020(mob.method_19538());
        double distance = toSpot.method_1033();
        // Full flySpeed beyond 1.5 blocks, scaled down inside it: 0.75 blocks away gives half
        // speed. Near-zero distances give no pull, which avoids dividing by almost zero.
        class_243 desired = distance < 1.0E-4 ? class_243.field_1353
                : toSpot.method_1021(flySpeed * Math.min(1.0, distance / ARRIVE_SLOWDOWN) / distance);

        desired = desired.method_1019(separationPush());

        class_243 change = desired.method_1020(velocity);
        double changeLen = change.method_1033();
        // Velocity changes by at most `acceleration` per tick. At 0.04, reaching 0.2 from rest
        // takes 5 ticks.
        if (changeLen > acceleration) change = change.method_1021(acceleration / changeLen);
        velocity = velocity.method_1019(change);

        if (velocity.method_1027() > 1.0E-6) {
            class_243 before = mob.method_19538();
            mob.method_5784(class_1313.field_6308, velocity);
            // Blocked while still away from the target: count it as stuck; too many stuck ticks
            // end the orbit.
            class_243 travel = mob.method_19538().method_1020(before);
            // Blocked means it covered less than half the intended distance (0.25 on squared
            // lengths) while still more than a block from the spot.
            boolean blocked = distance > 1.0 && travel.method_1027() < velocity.method_1027() * 0.25;
            // Keep only the motion that actually happened, so speed pushed into a wall is lost.
            velocity = travel;
            if (blocked) {
                stuckTicks++;
                // A small upward nudge to climb over the obstruction.
                velocity = velocity.method_1031(0, acceleration * 2, 0); // try to climb over the obstruction
            } else if (stuckTicks > 0) {
                stuckTicks--;
            }
        }
        // Movement is applied directly above; keep the entity's own velocity cleared.
        mob.method_18799(class_243.field_1353);
    }

    /** Sum of small pushes away from same-grove mates closer than {@link #separation}. */
    private class_243 separationPush() {
        if (separation <= 0 || mates.isEmpty()) return class_243.field_1353;
        class_243 push = class_243.field_1353;
        for (class_1308 mate : mates) {
            if (!mate.method_5805()) continue;
            class_243 away = mob.method_19538().method_1020(mate.method_19538());
            double dist = away.method_1033();
            // Coincident bees have no direction to push along, so they are skipped.
            if (dist < separation && dist > 0.001) {
                // Strength runs from 1 at contact down to 0 at `separation`, along the unit
                // direction away from the mate. With separation 1.0, a mate 0.5 away pushes 0.5 ×
                // flySpeed/2 = 0.05 at defaults.
                push = push.method_1019(away.method_1021((separation - dist) / (dist * separation)));
            }
        }
        return push.method_1021(flySpeed * 0.5);
    }

    /** Turn the body and head toward the player (at most 20° per tick) and look at it. */
    private void face() {
        double dx = player.method_23317() - mob.method_23317();
        double dz = player.method_23321() - mob.method_23321();
        // Converts the atan2 angle to the entity yaw convention, which is offset by 90°.
        float yaw = (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float turned = class_3532.method_15388(mob.method_36454(), yaw, 20.0F);
        mob.method_36456(turned);
        mob.field_6283 = turned;
        mob.method_5847(turned);
        mob.method_5988().method_6226(player, 30.0F, 30.0F);
    }

    /** Recount live bees orbiting this player and this bee's slot among them. */
    private void computeSlot() {
        mates.clear();
        List<Integer> ids = new ArrayList<>();
        ids.add(mob.method_5628());
        UUID target = player.method_5667();
        for (class_1308 ally : Allies.nearby(mob,
                (provokedBy(player) ? alertRange : playerRange) + radius + radiusJitter + 2.0,
                groupSpecies, 24)) {
            Orbit orbit = ORBITING.get(ally);
            if (orbit != null && orbit.player().equals(target)) {
                mates.add(ally);
                ids.add(ally.method_5628());
            }
        }
        // Every orbiter sorts the same entity ids, its own included, so each gets a distinct index
        // from the same ordering.
        Collections.sort(ids);
        slotTotal = ids.size();
        slotIndex = ids.indexOf(mob.method_5628());
    }

    /**
     * After {@code provokeTicks} of close contact (or while provoked), show anger particles, play
     * the angry sound and raise an alarm against the player. Without contact the counter decays.
     */
    private void tickProvoke() {
        // provokeRange defaults to 0, which turns provocation off even for provoked bees.
        if (provokeRange <= 0 || provokeTicks <= 0) return;
        // Parsed as provoked OR (within range AND not sneaking).
        boolean contact = provokedBy(player)
                || mob.method_5858(player) <= provokeRange * provokeRange && !player.method_5715();
        // Creative players only count when provokeCreative is set.
        if (contact && !provokeCreative && player.method_7337()) contact = false;
        provoke = contact ? provoke + 1 : Math.max(0, provoke - 2); // escaping decays faster than it builds
        if (provoke < provokeTicks) return;
        // While provoked, contact is constant, so the alarm repeats every provokeTicks.
        provoke = 0; // rearm for a later charge after escape

        if (mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_11231,
                    mob.method_23317(), mob.method_23318() + mob.method_17682() + 0.3, mob.method_23321(),
                    2, 0.2, 0.1, 0.2, 0.0);
        }
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                angrySound, class_3419.field_15251, Math.min(1.0f, buzzVolume * 2), 1.3f);
        // Alarm the grove and the pack against this player.
        Alarms.publish(mob, player);
        PackGoal.lease(mob, player);
    }

    private float provokeProgress() {
        if (provokeRange <= 0 || provokeTicks <= 0) return 0.0F;
        return Math.min(1.0F, (float) provoke / provokeTicks);
    }

    private void tickBuzz() {
        if (buzzIntervalTicks <= 0 || --buzzTimer > 0) return;
        float progress = provokeProgress();
        // Any provocation halves the wait between buzzes, with a floor of 10 ticks. Above 35%
        // progress the angry sound plays.
        buzzTimer = progress > 0.0F ? Math.max(10, nextBuzzDelay() / 2) : nextBuzzDelay();
        class_3414 sound = progress > 0.35F ? angrySound : buzzSound;
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                sound, class_3419.field_15254, buzzVolume,
                0.9f + mob.method_6051().method_43057() * 0.4f + progress * 0.5f);
    }

    private int nextBuzzDelay() {
        if (buzzIntervalTicks <= 0) return Integer.MAX_VALUE;
        // Delay falls between interval/2 and 1.5×interval: 50 to 150 ticks at the default of 100.
        return buzzIntervalTicks / 2 + mob.method_6051().method_43048(buzzIntervalTicks + 1);
    }

    /**
     * Reserve the mob with the TCWorldReborn compat and switch it to free flight while this goal
     * controls it.
     */
    private void claimFlight() {
        // The flag makes reserve and release happen once per claim, however often start, stop and
        // cleanup run.
        if (flightClaimed) return;
        flightClaimed = true;
        TCWorldRebornCompat.reserve(mob);
        mob.method_5875(true);
        mob.field_5960 = false;
        mob.method_5942().method_6340();
    }

    private void releaseFlight() {
        if (!flightClaimed) return;
        flightClaimed = false;
        // Undoes the gravity switch from claimFlight and clears fall distance so landing does no
        // damage.
        mob.method_5875(false);
        mob.field_6017 = 0.0F;
        TCWorldRebornCompat.release(mob);
    }
}
