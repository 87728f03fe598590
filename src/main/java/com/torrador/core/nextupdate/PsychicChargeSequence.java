/*
 * Runs a charge-on-hit ability as a phase machine driven by game ticks. onRealHit counts distinct
 * health-losing hits and raises owned armor until the threshold locks movement and enters VORTICE.
 * From there, tick sends periodic pulls and spiral particle frames until time runs out or a
 * critical hit fires one Burst. The machine then passes through RECUPERACION and COOLDOWN back to
 * IDLE. Every side effect goes through the Port, and phase is rechecked after Port calls so a
 * callback that interrupts or closes stops the rest of the step. Any runtime failure closes the
 * sequence, clears owned effects and is rethrown.
 */
package com.torrador.core.nextupdate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Charge-on-hit telekinesis that grants owned armor and unleashes one burst. */
public final class PsychicChargeSequence implements AutoCloseable {
    /**
     * IDLE leads to CARGA, then VORTICE, RECUPERACION and COOLDOWN back to IDLE; CLOSED is
     * terminal, and every public entry point returns early or does nothing once it is reached.
     */
    public enum Phase {
        IDLE, CARGA, VORTICE, RECUPERACION, COOLDOWN, CLOSED
    }

    public record Config(
            int chargeHits,
            long hitWindowTicks,
            long vortexTicks,
            long recoveryTicks,
            long cooldownTicks,
            long pulseIntervalTicks,
            double armorPerHit,
            double maxArmor,
            double criticalHealthFraction,
            double radius,
            double pullStrength,
            double maxPull,
            int requestedTargets,
            int requestedParticles,
            int spiralArms,
            double radiansPerTick,
            double spiralHeight,
            double baseDamage,
            double maxDamage,
            double baseKnockback,
            double maxKnockback,
            double baseLaunch,
            double launchPerLevel,
            double maxLaunch,
            double levelDivisor,
            int maxLevel,
            double maxLevelScale,
            double healFraction
    ) {
        public Config {
            // Durations are in game ticks. Only recoveryTicks and cooldownTicks may be zero;
            // vortexTicks must be at least 1 because pulse divides by it.
            if (chargeHits < 1 || hitWindowTicks < 1L || vortexTicks < 1L || recoveryTicks < 0L || cooldownTicks < 0L
                    || pulseIntervalTicks < 1L || requestedTargets < 0 || requestedParticles < 0 || spiralArms < 1
                    || maxLevel < 1) {
                throw new IllegalArgumentException("Invalid count or duration");
            }
            // Every effect bound must be finite and non-negative; levelDivisor is checked
            // separately below because zero is also forbidden for it.
            for (double value : new double[] {
                    armorPerHit, maxArmor, criticalHealthFraction, radius, pullStrength, maxPull,
                    radiansPerTick, spiralHeight, baseDamage, maxDamage, baseKnockback, maxKnockback,
                    baseLaunch, launchPerLevel, maxLaunch, maxLevelScale, healFraction
            }) {
                if (!Double.isFinite(value) || value < 0.0D) {
                    throw new IllegalArgumentException("Invalid effect bound");
                }
            }
            // maxLevelScale of at least 1 matches what boundedLevelScale demands, so finishVortex
            // cannot throw from scaling; both fractions are kept within 0 to 1.
            if (!Double.isFinite(levelDivisor) || levelDivisor <= 0.0D || maxLevelScale < 1.0D
                    || criticalHealthFraction > 1.0D || healFraction > 1.0D) {
                throw new IllegalArgumentException("Invalid scaling");
            }
        }
    }

    /**
     * maxChargeHits is checked against chargeHits in the constructor, which bounds hitIds: ids are
     * only added before the threshold is reached, and the charge resets afterwards.
     */
    public record Budget(int maxTargets, int maxParticles, int maxChargeHits) {
        public Budget {
            if (maxTargets < 0 || maxParticles < 0 || maxChargeHits < 1) {
                throw new IllegalArgumentException("budget");
            }
        }
    }

    public record RealHit(UUID eventId, long gameTick, boolean accepted, double healthBefore, double healthAfter, double maxHealth) {
        public RealHit {
            Objects.requireNonNull(eventId);
        }

        /**
         * Counts only an accepted drop that leaves the entity alive: 20 to 14 of max 20 passes,
         * while 20 to 0, 14 to 14 or any non-finite value fails.
         */
        public boolean lostHealth() {
            return accepted && Double.isFinite(healthBefore) && Double.isFinite(healthAfter)
                    && Double.isFinite(maxHealth) && maxHealth > 0.0D
                    && healthBefore > healthAfter && healthAfter > 0.0D && healthBefore <= maxHealth;
        }
    }

    public record Target(UUID id, ReactionVector position) {
        public Target {
            Objects.requireNonNull(id);
            Objects.requireNonNull(position);
        }
    }

    public record Frame(double progress, List<ReactionVector> particles) {
        public Frame {
            // List.copyOf makes the frame unmodifiable and rejects null points.
            particles = List.copyOf(particles);
        }
    }

    public record Burst(List<UUID> enemies, double damage, double knockback, double launch, double healFraction) {
        public Burst {
            enemies = List.copyOf(enemies);
        }
    }

    public interface Port {
        boolean mayContinue();
        ReactionVector center();
        int level();
        void setOwnedArmor(double armor);
        void setOwnedMovementLock(boolean locked);
        void setOwnedRecovery(boolean active);
        void clearOwnedVisuals();
        void showQuestionMark();
        void chargeChanged(int hits, int threshold);
        List<Target> nearbyCandidates(int requestLimit);
        boolean isEligibleEnemy(UUID id);
        void safePull(UUID id, ReactionVector delta);
        void vortexFrame(Frame frame);
        void burst(Burst burst);
        void escapeAfterBurst();
    }

    private final Config config;
    private final Budget budget;
    private final Port port;
    private final int threshold;
    /**
     * Event ids counted in the current charge, used to reject duplicate events; cleared by
     * resetCharge.
     */
    private final Set<UUID> hitIds = new HashSet<>();
    private Phase phase = Phase.IDLE;
    /**
     * Long.MIN_VALUE means no tick yet; tick ignores any time at or before this value.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Enforces at most one hit per tick and anchors the CARGA hit window.
     */
    private long lastHitTick = Long.MIN_VALUE;
    private long phaseStarted;
    /**
     * Long.MIN_VALUE forces a pulse on the first VORTICE tick.
     */
    private long lastPulse = Long.MIN_VALUE;
    private long cooldownUntil;
    private int hits;
    /**
     * Guards finishVortex so one vortex fires at most one burst.
     */
    private boolean burstSent;

    public PsychicChargeSequence(Config config, Budget budget, Port port) {
        this.config = Objects.requireNonNull(config);
        this.budget = Objects.requireNonNull(budget);
        this.port = Objects.requireNonNull(port);
        if (config.chargeHits > budget.maxChargeHits) {
            throw new IllegalArgumentException("Charge threshold exceeds memory budget");
        }
        this.threshold = config.chargeHits;
    }

    public Phase phase() {
        return phase;
    }

    public int acceptedHits() {
        return hits;
    }

    public boolean onRealHit(RealHit event) {
        Objects.requireNonNull(event);
        // Rejects closed state, negative time, no real health loss, time behind the last tick, a
        // second hit in the same tick and repeated event ids; a false return means the hit was not
        // counted.
        if (phase == Phase.CLOSED || event.gameTick < 0L || !event.lostHealth()
                || event.gameTick < lastTick || event.gameTick <= lastHitTick || hitIds.contains(event.eventId)) {
            return false;
        }
        // Time-based transitions run first, so an expired CARGA window resets to IDLE before this
        // hit starts a fresh charge.
        tick(event.gameTick);
        if (phase == Phase.CLOSED || phase == Phase.COOLDOWN || phase == Phase.RECUPERACION) {
            return false;
        }
        // Set before the VORTICE branch, so even an uncounted vortex hit claims its tick.
        lastHitTick = event.gameTick;
        if (phase == Phase.VORTICE) {
            try {
                // Vortex hits never add charge; a hit leaving 5 of 20 health (0.25) with
                // criticalHealthFraction 0.3 ends the vortex early.
                if (event.healthAfter / event.maxHealth <= config.criticalHealthFraction) {
                    finishVortex(event.gameTick);
                }
                return false;
            } catch (RuntimeException failure) {
                closeAfterFailure(failure);
                throw failure;
            }
        }
        if (phase == Phase.IDLE) {
            phase = Phase.CARGA;
            phaseStarted = event.gameTick;
        }
        hitIds.add(event.eventId);
        hits++;
        try {
            // Armor grows linearly and is capped: armorPerHit 2, maxArmor 5, third hit gives
            // min(5, 6) = 5.
            port.setOwnedArmor(Math.min(config.maxArmor, config.armorPerHit * hits));
            if (phase != Phase.CARGA) {
                return false;
            }
            port.chargeChanged(hits, threshold);
            if (phase != Phase.CARGA) {
                return false;
            }
            // At the threshold the vortex starts at this tick; resetting lastPulse makes the next
            // tick pulse at once, and armor stays until finishVortex clears it.
            if (hits >= threshold) {
                phase = Phase.VORTICE;
                phaseStarted = event.gameTick;
                lastPulse = Long.MIN_VALUE;
                burstSent = false;
                port.setOwnedMovementLock(true);
                if (phase == Phase.VORTICE) {
                    port.showQuestionMark();
                }
            }
            return true;
        } catch (RuntimeException failure) {
            closeAfterFailure(failure);
            throw failure;
        }
    }

    public void tick(long gameTick) {
        if (gameTick < 0L) {
            throw new IllegalArgumentException("game time");
        }
        // Strictly increasing time only, so the tick call inside onRealHit is a no-op when tick
        // already ran at that time.
        if (phase == Phase.CLOSED || gameTick <= lastTick) {
            return;
        }
        lastTick = gameTick;
        try {
            // When the port refuses, interrupt sends even an IDLE sequence into COOLDOWN.
            if (!port.mayContinue()) {
                interrupt(gameTick);
                return;
            }
            switch (phase) {
                case CARGA -> {
                    // With hitWindowTicks 20 and the last hit at 100, the charge drops back to
                    // IDLE at tick 120.
                    if (gameTick - lastHitTick >= config.hitWindowTicks) {
                        resetCharge();
                        phase = Phase.IDLE;
                        clearOwnedEffects();
                    }
                }
                case VORTICE -> {
                    // The ending tick fires the burst instead of a pulse.
                    if (gameTick - phaseStarted >= config.vortexTicks) {
                        finishVortex(gameTick);
                    } else if (lastPulse == Long.MIN_VALUE || gameTick - lastPulse >= config.pulseIntervalTicks) {
                        lastPulse = gameTick;
                        pulse(gameTick);
                    }
                }
                case RECUPERACION -> {
                    // cooldownUntil was counted from the burst, so with burst at 300, recovery 40
                    // and cooldown 100 this becomes COOLDOWN at 340 and IDLE at 400; with cooldown
                    // 30 it goes straight to IDLE at 340.
                    if (gameTick - phaseStarted >= config.recoveryTicks) {
                        phase = Phase.COOLDOWN;
                        port.setOwnedRecovery(false);
                        if (phase == Phase.COOLDOWN && gameTick >= cooldownUntil) {
                            phase = Phase.IDLE;
                        }
                    }
                }
                case COOLDOWN -> {
                    if (gameTick >= cooldownUntil) {
                        phase = Phase.IDLE;
                    }
                }
                default -> {
                }
            }
        } catch (RuntimeException failure) {
            closeAfterFailure(failure);
            throw failure;
        }
    }

    /**
     * Aborts any phase but CLOSED into COOLDOWN without a burst, discarding charge and owned
     * effects; it does not check time ordering.
     */
    public void interrupt(long gameTick) {
        if (gameTick < 0L) {
            throw new IllegalArgumentException("game time");
        }
        if (phase == Phase.CLOSED) {
            return;
        }
        phase = Phase.COOLDOWN;
        cooldownUntil = saturatingAdd(gameTick, config.cooldownTicks);
        resetCharge();
        clearOwnedEffects();
    }

    private void pulse(long elapsed) {
        // Fraction of the vortex elapsed, for example 10 of 40 ticks gives 0.25, capped at 1.
        double progress = Math.min(1.0D, (double) (elapsed - phaseStarted) / config.vortexTicks);
        ReactionVector center = port.center();
        for (Target target : targets()) {
            if (phase != Phase.VORTICE) {
                return;
            }
            if (port.isEligibleEnemy(target.id)) {
                ReactionVector delta = center.subtract(target.position);
                // The pull vector points from the target to the current center and is passed
                // through bounded with the smaller of pullStrength and maxPull.
                port.safePull(target.id, delta.bounded(Math.min(config.pullStrength, config.maxPull)));
            }
        }
        if (phase != Phase.VORTICE) {
            return;
        }
        // Zero particles still sends a frame with an empty list.
        int count = Math.min(config.requestedParticles, budget.maxParticles);
        List<ReactionVector> points = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            points.add(spiralPoint(center, config.radius, config.spiralHeight, config.radiansPerTick,
                    config.spiralArms, index, count, progress, elapsed - phaseStarted));
        }
        port.vortexFrame(new Frame(progress, points));
    }

    private List<Target> targets() {
        // A zero limit skips the port entirely; a null candidate list throws and closes the
        // sequence through the caller's handler.
        int limit = Math.min(config.requestedTargets, budget.maxTargets);
        if (limit == 0) {
            return List.of();
        }
        List<Target> candidates = Objects.requireNonNull(port.nearbyCandidates(limit));
        List<Target> result = new ArrayList<>(Math.min(limit, candidates.size()));
        Set<UUID> seen = new HashSet<>();
        ReactionVector center = port.center();
        // Truncates to the limit even if the port returns more, dropping nulls, repeated ids and
        // targets farther than radius from the center read now.
        for (int index = 0; index < Math.min(limit, candidates.size()); index++) {
            Target target = candidates.get(index);
            if (target != null && seen.add(target.id)
                    && target.position.subtract(center).length() <= config.radius) {
                result.add(target);
            }
        }
        return result;
    }

    private void finishVortex(long now) {
        if (phase != Phase.VORTICE || burstSent) {
            return;
        }
        // State moves to RECUPERACION before any port call, so a reentrant call cannot fire a
        // second burst.
        burstSent = true;
        phase = Phase.RECUPERACION;
        phaseStarted = now;
        // Cooldown runs from the burst and lasts at least as long as recovery.
        cooldownUntil = saturatingAdd(now, Math.max(config.recoveryTicks, config.cooldownTicks));
        List<UUID> enemies = new ArrayList<>();
        for (Target target : targets()) {
            if (port.isEligibleEnemy(target.id)) {
                enemies.add(target.id);
            }
        }
        // Level is clamped to 0 through maxLevel; with level 6, divisor 4 and maxLevelScale 2,
        // scale is min(2, 1 + 6 / 4) = 2.
        double level = Math.max(0, Math.min(config.maxLevel, port.level()));
        double scale = boundedLevelScale((int) level, config.maxLevel, config.levelDivisor, config.maxLevelScale);
        // Clearing also turns recovery off, which is switched back on just below.
        clearOwnedEffects();
        resetCharge();
        if (phase != Phase.RECUPERACION) {
            return;
        }
        port.setOwnedRecovery(true);
        if (phase != Phase.RECUPERACION) {
            return;
        }
        // Damage and knockback are base times scale, capped: 8 times 1.5 is 12, limited to
        // maxDamage 10; launch grows per level, 0.5 + 0.1 × 6 = 1.1 before its cap.
        port.burst(new Burst(
                enemies,
                boundedProduct(config.baseDamage, scale, config.maxDamage),
                boundedProduct(config.baseKnockback, scale, config.maxKnockback),
                Math.min(config.maxLaunch, config.baseLaunch + config.launchPerLevel * level),
                config.healFraction));
        if (phase == Phase.RECUPERACION) {
            port.escapeAfterBurst();
        }
    }

    public static double boundedLevelScale(int level, int maximumLevel, double divisor, double maximumScale) {
        if (maximumLevel < 0 || !Double.isFinite(divisor) || divisor <= 0.0D
                || !Double.isFinite(maximumScale) || maximumScale < 1.0D) {
            throw new IllegalArgumentException("scaling");
        }
        // The division is in double, so level 3 with divisor 2 adds 1.5, not 1.
        return Math.min(maximumScale, 1.0D + Math.max(0, Math.min(maximumLevel, level)) / divisor);
    }

    public static ReactionVector spiralPoint(
            ReactionVector center,
            double radius,
            double height,
            double angularSpeed,
            int arms,
            int index,
            int count,
            double progress,
            long elapsedTicks
    ) {
        if (arms < 1 || count < 1 || index < 0 || index >= count || elapsedTicks < 0L
                || !Double.isFinite(radius) || radius < 0.0D || !Double.isFinite(height)
                || !Double.isFinite(angularSpeed) || !Double.isFinite(progress)) {
            throw new IllegalArgumentException("spiral");
        }
        // For count 4, arms 2, index 3, radius 2, progress 0.5: arm 1, along 0.75, r = 2 × 0.5 ×
        // 0.25 = 0.25, and the point sits at 0.75 of height above center.
        double p = Math.max(0.0D, Math.min(1.0D, progress));
        double arm = index % arms;
        double along = (double) index / count;
        // Reducing angularSpeed and the product modulo a full turn keeps cos and sin arguments
        // small however large elapsedTicks grows.
        double angle = Math.IEEEremainder(Math.IEEEremainder(angularSpeed, Math.PI * 2.0D) * elapsedTicks,
                Math.PI * 2.0D) + arm * Math.PI * 2.0D / arms + along * Math.PI * 2.0D;
        // Points move inward as the vortex progresses and toward the center along each arm.
        double r = radius * (1.0D - p) * (1.0D - along);
        return center.add(new ReactionVector(Math.cos(angle) * r, height * along, Math.sin(angle) * r));
    }

    private static double boundedProduct(double amount, double factor, double cap) {
        return Math.min(cap, amount * factor);
    }

    private static long saturatingAdd(long base, long delta) {
        // Caps at Long.MAX_VALUE instead of wrapping; callers pass non-negative delta, so the
        // subtraction itself cannot overflow.
        return base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
    }

    private void resetCharge() {
        hits = 0;
        hitIds.clear();
    }

    /**
     * Attempts all four resets even when earlier ones fail, then throws the first failure with the
     * later ones suppressed.
     */
    private void clearOwnedEffects() {
        RuntimeException failure = null;
        try {
            port.setOwnedArmor(0.0D);
        } catch (RuntimeException ex) {
            failure = ex;
        }
        try {
            port.setOwnedMovementLock(false);
        } catch (RuntimeException ex) {
            failure = collect(failure, ex);
        }
        try {
            port.setOwnedRecovery(false);
        } catch (RuntimeException ex) {
            failure = collect(failure, ex);
        }
        try {
            port.clearOwnedVisuals();
        } catch (RuntimeException ex) {
            failure = collect(failure, ex);
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static RuntimeException collect(RuntimeException previous, RuntimeException next) {
        if (previous == null) {
            return next;
        }
        // Throwable.addSuppressed rejects self-suppression, so the same exception is not added to
        // itself.
        if (previous != next) {
            previous.addSuppressed(next);
        }
        return previous;
    }

    private void closeAfterFailure(RuntimeException original) {
        // CLOSED is set first so any reentrant call during cleanup does nothing; cleanup errors
        // ride on the original, which the caller rethrows.
        phase = Phase.CLOSED;
        resetCharge();
        try {
            clearOwnedEffects();
        } catch (RuntimeException cleanup) {
            if (cleanup != original) {
                original.addSuppressed(cleanup);
            }
        }
    }

    @Override
    public void close() {
        // A cleanup failure here propagates, but phase is already CLOSED, so a later close will
        // not retry.
        if (phase == Phase.CLOSED) {
            return;
        }
        phase = Phase.CLOSED;
        resetCharge();
        clearOwnedEffects();
    }
}
