/*
 * An AI goal that, each time it is polled, decides whether this Pokémon should react to a threat,
 * then runs one of three responses until it ends or the threat dies. method_6264 applies the gates
 * (cooldown, ownership, riding, dormancy, protection, role and health) and picks a threat in
 * priority order: fresh hit or health drop, hunter, feared species, ally alarm, approaching
 * player, and last a CsData request. method_6269 records the handled hit, marks the Pokémon busy
 * and sets up the mode; method_6268 dispatches to tickHide, tickFly or tickFlee, which set
 * `finished`. method_6270 undoes flight, sprint and busy state and arms the cooldown.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.Alarms;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.Dormancy;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.platform.Platform;
import com.torrador.util.Allies;
import com.torrador.util.Anim;
import com.torrador.util.BlockScan;
import com.torrador.util.CsData;
import com.torrador.util.Friendship;
import com.torrador.util.Players;
import com.torrador.util.ProximityFear;
import com.torrador.util.Riding;
import com.torrador.util.Sprint;
import com.torrador.util.Teleport;
import com.torrador.util.Threats;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_5532;
import net.minecraft.class_7923;

/** Reacts to a recent attacker, a hunter, a feared species, an ally alarm, a nearby player, or a
 *  requested threat. Three responses: FLEE (sprint away; optionally teleport out of trouble),
 *  FLY (rise → drift away → descend), and HIDE (run to nearby cover and wait it out). Fleeing
 *  Pokémon can also raise an alarm for allies and pull toward their flock. */
public final class ThreatResponseGoal extends class_1352 {

    /**
     * Response is the configured default; the per-activation choice lives in `mode` and can differ
     * from it.
     */
    private enum Response { FLEE, FLY, HIDE }
    private enum FlyPhase { RISE, DRIFT, DESCEND }

    /**
     * Default for the scanIntervalTicks parameter, which the constructor raises to at least 2.
     */
    private static final int SCAN_INTERVAL = 20;
    private static final int TELEPORT_TRIES = 16;
    /** How long a published alarm stays relevant (three seconds). */
    private static final int ALLY_ALARM_TTL_TICKS = 60;
    /** At most this many flockmates contribute to the cohesion centroid. */
    private static final int COHESION_ALLY_LIMIT = 8;
    /** A Pokémon with a non-guarding role keeps it while its health is above this fraction of max. */
    private static final float ROLE_HOLD_HEALTH = 0.25f;

    private final class_1314 mob;
    private final PokemonView view;
    private final Response response;
    private final boolean wildOnly;
    private final boolean csOnly;
    private final double triggerRange;
    private final double fleeHealthFraction;
    private final int cooldownTicks;
    private final Set<String> fearSpecies;
    private final double fearRange;
    private final double allyAlarmRange;
    private final Set<String> allyAlarmGroup;
    private final boolean cohesion;
    private final boolean flockAlarm;
    private final String alarmSound;
    private final int scanInterval;
    private final int hideTicks;
    private final int hideSearchRadius;
    private final boolean allowSprint;
    private final boolean approachingOnly;
    private final double maxSpeedMultiplier;
    private final double immediateRange;
    private final double calmRetriggerRange;
    private final int approachConfirmTicks;
    /**
     * Tracks player approach for the nearest-player check in method_6264; method_6270 tells it to
     * rest on a player who was the threat.
     */
    private final ProximityFear proximity = new ProximityFear();
    /** The requested reaction to acknowledge on start (null when the threat came from elsewhere). */
    private CsData.Reaction consumedReaction;
    /** Absolute world time until which this response marks the Pokémon busy. */
    private long busyUntil;

    // FLEE
    private final double fleeSpeed, speedBonus;
    private final double fleeStartSpeed;
    private final int fleeAccelerationTicks;
    private final double fleeDistance;
    private final int maxFleeTicks;
    private final boolean teleport;
    private final double teleportRange;
    private final int teleportCooldownTicks;
    // FLY
    private final double riseHeight, ascendSpeed, flySpeed, flyDistance;
    private final int maxFlyTicks;
    private final double descendSpeed;

    /**
     * Reset from `response` on every scan, then possibly switched by csRequestedThreat, or from
     * HIDE to FLEE in method_6269 when no cover is found.
     */
    private Response mode = Response.FLEE;
    private class_2338 hideSpot;
    private boolean hidden;
    private class_1309 threat;
    private class_243 escape;
    private double startX, startZ;
    private double riseTargetY, descendTargetY;
    private FlyPhase flyPhase;
    /**
     * cooldown only counts down inside method_6264, so it measures polls of this goal rather than
     * world time.
     */
    private int scanTimer, phaseTicks, teleportTimer, cooldown;
    /**
     * Starts at Integer.MIN_VALUE so the first hit always counts as unhandled; method_6269 stores
     * the hurt time it reacted to so the same hit cannot retrigger.
     */
    private int handledHurt = Integer.MIN_VALUE;
    private boolean finished;

    public ThreatResponseGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        String resp = params.getString("response", "flee");
        // Matching is case-insensitive, and any value other than "fly" or "hide" falls back to
        // FLEE.
        this.response = "fly".equalsIgnoreCase(resp) ? Response.FLY
                : "hide".equalsIgnoreCase(resp) ? Response.HIDE : Response.FLEE;
        this.csOnly = params.getBoolean("csOnly", false);
        this.hideTicks = Math.max(20, params.getInt("hideTicks", 100));
        this.hideSearchRadius = Math.max(2, params.getInt("hideSearchRadius", 8));
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.triggerRange = params.getDouble("triggerRange", 10.0);
        this.fleeHealthFraction = params.getDouble("fleeHealthFraction", 0.5);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 100));
        this.fearSpecies = params.getStringSet("fearSpecies");
        // fearRange defaults to triggerRange, and fleeDistance below defaults to twice it, e.g. 10
        // gives 20.
        this.fearRange = params.getDouble("fearRange", triggerRange);
        this.allyAlarmRange = params.getDouble("allyAlarmRange", 0.0);
        this.allyAlarmGroup = params.getStringSet("allyAlarmGroup");
        this.cohesion = params.getBoolean("cohesion", false);
        this.flockAlarm = params.getBoolean("flockAlarm", false);
        this.alarmSound = params.getString("alarmSound", "minecraft:entity.parrot.ambient");
        this.scanInterval = Math.max(2, params.getInt("scanIntervalTicks", SCAN_INTERVAL));
        this.allowSprint = params.getBoolean("allowSprint", true);
        this.approachingOnly = params.getBoolean("approachingOnly", false);
        this.maxSpeedMultiplier = params.getDouble("maxSpeedMultiplier", 1.8);
        this.immediateRange = params.getDouble("immediateRange", 2.0);
        this.calmRetriggerRange = params.getDouble("calmRetriggerRange", 3.0);
        this.approachConfirmTicks = Math.max(0, params.getInt("approachConfirmTicks", 20));
        this.fleeSpeed = params.getDouble("fleeSpeed", 1.4);
        this.speedBonus = params.getDouble("speedBonus", 0.6);
        // The run never starts slower than 0.3, and runSpeed caps this start value at the sprint
        // cap.
        this.fleeStartSpeed = Math.max(0.3, params.getDouble("fleeStartSpeed", 0.95));
        this.fleeAccelerationTicks = Math.max(1, params.getInt("fleeAccelerationTicks", 25));
        this.fleeDistance = params.getDouble("fleeDistance", triggerRange * 2.0);
        this.maxFleeTicks = Math.max(20, params.getInt("maxFleeTicks", 200));
        this.teleport = params.getBoolean("teleport", false);
        this.teleportRange = params.getDouble("teleportRange", 24.0);
        this.teleportCooldownTicks = Math.max(0, params.getInt("teleportCooldownTicks", 200));
        this.riseHeight = params.getDouble("riseHeight", 10.0);
        this.ascendSpeed = params.getDouble("ascendSpeed", 0.22);
        this.flySpeed = params.getDouble("flySpeed", 0.35);
        this.flyDistance = params.getDouble("flyDistance", 30.0);
        this.maxFlyTicks = Math.max(40, params.getInt("maxFlyTicks", 400));
        this.descendSpeed = params.getDouble("descendSpeed", 0.15);
        // Claims two control flags of the goal selector for as long as this goal runs.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // A fresh, unhandled hit bypasses both the cooldown and the scan throttle.
        boolean freshHit = mob.method_6065() != null && mob.method_6065().method_5805()
                && mob.method_6117() != handledHurt && mob.field_6012 - mob.method_6117() < 10;
        // During cooldown a fresh hit still proceeds, but the cooldown is not reset and keeps
        // counting down on later polls.
        if (cooldown > 0) {
            cooldown--;
            if (!freshHit) return false;
        }
        if (wildOnly && this.view.owned()) return false;
        if (Riding.isBusy(this.mob) || this.mob.method_5765()) return false;
        // Dormant Pokémon don't react.
        if (Dormancy.isDormant(this.mob)) return false;
        // Protected Pokémon must not be pulled out by pathfinding.
        if (SuffocationGuard.isProtected(this.mob)) return false;
        // Guarding Pokémon never react; other roles only once health has fallen to ROLE_HOLD_HEALTH.
        String role = CsData.role(this.mob);
        if ("guarding".equals(role)) return false;
        // Any non-null role other than guarding holds while health is above a quarter of max, e.g.
        // max 40 reacts only at 10 or below.
        if (role != null && this.mob.method_6032() > this.mob.method_6063() * ROLE_HOLD_HEALTH) return false;
        // Pre-decrement, so with the default interval a full scan runs on every 20th poll; a fresh
        // hit scans immediately and restarts the interval.
        if (--this.scanTimer > 0 && !freshHit) return false;
        this.scanTimer = this.scanInterval;
        // Per-scan state is reset so a failed scan never leaves a stale threat or reaction behind.
        this.mode = this.response;
        this.threat = null;
        this.consumedReaction = null;
        if (!this.csOnly) {
            // HP-based detection. Health only matters when it actually dropped recently.
            this.threat = freshHit ? this.mob.method_6065() : this.healthDropThreat();
            // Each source is tried only when every earlier one found nothing, so the first match
            // wins.
            if (this.threat == null) this.threat = Threats.nearestHunter(this.mob, this.triggerRange);
            if (this.threat == null) this.threat = Threats.nearestOfSpecies(this.mob, this.fearRange, this.fearSpecies);
            if (this.threat == null) this.threat = this.allyAlarmThreat();
            if (this.threat == null && this.triggerRange > 0) {
                class_1657 seen = Players.nearest(this.mob, this.triggerRange);
                // A player the Pokémon is calm around is passed to proximity.test as null rather
                // than skipped.
                if (seen != null && Friendship.calmAround(this.mob, seen)) seen = null;
                if (this.proximity.test(this.mob, seen, this.approachConfirmTicks, this.immediateRange, this.calmRetriggerRange, this.approachingOnly)) {
                    this.threat = seen;
                }
            }
        }
        // The requested threat is checked even with csOnly set, and is the only source in that
        // case.
        if (this.threat == null) this.threat = csRequestedThreat();
        return this.threat != null;
    }

    /** A threat requested through CsData; a HIDE reaction forces the hide response. */
    private class_1309 csRequestedThreat() {
        CsData.Reaction reaction = CsData.reaction(this.mob);
        // Resolving the threat's id needs the server world; on a client world no request is used.
        if (reaction == null || !(this.mob.method_37908() instanceof class_3218 level)) return null;
        if (!(level.method_14190(reaction.threat()) instanceof class_1309 threatEntity) || !threatEntity.method_5805()) {
            return null; // threat gone
        }
        // HIDE reactions force cover; any other kind turns a default HIDE into FLEE.
        if ("HIDE".equals(reaction.kind())) this.mode = Response.HIDE;
        else if (this.mode == Response.HIDE) this.mode = Response.FLEE;
        // Kept so method_6269 can acknowledge it; a scan that ends up on another source has
        // already cleared it.
        this.consumedReaction = reaction;
        return threatEntity;
    }

    /** A threat recently published by an ally of the alarm group within range. */
    private class_1309 allyAlarmThreat() {
        // The default allyAlarmRange of 0 disables this source, as does an empty alarm group.
        if (this.allyAlarmRange <= 0 || this.allyAlarmGroup.isEmpty()) return null;
        Alarms.Hit hit = Alarms.findRecentThreat(this.mob, this.allyAlarmGroup, this.allyAlarmRange, ALLY_ALARM_TTL_TICKS);
        return hit == null ? null : hit.attacker();
    }

    /** The last attacker, if it hit within 100 ticks and health has fallen past fleeHealthFraction. */
    private class_1309 healthDropThreat() {
        class_1309 attacker = this.mob.method_6065();
        if (attacker == null || !attacker.method_5805()) return null;
        // Only a hit within the last 100 ticks counts.
        if (this.mob.field_6012 - this.mob.method_6117() > 100) return null;
        // Reacts once health is at or below (1 − fleeHealthFraction) of max, e.g. 0.5 and max 20
        // gives 10 or less.
        if (this.mob.method_6032() > this.mob.method_6063() * (1.0 - this.fleeHealthFraction)) return null;
        return attacker;
    }

    @Override
    public boolean method_6266() {
        return !this.finished && this.threat != null && this.threat.method_5805()
                && !Riding.isBusy(this.mob) && !this.mob.method_5765();
    }

    @Override
    public boolean method_38846() { return true; }

    @Override
    public void method_6269() {
        // Marks this hurt time as handled so the freshHit check ignores it from now on.
        this.handledHurt = this.mob.method_6117();
        // Acknowledge the requested reaction, if any.
        CsData.acknowledge(this.mob, this.consumedReaction);
        // Mark busy for the whole response window (rise + flight + descent or hiding).
        long now0 = this.mob.method_37908().method_8510();
        // The window covers the longest response: with defaults 400 + 100 + 100 = 600 ticks;
        // busyUntil lets method_6270 clear only its own mark.
        this.busyUntil = now0 + Math.max(this.maxFleeTicks, this.maxFlyTicks) + this.hideTicks + 100L;
        CsData.markBusy(this.mob, (int) (this.busyUntil - now0));
        this.phaseTicks = 0;
        this.finished = false;
        this.teleportTimer = 0;
        // Start position is the origin for tickDrift's traveled-distance check.
        this.startX = this.mob.method_23317();
        this.startZ = this.mob.method_23321();
        BehaviorIcons.show(this.mob);
        // The alarm is raised once per activation, before the mode-specific setup.
        if (this.flockAlarm && this.threat != null) raiseAlarm();
        this.hideSpot = null;
        this.hidden = false;
        if (this.mode == Response.HIDE) {
            hideSpot = BlockScan.reserveScan()
                    ? findHideSpot() : null; // search budget exhausted → flee
            if (hideSpot == null) this.mode = Response.FLEE; // no cover → run instead
            else {
                if (this.allowSprint) Sprint.begin(this.mob);
                // Paths to the block centre at runSpeed with phaseTicks 0, i.e. the starting
                // speed, and returns so no flee or fly setup happens.
                this.mob.method_5942().method_6337(hideSpot.method_10263() + 0.5, hideSpot.method_10264(),
                        hideSpot.method_10260() + 0.5, Sprint.nav(this.mob, runSpeed()));
                return;
            }
        }
        if (this.mode == Response.FLY) {
            this.flyPhase = FlyPhase.RISE;
            this.riseTargetY = computeRiseTargetY();
            // Gravity is turned off and field_5960 set because tickFly moves the Pokémon by
            // setting its position directly; method_6270 resets both.
            this.mob.method_5875(true);
            this.mob.field_5960 = true;
            TCWorldRebornCompat.reserve(this.mob);
            CobblemonBridge.setFlying(this.mob, true);
        } else {
            if (this.allowSprint) Sprint.begin(this.mob);
            // If no escape point is found the navigation stays idle, so tickFlee retries on the
            // next tick.
            if (findEscape()) this.mob.method_5942().method_6337(this.escape.field_1352, this.escape.field_1351, this.escape.field_1350, Sprint.nav(this.mob, runSpeed()));
        }
    }

    /** Publishes the threat to allies, plays the alarm animation and the configured sound at a
     *  jittered pitch. */
    private void raiseAlarm() {
        Alarms.publish(this.mob, this.threat);
        Anim.play(this.mob, "ci_alarm", "cry");
        // An unparsable or unregistered sound id skips only the sound; the alarm is already
        // published and the animation started. Pitch ranges from 1.1 to 1.4.
        class_2960 id = class_2960.method_12829(this.alarmSound);
        if (id == null) return;
        class_7923.field_41172.method_17966(id).ifPresent(sound ->
                this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(),
                        sound, class_3419.field_15254, 1.0f, 1.1f + this.mob.method_6051().method_43057() * 0.3f));
    }

    /** The run starts at fleeStartSpeed and eases up to the capped sprint speed. */
    private double runSpeed() {
        // Linear ease from start to cap over fleeAccelerationTicks, e.g. start 0.95, cap 1.8, 25
        // ticks: at tick 10, t = 0.4 and speed = 0.95 + 0.85 × 0.4 = 1.29.
        double cap = Math.min(this.maxSpeedMultiplier,
                this.allowSprint ? Sprint.speed(this.mob, this.fleeSpeed, this.speedBonus) : this.fleeSpeed);
        double start = Math.min(cap, this.fleeStartSpeed);
        double t = Math.min(1.0, (double) this.phaseTicks / this.fleeAccelerationTicks);
        return start + (cap - start) * t;
    }

    @Override
    public void method_6268() {
        // phaseTicks is shared by all modes and reset on each phase change, so each phase times
        // itself from zero.
        this.phaseTicks++;
        if (this.mode == Response.HIDE) {
            tickHide();
        } else if (this.mode == Response.FLY) {
            tickFly();
        } else {
            tickFlee();
        }
    }

    private class_2338 findHideSpot() {
        // Finds the nearest position within hideSearchRadius whose block state is one of two block
        // types.
        return BlockScan.findNearest(this.mob.method_37908(), this.mob.method_24515(),
                this.hideSearchRadius, 2, (level, pos) -> {
                    class_2680 state = level.method_8320(pos);
                    return state.method_27852(class_2246.field_10214) || state.method_27852(class_2246.field_10313);
                });
    }

    private void tickHide() {
        if (!this.hidden) {
            double dx = this.mob.method_23317() - (this.hideSpot.method_10263() + 0.5);
            double dz = this.mob.method_23321() - (this.hideSpot.method_10260() + 0.5);
            // Arrival is horizontal distance to the block centre within 1.2; an idle navigation or
            // 100 ticks of travel also counts as hidden, even short of the spot.
            boolean arrived = Math.sqrt(dx * dx + dz * dz) <= 1.2;
            if (arrived || this.mob.method_5942().method_6357() || this.phaseTicks > 100) {
                this.hidden = true;
                if (this.allowSprint) Sprint.end(this.mob); // low profile in cover
                // Reset so hideTicks counts from the moment the Pokémon settles, not from the
                // start of the run.
                this.phaseTicks = 0;
                this.mob.method_5942().method_6340();
            }
            return;
        }
        // Navigation is stopped every tick so nothing moves the Pokémon out of cover.
        this.mob.method_5942().method_6340();
        // Every 20 ticks the busy mark is renewed for 40 ticks, keeping it ahead of expiry while
        // hiding.
        if (this.phaseTicks % 20 == 0) CsData.markBusy(this.mob, 40);
        // Stop after hideTicks or once the threat is fleeDistance away.
        boolean farEnough = this.mob.method_5858(this.threat) >= this.fleeDistance * this.fleeDistance;
        if (this.phaseTicks >= this.hideTicks || farEnough) this.finished = true;
    }

    @Override
    public void method_6270() {
        // Only clear the busy mark if it is still the one this response set.
        class_2487 ci = Platform.persistentData(this.mob).method_10562("torrador");
        if (ci.method_10537("busy") == this.busyUntil) ci.method_10551("busy");
        // Let proximity fear of this player rest for a while after the response.
        if (this.threat instanceof class_1657 p) this.proximity.rest(this.mob, p, Math.max(200, this.cooldownTicks * 2));
        if (this.allowSprint) Sprint.end(this.mob);
        // Flying is cleared only for a FLY run that still has no gravity.
        if (this.mode == Response.FLY && this.mob.method_5740()) CobblemonBridge.setFlying(this.mob, false);
        this.mob.field_5960 = false;
        this.mob.method_5875(false);
        TCWorldRebornCompat.release(this.mob);
        this.mob.method_5942().method_6340();
        // Arms the cooldown that method_6264 counts down before the next reaction.
        this.cooldown = this.cooldownTicks;
        this.finished = false;
        this.threat = null;
        this.escape = null;
        this.phaseTicks = 0;
    }

    // --- FLEE ---

    private void tickFlee() {
        // The teleport cooldown only counts down while fleeing.
        if (this.teleportTimer > 0) this.teleportTimer--;
        // Hard timeout so a flee that never gets far enough still ends.
        if (this.phaseTicks > this.maxFleeTicks) {
            this.finished = true;
            return;
        }
        // Far enough away and no longer moving: done.
        if (this.mob.method_5858(this.threat) >= this.fleeDistance * this.fleeDistance
                && this.mob.method_5942().method_6357()) {
            this.finished = true;
            return;
        }
        // While still pathing only the eased speed is refreshed; repathing happens once navigation
        // goes idle.
        if (!this.mob.method_5942().method_6357()) {
            Sprint.refresh(this.mob, runSpeed());
            return; // still running
        }
        // When the Pokémon has stopped with the threat within triggerRange, a successful teleport
        // replaces picking a new path.
        if (threatIsClose() && canTeleportNow() && tryTeleport()) return;
        if (findEscape()) this.mob.method_5942().method_6337(this.escape.field_1352, this.escape.field_1351, this.escape.field_1350, Sprint.nav(this.mob, runSpeed()));
    }

    private boolean threatIsClose() { return this.mob.method_5858(this.threat) <= this.triggerRange * this.triggerRange; }

    private boolean canTeleportNow() { return this.teleport && this.teleportTimer <= 0; }

    // --- shared ---

    private boolean findEscape() {
        // Search distance is fleeDistance clamped to 2..16, e.g. 20 gives 16 and 1.5 gives 2 after
        // truncation.
        int dist = Math.max(2, (int) Math.min(16, this.fleeDistance));
        class_243 dir = class_5532.method_31511(this.mob, dist, 4, this.threat.method_19538());
        if (dir == null) return false;
        // Rejects a candidate not farther from the threat than the Pokémon already is.
        if (this.threat.method_5707(dir) < this.threat.method_5858(this.mob)) return false; // not actually away
        // Optionally bias the target toward nearby flockmates.
        if (this.cohesion) dir = biasTowardFlockCentroid(dir);
        this.escape = dir;
        return true;
    }

    /** Midpoint between the escape target and the centroid of this Pokémon and up to
     *  COHESION_ALLY_LIMIT nearby allies. */
    private class_243 biasTowardFlockCentroid(class_243 escape) {
        // Cohesion reuses the alarm group, so without a group the escape target is unchanged.
        if (this.allyAlarmGroup.isEmpty()) return escape;
        List<class_1308> allies = Allies.nearby(this.mob, this.fleeDistance, this.allyAlarmGroup, COHESION_ALLY_LIMIT);
        if (allies.isEmpty()) return escape;
        double cx = this.mob.method_23317(), cz = this.mob.method_23321();
        for (class_1308 ally : allies) {
            cx += ally.method_23317();
            cz += ally.method_23321();
        }
        // n counts the Pokémon itself, e.g. Pokémon at x 0 with allies at 4 and 8 gives centroid
        // 4; with escape x 10 the result is 7. Height stays that of the escape target.
        int n = allies.size() + 1;
        return new class_243((escape.field_1352 + cx / n) / 2.0, escape.field_1351, (escape.field_1350 + cz / n) / 2.0);
    }

    /** Blink out of trouble: jump to a spot away from the threat but out of easy chase range. */
    private boolean tryTeleport() {
        // Passes triggerRange + 8 and teleportRange, 18 and 24 by default; a failed attempt leaves
        // teleportTimer unchanged, so the next idle tick may retry.
        if (!Teleport.away(this.mob, this.triggerRange + 8, this.teleportRange)) return false;
        this.teleportTimer = this.teleportCooldownTicks;
        return true;
    }

    // --- FLY ---

    private void tickFly() {
        // Flying is reasserted every tick during all three phases.
        CobblemonBridge.setFlying(this.mob, true);
        switch (this.flyPhase) {
            case RISE -> tickRise();
            case DRIFT -> tickDrift();
            case DESCEND -> tickDescend();
            default -> { }
        }
    }

    /** Ascend in place before heading out. */
    private void tickRise() {
        // Climbs ascendSpeed per tick up to the target, e.g. 10 blocks at 0.22 takes 46 ticks; the
        // switch allows a 0.05 tolerance.
        double y = Math.min(this.riseTargetY, this.mob.method_23318() + this.ascendSpeed);
        this.mob.method_5814(this.mob.method_23317(), y, this.mob.method_23321());
        motionHint(0, 1, 0);
        if (y >= this.riseTargetY - 0.05) {
            this.flyPhase = FlyPhase.DRIFT;
            this.phaseTicks = 0;
        }
    }

    /** Cruise horizontally away from the threat until far enough, then start descending. */
    private void tickDrift() {
        // The direction is recomputed each tick from the threat's current position, so the drift
        // follows a moving threat.
        class_243 dir = Teleport.awayFrom(this.mob, this.threat.method_19538());
        this.mob.method_5814(this.mob.method_23317() + dir.field_1352 * this.flySpeed,
                this.mob.method_23318(),
                this.mob.method_23321() + dir.field_1350 * this.flySpeed);
        motionHint(dir.field_1352, 0, dir.field_1350);
        // Travel is the larger of the X and Z offsets from the start, e.g. dx 20 and dz 25 gives
        // 25.
        double traveled = Math.max(Math.abs(this.mob.method_23317() - this.startX), Math.abs(this.mob.method_23321() - this.startZ));
        double dist = Math.sqrt(this.mob.method_5858(this.threat));
        // Any of three limits ends the drift; the ground height is sampled once, at the column
        // where the drift ends.
        if (traveled >= this.flyDistance || dist >= this.flyDistance || this.phaseTicks >= this.maxFlyTicks) {
            this.descendTargetY = computeGroundY();
            this.flyPhase = FlyPhase.DESCEND;
            this.phaseTicks = 0;
        }
    }

    /** Descend to ground level, then finish. */
    private void tickDescend() {
        // Sinks descendSpeed per tick without going below the target, and finishes within 0.05 of
        // it.
        double y = Math.max(this.descendTargetY, this.mob.method_23318() - this.descendSpeed);
        this.mob.method_5814(this.mob.method_23317(), y, this.mob.method_23321());
        motionHint(0, -1, 0);
        if (y <= this.descendTargetY + 0.05) this.finished = true;
    }

    /** Give step-up/push machinery a tiny coherent intended displacement without teleporting. */
    private void motionHint(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector gives zero velocity; otherwise a unit vector scaled to MOTION_HINT.
        this.mob.method_18799(len < 1.0E-6 ? class_243.field_1353
                : new class_243(x / len * MOTION_HINT, y / len * MOTION_HINT, z / len * MOTION_HINT));
    }

    private static final double MOTION_HINT = 0.02;

    private double computeRiseTargetY() {
        // The rise target stays at least 8 blocks below the world's top height.
        double ceiling = this.mob.method_37908().method_31600() - 8.0;
        return Math.min(this.mob.method_23318() + this.riseHeight, ceiling);
    }

    private double computeGroundY() {
        // Ground height is the heightmap's top position in the Pokémon's current column.
        class_2338 pos = this.mob.method_37908().method_8598(class_2902.class_2903.field_13203, this.mob.method_24515());
        return pos.method_10264();
    }
}
