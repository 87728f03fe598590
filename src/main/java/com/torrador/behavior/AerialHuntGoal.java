package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CISounds;
import com.torrador.core.LandingGuard;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Aerial hunt: the hunter climbs above its prey and dives at it. Depending on {@code carryMode}:
 *
 * <ul>
 *   <li><b>drop</b>: rise → track → dive at the prey → carry it airborne → <b>drop</b> it, then finish it on the ground.</li>
 *   <li><b>hold_throw</b>: seize the prey → <b>hold</b> it (until timeout or an attacker appears) →
 *       <b>throw</b> it → <b>impact</b> with any living entity (both take damage).</li>
 * </ul>
 *
 * <h3>Parameters (defaults)</h3>
 * <pre>
 *     "wildOnly": true,
 *     "huntRange": 20.0, "riseHeight": 8.0, "ascendSpeed": 0.22, "trackTicks": 20,
 *     "diveSpeed": 0.55, "groundChaseSpeed": 1.4,
 *     "carryMode": "drop", "carryHeight": 15.0, "carrySpeed": 0.22, "carryForward": 1.2,
 *     "holdTicks": 600, "throwSpeed": 1.6, "throwArc": 0.35, "impactDamage": 6.0, "throwTrackTicks": 60,
 *     "attackDamage": 4.0, "attackIntervalTicks": 20, "finishTicks": 40,
 *     "landingGlideSpeed": 0.18, "landingMaxTicks": 200,
 *     "maxHuntTicks": 1200, "cooldownTicks": 300
 * </pre>
 */
public final class AerialHuntGoal extends class_1352 {

    /**
     * Scans run every 30 ticks. Each scan looks at most at 12 candidates. The third missed dive
     * ends the hunt. Dive and finish-chase each give up after 100 ticks.
     */
    private static final int SCAN_INTERVAL = 30, MAX_CANDIDATES = 12, MAX_DIVE_ATTEMPTS = 3,
            DIVE_TIMEOUT_TICKS = 100, FINISH_CHASE_TIMEOUT_TICKS = 100;

    private enum Phase { GROUND_CHASE, RISE, TRACK, DIVE, CARRY_UP, RELEASE, HOLD, THROWN, FINISH }
    private enum CarryMode { DROP, HOLD_THROW }

    private final class_1308 mob;
    private final PokemonView view;
    private final Set<String> prey;

    private final boolean wildOnly;
    private final double huntRange, riseHeight, ascendSpeed, diveSpeed, groundChaseSpeed;
    private final int trackTicks;
    private final double carryHeight, carrySpeed, attackDamage;
    private final int attackIntervalTicks, finishTicks, maxHuntTicks, cooldownTicks;
    private final CarryMode carryMode;
    private final int holdTicks, throwTrackTicks;
    private final double throwSpeed, throwArc, impactDamage;
    private final double landingGlideSpeed;
    private final int landingMaxTicks;

    private Phase phase = Phase.GROUND_CHASE;
    private class_1309 target;
    private class_1309 throwVictim;
    private double riseTargetY, carryStartY;
    private float carryYaw;
    private final double carryForward;
    private int phaseTicks, totalTicks, scanTimer, attackTimer, diveAttempts, cooldown;
    private boolean finished;

    public AerialHuntGoal(class_1308 mob, PokemonView view, Params params, Set<String> prey) {
        this.mob = mob;
        this.view = view;
        this.prey = prey;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.huntRange = params.getDouble("huntRange", 20.0);
        this.riseHeight = params.getDouble("riseHeight", 8.0);
        this.ascendSpeed = params.getDouble("ascendSpeed", 0.22);
        // Floors keep bad config usable: trackTicks is at least 1, attackIntervalTicks at least 5,
        // maxHuntTicks at least 200, holdTicks at least 20.
        this.trackTicks = Math.max(1, params.getInt("trackTicks", 20));
        this.diveSpeed = params.getDouble("diveSpeed", 0.55);
        this.groundChaseSpeed = params.getDouble("groundChaseSpeed", 1.4);
        this.carryHeight = params.getDouble("carryHeight", 15.0);
        this.carrySpeed = params.getDouble("carrySpeed", 0.22);
        this.carryForward = Math.max(0, params.getDouble("carryForward", 1.2));
        this.attackDamage = params.getDouble("attackDamage", 4.0);
        this.attackIntervalTicks = Math.max(5, params.getInt("attackIntervalTicks", 20));
        this.finishTicks = Math.max(10, params.getInt("finishTicks", 40));
        this.maxHuntTicks = Math.max(200, params.getInt("maxHuntTicks", 1200));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 300));
        // Any value other than "hold_throw" (case-insensitive) falls back to DROP, including
        // typos.
        this.carryMode = "hold_throw".equalsIgnoreCase(params.getString("carryMode", "drop")) ? CarryMode.HOLD_THROW : CarryMode.DROP;
        this.holdTicks = Math.max(20, params.getInt("holdTicks", 600));
        this.throwSpeed = params.getDouble("throwSpeed", 1.6);
        this.throwArc = params.getDouble("throwArc", 0.35);
        this.impactDamage = params.getDouble("impactDamage", 6.0);
        this.throwTrackTicks = Math.max(10, params.getInt("throwTrackTicks", 60));
        this.landingGlideSpeed = Math.max(0.04, params.getDouble("landingGlideSpeed", 0.18));
        this.landingMaxTicks = Math.max(20, params.getInt("landingMaxTicks", 200));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // The cooldown drains only through these calls, one tick per call. It is set on every
        // stop.
        if (this.cooldown > 0) { this.cooldown--; return false; }
        if (this.wildOnly && this.view.owned()) return false;
        if (Riding.isBusy(this.mob)) return false;
        if (CobblemonBridge.isBattling(this.mob)) return false;
        if (FightOrFlightCompat.isEngaged(this.mob)) return false;
        // scanTimer starts at 0, so the first call that passes the checks above scans at once.
        // After that it scans every SCAN_INTERVAL calls. Early returns above don't advance it.
        if (--this.scanTimer > 0) return false;
        this.scanTimer = SCAN_INTERVAL;
        this.target = this.findPrey();
        return this.target != null;
    }

    @Override
    public boolean method_6266() {
        // Phases end the hunt by setting finished, which takes effect at this check.
        if (this.finished || this.target == null || !this.target.method_5805()) return false;

        // Hunt time cap; not applied while holding or throwing the prey.
        if (this.totalTicks > this.maxHuntTicks && this.phase != Phase.HOLD && this.phase != Phase.THROWN) return false;
        // Already carrying, holding or throwing: it doesn't let go for anything.
        boolean committed = this.phase == Phase.CARRY_UP || this.phase == Phase.RELEASE
                || this.phase == Phase.HOLD || this.phase == Phase.THROWN;

        if (!committed) {
            if (FightOrFlightCompat.isEngaged(this.mob)) return false;
            if (this.target instanceof class_1308 tm && SuffocationGuard.isProtected(tm)) return false;
            // The leash is 2.5 × huntRange, compared squared. With the default of 20 this is 50
            // blocks, or 2500.
            if (this.mob.method_5858(this.target) > (this.huntRange * 2.5) * (this.huntRange * 2.5)) return false;
        }
        return true; // once committed, the hunt continues even if the prey moves away
    }

    @Override
    public boolean method_38846() { return true; }

    @Override
    public void method_6269() {
        // On the ground or in water it starts by chasing on foot. Otherwise it climbs right away.
        this.phase = (this.mob.method_24828() || this.mob.method_5799()) ? Phase.GROUND_CHASE : Phase.RISE;
        this.phaseTicks = 0;
        this.totalTicks = 0;
        this.diveAttempts = 0;
        this.finished = false;
        Targets.set(this.mob, this.target);
        this.mob.method_5942().method_6340();
        TCWorldRebornCompat.reserve(this.mob);
        BehaviorIcons.show(this.mob);
        if (this.phase == Phase.RISE) {
            this.riseTargetY = this.computeRiseTargetY();
            // Gravity is turned off for the climb. Position is then driven by direct steps.
            this.mob.method_5875(true);
            this.mob.field_5960 = true;
        }
    }

    @Override
    public void method_6268() {
        this.totalTicks++;
        if (this.mob.method_5740()) {
            CobblemonBridge.setFlying(this.mob, true); // keeps the flying state while gravity is off
            this.mob.field_6017 = 0f;                  // no fall distance builds up while airborne
        }
        this.phaseTicks++;
        // It faces the target every tick. Phases that need a fixed heading override this
        // afterwards.
        if (this.target != null) this.mob.method_5988().method_6226(this.target, 60f, 60f);

        switch (this.phase) {
            case GROUND_CHASE -> this.tickGroundChase();
            case RISE -> this.tickRise();
            case TRACK -> this.tickTrack();
            case DIVE -> this.tickDive();
            case CARRY_UP -> this.tickCarryUp();
            case RELEASE -> this.tickRelease();
            case HOLD -> this.tickHold();
            case THROWN -> this.tickThrown();
            case FINISH -> this.tickFinish();
        }
    }

    @Override
    public void method_6270() {
        // Only a prey still riding the hunter is dismounted here, and only that prey is spared its
        // fall.
        if (this.target != null && this.target.method_5854() == this.mob) {
            this.target.method_5848(); // safety net if it aborts while holding the prey
            if (this.target instanceof class_1308 preyMob) LandingGuard.spareFall(preyMob, this.landingMaxTicks);
        }
        // Read before gravity is restored below, because that changes what this returns.
        boolean flying = this.mob.method_5740();
        this.mob.field_5960 = false;
        this.mob.method_5875(false);
        if (flying) { this.mob.method_24830(false); LandingGuard.glide(this.mob, this.landingGlideSpeed, this.landingMaxTicks); } // it enters gliding so it doesn't drop
        else CobblemonBridge.setFlying(this.mob, false);
        Targets.clear(this.mob);
        TCWorldRebornCompat.release(this.mob);
        this.mob.method_5942().method_6340();
        this.target = null;
        this.throwVictim = null;
        this.phase = Phase.GROUND_CHASE;
        this.phaseTicks = 0;
        this.diveAttempts = 0;
        this.finished = false;
        this.cooldown = this.cooldownTicks;
    }

    // ===== Phases ===============================================================================

    /** Chase on the ground: approach, seize if it can, otherwise peck. */
    private void tickGroundChase() {
        if (this.withinGrabReach()) {
            if (this.attemptGrab()) return;
            this.bite();
            return;
        }
        // It repaths every 10 ticks, not every tick.
        if (this.phaseTicks % 10 == 0) this.mob.method_5942().method_6335(this.target, this.groundChaseSpeed);
        // airborne and already above the prey: switch to the climb
        if (!this.mob.method_24828() && !this.mob.method_5799()
                && this.mob.method_23318() - this.target.method_23318() > 1.5D) {
            this.enterPhase(Phase.RISE);
            this.riseTargetY = this.computeRiseTargetY();
            this.mob.method_5875(true);
            this.mob.field_5960 = true;
        }
    }

    /** Climbs to {@code riseTargetY} while drifting toward the target. */
    private void tickRise() {
        this.climbToward(this.riseTargetY, this.ascendSpeed, true);
        // The 0.05 tolerance allows for rounding. climbToward never overshoots riseTargetY.
        if (this.mob.method_23318() >= this.riseTargetY - 0.05D) this.enterPhase(Phase.TRACK);
    }

    /** Hovers for {@code trackTicks} before the dive. */
    private void tickTrack() {
        this.holdAltitude();
        if (this.phaseTicks >= this.trackTicks) this.enterPhase(Phase.DIVE);
    }

    /** Straight dive toward the prey. On grounding or timeout: retry or give up. */
    private void tickDive() {
        class_243 toTarget = this.target.method_19538().method_1020(this.mob.method_19538());
        double dist = toTarget.method_1033();
        // A timeout out of reach, or a failed grab in reach, counts as a miss.
        if (dist <= this.reach() || this.phaseTicks > DIVE_TIMEOUT_TICKS) {
            if (dist <= this.reach() && this.attemptGrab()) return;
            this.missedDive();
            return;
        }
        // The step is toTarget × min(1, diveSpeed / dist). Example: speed 0.55 at distance 10
        // gives a factor of 0.055 and a 0.55-block step. Under 0.55 it lands on the target. The
        // 0.001 floor avoids dividing by zero.
        class_243 vel = toTarget.method_1021(Math.min(1.0D, this.diveSpeed / Math.max(dist, 0.001D)));
        this.mob.method_5814(this.mob.method_23317() + vel.field_1352, this.mob.method_23318() + vel.field_1351, this.mob.method_23321() + vel.field_1350);
        this.mob.method_18799(class_243.field_1353);

        // Touching the ground mid-dive counts as a miss.
        if (this.mob.method_24828()) this.missedDive();
    }

    /**
     * (drop) Brings the seized prey up to {@code carryHeight} while advancing in the direction it
     * faced when grabbing. If it can't advance and there's no free space above, it releases where it is.
     */
    private void tickCarryUp() {
        // It rises carrySpeed per tick, capped at carryStartY + carryHeight. Example: at 0.22 per
        // tick, 15 blocks takes about 69 ticks.
        double targetY = Math.min(this.carryStartY + this.carryHeight, this.mob.method_23318() + this.carrySpeed);
        double nx = this.mob.method_23317(), nz = this.mob.method_23321();
        // forward step along the yaw captured at the grab
        double vx = -Math.sin(this.carryYaw * 0.017453292F) * this.carrySpeed * this.carryForward;
        double vz = Math.cos(this.carryYaw * 0.017453292F) * this.carrySpeed * this.carryForward;
        double dy = targetY - this.mob.method_23318();
        // collision with the compound hitbox (it + carried)
        class_238 carry = (this.target != null && this.target.method_5854() == this.mob)
                ? this.mob.method_5829().method_991(this.target.method_5829()) : this.mob.method_5829();
        // With carryForward at 0, or with the way ahead blocked, it only rises. It releases only
        // when rising is also blocked. At full height dy is 0, so it never releases here.
        if (this.carryForward > 0 && this.mob.method_37908().method_8587(this.mob, carry.method_989(vx, dy, vz))) {
            // free space to advance (+ rising if applies)
            nx += vx; nz += vz;
        } else if (dy > 0 && !this.mob.method_37908().method_8587(this.mob, carry.method_989(0, dy, 0))) {
            // boxed in (no free space ahead or above): it lets go right there
            this.enterPhase(Phase.RELEASE);
            return;
        }
        // The heading is forced to the grab yaw, overriding the look-at-target set each tick.
        this.mob.method_36456(this.carryYaw); this.mob.method_5636(this.carryYaw); this.mob.method_5847(this.carryYaw);
        this.mob.method_5814(nx, targetY, nz);
        this.mob.method_18799(class_243.field_1353);
        // Reaching carry height releases the prey, using the same 0.05 tolerance as the climb.
        if (targetY >= this.carryStartY + this.carryHeight - 0.05D) this.enterPhase(Phase.RELEASE);
    }

    /** (drop) Lets go of the prey: it falls to the ground. */
    private void tickRelease() {
        if (this.target.method_5854() == this.mob) {
            this.target.method_5848();
            this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(),
                    class_3417.field_15238, class_3419.field_15254, 0.9f, 1.0f);
        }
        this.mob.field_5960 = false;
        this.mob.method_5875(false);
        // Carried with physics off, its on-ground flag is stale and would skip the glide.
        this.mob.method_24830(false);
        // Gravity is restored before gliding, so the descent is controlled rather than a drop.
        LandingGuard.glide(this.mob, this.landingGlideSpeed, this.landingMaxTicks); // it glides down, it doesn't fall
        this.enterPhase(Phase.FINISH);
    }

    /**
     * (hold_throw) Holding the prey: it throws it at a living attacker, or after {@code holdTicks}
     * throws it where it is looking.
     */
    private void tickHold() {
        if (this.target.method_5854() != this.mob) { this.finished = true; return; }   // lost the prey on its own
        class_1309 threat = this.mob.method_6065();               // last attacker
        // The prey itself hitting the hunter doesn't make it the throw victim.
        if (threat != null && threat.method_5805() && threat != this.target) { this.throwPrey(threat); return; }
        if (this.phaseTicks >= this.holdTicks) this.throwPrey(null);
    }

    /**
     * (hold_throw) The prey in flight. On hitting its victim or any other living entity, both take
     * {@code impactDamage}. Gives up after {@code throwTrackTicks}.
     */
    private void tickThrown() {
        // If nothing is hit within throwTrackTicks, the hunt ends with no damage.
        if (this.phaseTicks > this.throwTrackTicks) { this.finished = true; return; }
        // The aimed victim is preferred. Otherwise anything touching the prey counts.
        class_1309 hit = (this.throwVictim != null && this.throwVictim.method_5805() && this.withinImpactReach(this.throwVictim))
                ? this.throwVictim : this.firstBystanderHit();
        if (hit == null) return;
        hit.method_5643(this.mob.method_48923().method_48812(this.mob), (float) this.impactDamage);
        this.target.method_5643(this.mob.method_48923().method_48812(this.mob), (float) this.impactDamage); // the thrown prey is hurt too
        this.mob.method_37908().method_43128(null, hit.method_23317(), hit.method_23318(), hit.method_23321(),
                class_3417.field_14928, class_3419.field_15254, 1.0f, 0.8f);
        // At most one impact per throw, because the hunt ends right away.
        this.finished = true;
    }

    /** (drop) After {@code finishTicks}, approaches the dropped prey on the ground and pecks. */
    private void tickFinish() {
        if (!this.target.method_5805()) { this.finished = true; return; }
        // It waits finishTicks for the prey to land, then chases. By default the hunt ends after
        // 40 + 100 = 140 ticks.
        if (this.phaseTicks < this.finishTicks) return;
        if (this.phaseTicks > this.finishTicks + FINISH_CHASE_TIMEOUT_TICKS) { this.finished = true; return; }
        if (this.withinGrabReach()) { this.bite(); return; }
        if (this.phaseTicks % 10 == 0) this.mob.method_5942().method_6335(this.target, this.groundChaseSpeed);
    }

    // ===== Grabbing, throwing and impact ========================================================

    /** Grabs the prey. In hold mode it keeps it; in drop mode it starts carrying it up. */
    private boolean attemptGrab() {
        // Size is checked before mounting. If mounting fails, nothing changes and the caller falls
        // back to pecking or a missed dive.
        if (Riding.cannotBeGrabbed(this.target) || !this.sizeAllowsCarry()) return false;
        if (!this.target.method_5873(this.mob, true)) return false;

        if (this.carryMode == CarryMode.HOLD_THROW) {
            this.enterPhase(Phase.HOLD);
        } else {
            // Carry height is measured from the grab altitude, not from the ground.
            this.carryStartY = this.mob.method_23318();
            this.carryYaw = this.mob.method_36454();           // carry direction is the current facing
            this.mob.method_5875(true);
            this.mob.field_5960 = true;
            CobblemonBridge.setFlying(this.mob, true);
            this.enterPhase(Phase.CARRY_UP);
        }
        BehaviorIcons.show(this.mob);
        this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(),
                class_3417.field_14729, class_3419.field_15254, 0.9f, 1.2f);
        return true;
    }

    /**
     * (hold_throw) Lets go of the prey flinging it away. If it has {@code victim} it aims at it;
     * otherwise it throws it where it is looking. {@link #tickThrown} handles the impact.
     */
    private void throwPrey(class_1309 victim) {
        if (this.target.method_5854() == this.mob) this.target.method_5848();
        // The aim runs from the hunter's mid-height to the victim's mid-height, normalized.
        // Without a victim it uses the look direction.
        class_243 at = (victim != null)
                ? victim.method_19538().method_1031(0, victim.method_17682() * 0.5, 0)
                      .method_1020(this.mob.method_19538().method_1031(0, this.mob.method_17682() * 0.5, 0)).method_1029()
                : this.mob.method_5720().method_1029();
        // Launch velocity is the direction × throwSpeed plus throwArc upward. Defaults are 1.6 and
        // 0.35.
        this.target.method_18799(at.method_1021(this.throwSpeed).method_1031(0, this.throwArc, 0));
        this.target.field_6037 = true;
        this.target.field_6007 = true;
        this.throwVictim = victim;
        this.enterPhase(Phase.THROWN);
        this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(),
                class_3417.field_14789, class_3419.field_15254, 1.0f, 0.9f);
    }

    /** Is the thrown prey close enough to impact on {@code other}? */
    private boolean withinImpactReach(class_1309 other) {
        // The limit is the sum of widths plus 0.4, compared squared. Example: 0.6 + 0.6 + 0.4 =
        // 1.6, squared 2.56.
        double reach = this.target.method_17681() + other.method_17681() + 0.4;
        return this.target.method_5858(other) <= reach * reach;
    }

    /** Any living entity (other than the hunter or the prey itself) touching the thrown prey. */
    private class_1309 firstBystanderHit() {
        class_238 box = this.target.method_5829().method_1014(0.4);
        for (class_1309 e : this.target.method_37908().method_18467(class_1309.class, box)) {
            if (e != this.target && e != this.mob && e.method_5805()) return e;
        }
        return null;
    }

    /** The dive failed: climbs again to retry, or gives up after {@code MAX_DIVE_ATTEMPTS}. */
    private void missedDive() {
        this.diveAttempts++;
        // With MAX_DIVE_ATTEMPTS of 3, the third miss ends the hunt.
        if (this.diveAttempts >= MAX_DIVE_ATTEMPTS) { this.finished = true; return; }
        this.enterPhase(Phase.RISE);
        this.riseTargetY = this.computeRiseTargetY();
        this.mob.method_5875(true);
        this.mob.field_5960 = true;
    }

    // ===== Movement and cadence =================================================================

    /** Peck (server-side damage + native swing + bite sound on cadence). */
    private void bite() {
        // A bite lands when the timer is 0. After it, attackIntervalTicks further calls pass
        // before the next one.
        if (this.attackTimer > 0) { this.attackTimer--; return; }
        this.attackTimer = this.attackIntervalTicks;
        this.target.method_5643(this.mob.method_48923().method_48812(this.mob), (float) this.attackDamage);
        this.mob.method_6104(class_1268.field_5808);
        this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(),
                CISounds.POKEMON_ATTACK.get(), class_3419.field_15254, 0.6f, 1.2f);
        // A kill ends the hunt at once.
        if (!this.target.method_5805()) this.finished = true;
    }

    /**
     * Climbs toward altitude {@code targetY} at most {@code ascendSpeed} per tick. If
     * {@code horizontal}, it also closes the horizontal distance to the target by at most the same step.
     */
    private void climbToward(double targetY, double ascendSpeed, boolean horizontal) {
        double ny = Math.min(targetY, this.mob.method_23318() + ascendSpeed);
        double nx = this.mob.method_23317(), nz = this.mob.method_23321();
        if (horizontal && this.target != null) {
            // Each axis is clamped separately, so a diagonal step can reach √2 × ascendSpeed.
            nx += this.clampStep(this.target.method_23317() - this.mob.method_23317(), ascendSpeed);
            nz += this.clampStep(this.target.method_23321() - this.mob.method_23321(), ascendSpeed);
        }
        this.mob.method_5814(nx, ny, nz);
        this.mob.method_18799(class_243.field_1353);          // moved by position steps, no velocity
    }

    /** Hovers in place with a slight vertical bob. */
    private void holdAltitude() {
        this.mob.method_18799(class_243.field_1353);
        // The bob is added each tick and oscillates, so the altitude wanders by a small bounded
        // amount.
        double bob = Math.sin(this.phaseTicks * 0.1) * 0.02;
        this.mob.method_5814(this.mob.method_23317(), this.mob.method_23318() + bob, this.mob.method_23321());
    }

    private double clampStep(double delta, double cap) {
        return Math.max(-cap, Math.min(cap, delta));
    }

    private void enterPhase(Phase next) {
        this.phase = next;
        this.phaseTicks = 0;
    }

    private double computeRiseTargetY() {
        // It climbs from the higher of hunter and prey, so it always ends up above the prey.
        double base = Math.max(this.mob.method_23318(), this.target != null ? this.target.method_23318() : this.mob.method_23318());
        // The 8-block margin keeps the climb under the level's ceiling even with a large
        // riseHeight.
        double ceiling = this.mob.method_37908().method_31600() - 8.0;
        return Math.min(base + this.riseHeight, ceiling);
    }

    private boolean withinGrabReach() {
        return this.target != null && this.mob.method_5858(this.target) <= this.reach() * this.reach();
    }

    private double reach() {
        // Reach is never below 1.3. Example: widths 0.6 + 0.6 + 0.5 give 1.7.
        return Math.max(1.3, this.mob.method_17681() + this.target.method_17681() + 0.5);
    }

    // ===== Prey search and selection =============================================================

    /** The prey must be small enough relative to the hunter to be carried. */
    private boolean sizeAllowsCarry() {
        // The prey's width may be at most 1.4 × the hunter's, and its height at most 1.5 ×.
        return this.target.method_17681() <= this.mob.method_17681() * 1.4
                && this.target.method_17682() <= this.mob.method_17682() * 1.5;
    }

    /** Nearest eligible prey within the radius, examining at most {@code MAX_CANDIDATES} per scan. */
    private class_1309 findPrey() {
        class_238 box = this.mob.method_5829().method_1014(this.huntRange);
        List<class_1308> nearby = this.mob.method_37908().method_8390(class_1308.class, box,
                e -> e != this.mob && e.method_5805() && CobblemonBridge.isPokemon(e) && !CobblemonBridge.isBattling(e));
        class_1309 best = null;
        double bestSq = Double.MAX_VALUE;
        int examined = 0;
        for (class_1308 e : nearby) {
            // Non-prey entries also use up the budget. The result is the nearest prey among the
            // first 12 found, not the nearest overall.
            if (++examined > MAX_CANDIDATES) break;
            if (!this.isPrey(e)) continue;
            double sq = this.mob.method_5858(e);
            // Strict less-than keeps the earlier candidate on ties.
            if (sq < bestSq) { bestSq = sq; best = e; }
        }
        return best;
    }

    private boolean isPrey(class_1308 candidate) {
        if (SuffocationGuard.isProtected(candidate)) return false; // a protected one isn't hunted
        // Any one matching species id is enough.
        for (String species : CobblemonBridge.speciesIds(candidate)) {
            if (this.prey.contains(species)) return true;
        }
        return false;
    }
}
