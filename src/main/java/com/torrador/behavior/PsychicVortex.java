/*
 * Turns damage taken by a mob into a psychic charge that ends in a vortex and a damaging burst.
 * The constructor reads tuning from Params into a PsychicChargeSequence and registers this object
 * with NextUpdateRuntime. This object is also the sequence's Port, so the sequence reaches the
 * world only through the callbacks here. Hits arrive through hit, are checked at end of tick and
 * are forwarded only if health really dropped. Each runtime tick advances the sequence and, while
 * the movement lock is on, cancels movement. The sequence calls back for armor and speed
 * modifiers, particles, target lookups, pulls, the burst and an optional teleport, and close shuts
 * down both this object and the sequence.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.NextUpdateRuntime;
import com.torrador.core.Params;
import com.torrador.core.PerfGovernor;
import com.torrador.core.nextupdate.PsychicChargeSequence;
import com.torrador.core.nextupdate.ReactionVector;
import com.torrador.util.Anim;
import com.torrador.util.EndOfTick;
import com.torrador.util.MinorMotion;
import com.torrador.util.Riding;
import com.torrador.util.Teleport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5134;
import net.minecraft.class_5575;

final class PsychicVortex implements NextUpdateRuntime.Sequence, PsychicChargeSequence.Port {
    /**
     * Fixed modifier ids let each update replace this object's earlier modifier instead of
     * stacking a new one; ARMOR is used for the armor attribute and MOTION for the movement one.
     */
    private static final UUID ARMOR = UUID.fromString("db416aab-2c7d-4f88-8640-c54c549c229d");
    private static final UUID MOTION = UUID.fromString("54bffbb3-d9f9-4968-ae9c-d444903a9c84");

    private final class_1308 self;
    private final Params params;
    private final PsychicChargeSequence sequence;
    /**
     * Id of the last attacker whose hit lowered health; isEligibleEnemy accepts it without the
     * mob-target rule while it passes the other checks.
     */
    private UUID aggressor;
    private boolean closed;
    /**
     * locked and recovering together choose the speed modifier in motion(), and locked also makes
     * tick cancel movement.
     */
    private boolean locked;
    private boolean recovering;

    PsychicVortex(class_1308 self, Params params) {
        this.self = self;
        this.params = params;
        // Params are read once here, so later changes do not reach the sequence; burstRadius is
        // read again with the same 5.0 default by nearbyCandidates and isEligibleEnemy.
        PsychicChargeSequence.Config config = new PsychicChargeSequence.Config(
                params.getInt("chargeHits", 6),
                params.getInt("hitWindowTicks", 200),
                params.getInt("vortexTicks", 60),
                params.getInt("recoveryTicks", 100),
                params.getInt("cooldownTicks", 200),
                params.getInt("pulseIntervalTicks", 4),
                params.getDouble("armorPerHit", 2.0),
                params.getDouble("maxChargeArmor", 10.0),
                params.getDouble("criticalHealthFraction", 0.15),
                params.getDouble("burstRadius", 5.0),
                params.getDouble("pullStrength", 0.12),
                params.getDouble("maxPull", 0.25),
                params.getInt("maxTargets", 8),
                params.getInt("particlesPerPulse", 12),
                params.getInt("spiralArms", 3),
                params.getDouble("radiansPerTick", 0.15),
                params.getDouble("spiralHeight", 3.0),
                params.getDouble("chargeBurstDamage", 4.0),
                params.getDouble("maxBurstDamage", 12.0),
                params.getDouble("knockback", 0.8),
                params.getDouble("maxKnockback", 1.5),
                params.getDouble("baseLaunch", 0.25),
                params.getDouble("launchPerLevel", 0.002),
                params.getDouble("maxLaunch", 0.7),
                params.getDouble("levelDivisor", 50.0),
                params.getInt("maxLevel", 100),
                params.getDouble("maxLevelScale", 2.0),
                params.getDouble("healFraction", 0.25));
        // The budget caps targets at 16 and particles per pulse at 32 whatever the params say:
        // maxTargets 40 becomes 16, while the default 8 stays 8.
        sequence = new PsychicChargeSequence(config, new PsychicChargeSequence.Budget(
                Math.min(16, params.getInt("maxTargets", 8)),
                Math.min(32, params.getInt("particlesPerPulse", 12)), 20), this);
        // Registration comes after sequence is assigned, so any tick delivered through the runtime
        // finds it set.
        NextUpdateRuntime.register(this);
    }

    /**
     * previousFraction is the health fraction before the damage. The check is deferred to end of
     * tick, when the damage has been applied, so a hit that left health at or above that fraction
     * adds no charge. For example, 0.8 before and 0.7 after is forwarded with both values.
     */
    void hit(class_1309 attacker, double previousFraction) {
        EndOfTick.run(() -> {
            if (closed) return;
            double current = CobblemonBridge.healthFraction(self);
            if (current >= previousFraction) return;
            aggressor = attacker.method_5667();
            // Each real hit gets a fresh random id and the runtime clock as its time.
            sequence.onRealHit(new PsychicChargeSequence.RealHit(
                    UUID.randomUUID(), NextUpdateRuntime.clock(), true,
                    previousFraction, current, 1.0));
        });
    }

    @Override public void tick(long gameTick) {
        if (closed) return;
        sequence.tick(gameTick);
        // After the sequence step, a locked mob has its path cleared and its velocity set to zero
        // on the horizontal axes, keeping only the vertical part so it can still fall.
        if (locked) {
            self.method_5942().method_6340();
            self.method_18800(0.0, self.method_18798().field_1351, 0.0);
        }
    }

    @Override public void close() {
        // Idempotent. closed is set before the sequence closes, so callbacks made during the close
        // see it and hit stops forwarding.
        if (closed) return;
        closed = true;
        sequence.close();
    }

    /**
     * The sequence may continue only while this object is open, the runtime still counts the mob
     * as eligible and PerfGovernor does not block heavy work for it.
     */
    @Override public boolean mayContinue() {
        return !closed && NextUpdateRuntime.eligible(self)
                && !PerfGovernor.blocksContinue(self, PerfGovernor.PerfClass.HEAVY);
    }

    @Override public ReactionVector center() {
        // Middle of the mob: y plus half of method_17682, so a value of 2.0 gives y + 1.0.
        return new ReactionVector(self.method_23317(), self.method_23318() + self.method_17682() * 0.5, self.method_23321());
    }

    @Override public int level() {
        return CobblemonBridge.level(self, 1);
    }

    /**
     * Any modifier with this id is removed first, and a new one is added only for a nonzero value,
     * so passing 0.0 clears it. If the attribute instance is null, nothing is changed.
     */
    private void modifier(class_1320 attribute, UUID id, double value, class_1322.class_1323 operation) {
        class_1324 instance = self.method_5996(attribute);
        if (instance == null) return;
        instance.method_6200(id);
        if (value != 0.0) instance.method_26835(new class_1322(id, "torrador:owned_vortex", value, operation));
    }

    @Override public void setOwnedArmor(double value) {
        // While CorazaPassive.holdsDefense is true the value is forced to 0.0, which removes this
        // object's armor modifier.
        modifier(class_5134.field_23724, ARMOR, CorazaPassive.holdsDefense(self) ? 0.0 : value, class_1322.class_1323.field_6328);
    }

    @Override public void setOwnedMovementLock(boolean active) {
        locked = active;
        motion();
    }

    @Override public void setOwnedRecovery(boolean active) {
        recovering = active;
        motion();
    }

    private void motion() {
        // The lock takes precedence: -1.0 while locked, -0.5 while only recovering, and 0.0, which
        // removes the modifier, when neither is set.
        modifier(class_5134.field_23719, MOTION, locked ? -1.0 : (recovering ? -0.5 : 0.0), class_1322.class_1323.field_6331);
    }

    @Override public void clearOwnedVisuals() { }

    @Override public void showQuestionMark() {
        Anim.play(self, "ci_retaliate", "ci_aggro");
        BehaviorIcons.show(self, "?", class_124.field_1075);
    }

    @Override public void chargeChanged(int accepted, int required) {
        if (self.method_37908() instanceof class_3218 level) {
            // The particle count grows with accepted hits but is capped at 4: 2 hits give 2
            // particles and 9 give 4.
            level.method_14199(class_2398.field_11231, self.method_23317(),
                    self.method_23318() + self.method_17682() + 0.2, self.method_23321(),
                    Math.min(accepted, 4), 0.2, 0.2, 0.2, 0.0);
        }
    }

    /**
     * Queries living entities in the hitbox grown by burstRadius, up to limit of them. Because the
     * filter is isEligibleEnemy, which also checks the round radius, entities in the box corners
     * are dropped.
     */
    @Override public List<PsychicChargeSequence.Target> nearbyCandidates(int limit) {
        ArrayList<class_1309> found = new ArrayList<>();
        ((class_3218) self.method_37908()).method_47575(
                class_5575.method_31795(class_1309.class),
                self.method_5829().method_1014(params.getDouble("burstRadius", 5.0)),
                candidate -> isEligibleEnemy(candidate.method_5667()), found, limit);
        return found.stream().map(candidate -> new PsychicChargeSequence.Target(
                candidate.method_5667(),
                new ReactionVector(candidate.method_23317(), candidate.method_23318(), candidate.method_23321()))).toList();
    }

    /**
     * An enemy must be a living entity other than this mob, alive, within burstRadius, allowed by
     * Riding.cannotBeGrabbed and not a player flagged by either player check. It must then be the
     * recorded aggressor or an unowned mob whose method_5968 is this mob; && binds tighter than
     * ||.
     */
    @Override public boolean isEligibleEnemy(UUID id) {
        class_1297 entity = ((class_3218) self.method_37908()).method_14190(id);
        if (!(entity instanceof class_1309 target) || entity == self || !target.method_5805()) return false;
        // Squared distances are compared, so a radius of 5 means 25.
        if (self.method_5858(target) > Math.pow(params.getDouble("burstRadius", 5.0), 2)
                || Riding.cannotBeGrabbed(target)) return false;
        if (target instanceof class_1657 player && (player.method_7337() || player.method_7325())) return false;
        return id.equals(aggressor) || target instanceof class_1308 mob
                && (mob.method_5968() == self && !CobblemonBridge.isOwned(mob));
    }

    /**
     * Before a displacement is added to velocity, the entity is checked again for eligibility.
     * Then the world must accept the offset block position, the moved hitbox must pass the space
     * check, and MinorMotion.safeStep must allow the step. If any check fails, the pull is
     * skipped.
     */
    @Override public void safePull(UUID id, ReactionVector vector) {
        class_1297 entity = ((class_3218) self.method_37908()).method_14190(id);
        if (entity == null || !isEligibleEnemy(id)) return;
        class_243 displacement = new class_243(vector.x(), vector.y(), vector.z());
        // Horizontal offsets are rounded up to whole blocks, so x of 0.3 gives 1 and x of -0.3
        // gives 0.
        var target = entity.method_24515().method_10069((int) Math.ceil(displacement.field_1352), 0, (int) Math.ceil(displacement.field_1350));
        if (!self.method_37908().method_22340(target)) return;
        if (!self.method_37908().method_8587(entity, entity.method_5829().method_997(displacement))) return;
        if (!MinorMotion.safeStep(entity, displacement, 1)) return;
        entity.method_18799(entity.method_18798().method_1019(displacement));
        entity.field_6037 = true;
    }

    @Override public void vortexFrame(PsychicChargeSequence.Frame frame) {
        if (!(self.method_37908() instanceof class_3218 level)) return;
        // One particle per frame point, with no spread and no speed.
        for (ReactionVector particle : frame.particles()) {
            level.method_14199(class_2398.field_11249, particle.x(), particle.y(), particle.z(), 1, 0, 0, 0, 0);
        }
    }

    /**
     * Inside a "retaliate" action, each listed enemy is checked again because it may have moved or
     * died since the list was made. Each valid enemy is damaged with this mob as the source and
     * knocked away through safePull. The heal runs after the loop even if the list is empty.
     */
    @Override public void burst(PsychicChargeSequence.Burst request) {
        InstinctEvents.action(self, "retaliate", () -> {
            for (UUID id : request.enemies()) {
                if (!isEligibleEnemy(id)) continue;
                class_1309 target = (class_1309) ((class_3218) self.method_37908()).method_14190(id);
                target.method_5643(self.method_48923().method_48812(self), (float) request.damage());
                // Unit vector from this mob to the target, scaled by knockback; a target due east
                // with knockback 0.8 gives x 0.8. Its vertical part is replaced by
                // request.launch() below.
                class_243 away = target.method_19538().method_1020(self.method_19538()).method_1029().method_1021(request.knockback());
                // Knockback goes through safePull, so a blocked position cancels the knockback but
                // not the damage already dealt.
                safePull(id, new ReactionVector(away.field_1352, request.launch(), away.field_1350));
            }
            CobblemonBridge.healPokemon(self, request.healFraction(), false);
        });
    }

    @Override public void escapeAfterBurst() {
        // Teleports between teleportMin and teleportMax blocks (5 to 10 by default) unless
        // selfTeleport is false.
        if (params.getBoolean("selfTeleport", true)) {
            Teleport.away(self, params.getDouble("teleportMin", 5.0), params.getDouble("teleportMax", 10.0));
        }
    }
}
