/*
 * Runs ballistic flights for living actors, at most one flight per actor, and does all world
 * access through the Port callbacks. launch reserves the actor against global and per-source
 * limits, captures a snapshot and enters flight. tick then moves each flight once per game tick
 * using gravity and a series of collision sweeps. Every way a flight can end (timeout, invalid
 * state, impact, stop, stopSource, close or a callback failure) goes through finish, which
 * restores the snapshot, discards a temporary actor the port still owns and releases the
 * reservation. The flights and sourceCounts maps are kept in step by launch and finish, and
 * callback failures are rethrown only after cleanup.
 */
package com.torrador.core.nextupdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class LivingFlightCoordinator<S> implements AutoCloseable {
    public enum Ownership { BORROWED, TEMPORARY }
    public enum End { IMPACT, TIMEOUT, INTERRUPTED, INVALID, UNSAFE, CALLBACK_FAILURE }
    public enum Collision { CLEAR, BLOCK, ENTITY, UNLOADED, UNSAFE }

    /**
     * Every limit must be at least 1, and flightsPerSource may not exceed globalFlights.
     */
    public record Limits(int globalFlights, int flightsPerSource, int maxSweepsPerFlightTick) {
        public Limits {
            if (globalFlights < 1 || flightsPerSource < 1 || flightsPerSource > globalFlights
                    || maxSweepsPerFlightTick < 1) {
                throw new IllegalArgumentException("limits");
            }
        }
    }

    public record Config(long lifetimeTicks, double gravity, double maxSpeed,
                         double maxStepLength, int maxStepsPerTick) {
        public Config {
            // The product maxStepLength * maxStepsPerTick must be finite because advance uses it
            // as a per-tick speed cap.
            if (lifetimeTicks < 1 || !Double.isFinite(gravity) || gravity < 0
                    || !Double.isFinite(maxSpeed) || maxSpeed <= 0
                    || !Double.isFinite(maxStepLength) || maxStepLength <= 0
                    || maxStepsPerTick < 1 || !Double.isFinite(maxStepLength * maxStepsPerTick)) {
                throw new IllegalArgumentException("flight config");
            }
        }
    }

    public record Request(UUID source, UUID actor, UUID intendedTarget, String dimension,
                          Ownership ownership, UUID temporaryCreationToken,
                          ReactionVector position, ReactionVector velocity, Config config) {
        public Request {
            Objects.requireNonNull(source); Objects.requireNonNull(actor);
            Objects.requireNonNull(dimension); Objects.requireNonNull(ownership);
            Objects.requireNonNull(position); Objects.requireNonNull(velocity); Objects.requireNonNull(config);
            // source must differ from actor, and actor must differ from intendedTarget, which may
            // be null. A creation token is present exactly when ownership is TEMPORARY.
            if (dimension.isBlank() || source.equals(actor) || actor.equals(intendedTarget)
                    || ownership == Ownership.TEMPORARY && temporaryCreationToken == null
                    || ownership == Ownership.BORROWED && temporaryCreationToken != null) {
                throw new IllegalArgumentException("flight identities");
            }
        }
    }

    /**
     * stop compares leases with record equality, so an older lease for the same actor with a
     * different token is rejected.
     */
    public record Lease(UUID token, UUID source, UUID actor) {}

    public record Sweep(Collision collision, double fraction, UUID entity) {
        public Sweep {
            Objects.requireNonNull(collision);
            // fraction is the part of the requested step that was travelled, from 0 to 1. CLEAR
            // must travel the whole step, and entity is set only for ENTITY hits.
            if (!Double.isFinite(fraction) || fraction < 0 || fraction > 1
                    || collision == Collision.CLEAR && fraction != 1
                    || collision == Collision.ENTITY && entity == null
                    || collision != Collision.ENTITY && entity != null) {
                throw new IllegalArgumentException("sweep result");
            }
        }

        public static Sweep clear() { return new Sweep(Collision.CLEAR, 1, null); }
    }

    public record Impact(Lease lease, Collision collision, UUID victim,
                         ReactionVector position, long gameTick) {}

    public interface Port<S> {
        boolean mayAcquire(Request request);
        boolean mayContinue(Request request);
        boolean ownsTemporary(UUID actor, UUID source, UUID creationToken);
        S capture(UUID actor);
        void enterFlight(Lease lease);
        Sweep sweep(Request request, ReactionVector from, ReactionVector to);
        void move(UUID actor, ReactionVector position);
        boolean mayImpact(Request request, UUID victim);
        void impact(Impact impact);
        void restore(Lease lease, S snapshot, End reason);
        void discardTemporary(UUID actor, UUID source, UUID creationToken);
    }

    /**
     * initializing stays true while the snapshot is captured, and pendingEnd holds the first end
     * requested during that time. ending makes later finish calls no-ops, and restored limits
     * restore to one call.
     */
    private final class Flight {
        final Request request;
        final Lease lease;
        final long started;
        ReactionVector position;
        ReactionVector velocity;
        long lastTick;
        S original;
        boolean hasSnapshot;
        boolean ending;
        boolean restored;
        boolean initializing = true;
        End pendingEnd;

        Flight(Request request, Lease lease, long now) {
            this.request = request; this.lease = lease; this.started = now; this.lastTick = now;
            this.position = request.position;
            // The starting velocity is bounded by the configured maxSpeed.
            this.velocity = request.velocity.bounded(request.config.maxSpeed);
        }
    }

    private final Limits limits;
    private final Port<S> port;
    private final Supplier<UUID> tokens;
    /**
     * Flights are keyed by actor, so a second launch for a flying actor is refused. sourceCounts
     * holds the active flights per source, and an entry is dropped when its count reaches zero.
     */
    private final Map<UUID, Flight> flights = new HashMap<>();
    private final Map<UUID, Integer> sourceCounts = new HashMap<>();
    private boolean closed;
    /**
     * This is the latest tick processed; launch rejects any earlier time.
     */
    private long lastTick = Long.MIN_VALUE;

    public LivingFlightCoordinator(Limits limits, Port<S> port) {
        this(limits, port, UUID::randomUUID);
    }

    public LivingFlightCoordinator(Limits limits, Port<S> port, Supplier<UUID> tokens) {
        this.limits = Objects.requireNonNull(limits);
        this.port = Objects.requireNonNull(port);
        this.tokens = Objects.requireNonNull(tokens);
    }

    public int activeCount() { return flights.size(); }
    public boolean isReserved(UUID actor) { return flights.containsKey(actor); }

    public Optional<Lease> launch(Request request, long now) {
        Objects.requireNonNull(request);
        if (now < 0 || now < lastTick) throw new IllegalArgumentException("game time");
        // The cheap local checks come before the port calls, and ownsTemporary is asked only for
        // TEMPORARY requests.
        if (closed || flights.containsKey(request.actor) || flights.size() >= limits.globalFlights
                || sourceCounts.getOrDefault(request.source, 0) >= limits.flightsPerSource
                || !port.mayAcquire(request)
                || request.ownership == Ownership.TEMPORARY
                        && !port.ownsTemporary(request.actor, request.source, request.temporaryCreationToken)) {
            return Optional.empty();
        }
        var lease = new Lease(Objects.requireNonNull(tokens.get()), request.source, request.actor);
        // The actor is reserved and counted before capture runs. A reentrant callback therefore
        // sees the actor as reserved, and its stop is deferred through pendingEnd.
        var flight = new Flight(request, lease, now);
        flights.put(request.actor, flight);
        sourceCounts.merge(request.source, 1, Integer::sum);
        try {
            // A null snapshot throws here and ends the flight with CALLBACK_FAILURE.
            flight.original = Objects.requireNonNull(port.capture(request.actor), "snapshot");
            flight.hasSnapshot = true; flight.initializing = false;
            // An end requested during capture, or a close, is applied now; close alone maps to
            // INTERRUPTED.
            if (flight.pendingEnd != null || closed) {
                finish(flight, flight.pendingEnd != null ? flight.pendingEnd : End.INTERRUPTED);
                return Optional.empty();
            }
            port.enterFlight(lease);
            // enterFlight may itself stop the flight or close the coordinator, and in that case no
            // lease is returned.
            return flight.ending || closed ? Optional.empty() : Optional.of(lease);
        } catch (RuntimeException failure) {
            flight.initializing = false;
            // finish restores the snapshot if one was captured. A cleanup error is attached to the
            // original failure, which is then rethrown.
            try { finish(flight, End.CALLBACK_FAILURE); } catch (RuntimeException cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    public void tick(long now) {
        if (now < 0) throw new IllegalArgumentException("game time");
        // A duplicate or older tick is ignored entirely.
        if (closed || now <= lastTick) return;
        lastTick = now;
        RuntimeException failure = null;
        // The values are copied because finish removes entries during the loop.
        for (Flight flight : new ArrayList<>(flights.values())) {
            // A flight launched at this same tick is skipped. For example, a launch at 10 followed
            // by tick(10) does not move it until tick(11).
            if (flight.ending || flight.initializing || now <= flight.lastTick) continue;
            try {
                flight.lastTick = now;
                // Timeout is checked before mayContinue. For example, a flight started at 100 with
                // lifetime 20 ends at the first tick at or after 120.
                if (now - flight.started >= flight.request.config.lifetimeTicks) finish(flight, End.TIMEOUT);
                else if (!port.mayContinue(flight.request)) finish(flight, End.INVALID);
                else advance(flight, now);
            } catch (RuntimeException ex) {
                try { finish(flight, End.CALLBACK_FAILURE); }
                catch (RuntimeException cleanup) { if (cleanup != ex) ex.addSuppressed(cleanup); }
                // Every flight is processed, then the first failure is rethrown with any later
                // ones suppressed on it.
                if (failure == null) failure = ex; else if (failure != ex) failure.addSuppressed(ex);
            }
        }
        if (failure != null) throw failure;
    }

    private void advance(Flight flight, long now) {
        Config config = flight.request.config;
        int stepLimit = Math.min(config.maxStepsPerTick, limits.maxSweepsPerFlightTick);
        // Gravity is subtracted from y once per tick, then speed is capped by the smaller of
        // maxSpeed and the distance the steps can cover. For example, maxStepLength 0.5 with
        // stepLimit 4 caps it at 2.
        ReactionVector velocity = flight.velocity.add(new ReactionVector(0, -config.gravity, 0))
                .bounded(Math.min(config.maxSpeed, config.maxStepLength * stepLimit));
        flight.velocity = velocity;
        // Steps are ceil(length / maxStepLength), clamped to between 1 and stepLimit. A length of
        // 1.2 with steps of 0.5 gives 3 steps of 0.4, and zero velocity still takes one empty
        // step.
        int steps = Math.max(1, Math.min(stepLimit,
                (int) Math.ceil(velocity.length() / config.maxStepLength)));
        ReactionVector step = velocity.multiply(1.0 / steps);
        for (int i = 0; i < steps && !flight.ending; i++) {
            ReactionVector from = flight.position;
            ReactionVector to = from.add(step);
            Sweep sweep = Objects.requireNonNull(port.sweep(flight.request, from, to));
            // The sweep callback may have ended the flight, and then nothing is moved.
            if (flight.ending) return;
            if (sweep.collision == Collision.UNLOADED || sweep.collision == Collision.UNSAFE) {
                finish(flight, End.UNSAFE);
                return;
            }
            // Only the swept fraction is applied, so a hit at 0.25 stops the actor a quarter of
            // the way along the step.
            flight.position = from.add(step.multiply(sweep.fraction));
            port.move(flight.request.actor, flight.position);
            if (flight.ending) return;
            if (sweep.collision != Collision.CLEAR) {
                try {
                    // A block always impacts, while an entity impacts only if mayImpact allows it.
                    // The finally ends the flight as IMPACT even if a callback throws, so tick's
                    // later CALLBACK_FAILURE finish is a no-op.
                    if (sweep.collision == Collision.BLOCK
                            || port.mayImpact(flight.request, sweep.entity)) {
                        port.impact(new Impact(flight.lease, sweep.collision, sweep.entity,
                                flight.position, now));
                    }
                } finally {
                    finish(flight, End.IMPACT);
                }
                return;
            }
        }
    }

    public boolean stop(Lease lease) {
        Objects.requireNonNull(lease);
        Flight flight = flights.get(lease.actor);
        // Returns false for an unknown actor, a mismatched lease, or a flight already ending.
        if (flight == null || !flight.lease.equals(lease) || flight.ending) return false;
        finish(flight, End.INTERRUPTED);
        return true;
    }

    public void stopSource(UUID source) {
        RuntimeException failure = null;
        for (Flight flight : new ArrayList<>(flights.values())) {
            if (!flight.request.source.equals(source)) continue;
            try { finish(flight, End.INTERRUPTED); }
            catch (RuntimeException ex) {
                if (failure == null) failure = ex; else if (failure != ex) failure.addSuppressed(ex);
            }
        }
        if (failure != null) throw failure;
    }

    private void finish(Flight flight, End reason) {
        // Repeated calls are no-ops once ending is set, and that is what lets every exit path call
        // finish freely.
        if (flight.ending) return;
        // While the snapshot is being captured, the first end reason is kept and applied by launch.
        if (flight.initializing) {
            if (flight.pendingEnd == null) flight.pendingEnd = reason;
            return;
        }
        flight.ending = true;
        RuntimeException failure = null;
        try {
            // Restore runs at most once, and only after a snapshot was captured.
            if (flight.hasSnapshot && !flight.restored) {
                flight.restored = true;
                try { port.restore(flight.lease, flight.original, reason); }
                catch (RuntimeException ex) { failure = ex; }
            }
            // A temporary actor is discarded only if the port still reports owning it with the
            // same creation token.
            if (flight.request.ownership == Ownership.TEMPORARY) {
                try {
                    if (port.ownsTemporary(flight.request.actor, flight.request.source,
                            flight.request.temporaryCreationToken)) {
                        port.discardTemporary(flight.request.actor, flight.request.source,
                                flight.request.temporaryCreationToken);
                    }
                } catch (RuntimeException ex) {
                    if (failure == null) failure = ex;
                    else if (failure != ex) failure.addSuppressed(ex);
                }
            }
        } finally {
            // This runs even when restore or discard throws. The two-argument remove deletes only
            // this Flight object, never a newer flight stored for the actor.
            flights.remove(flight.request.actor, flight);
            // Decrements the source count and removes the entry when the last flight for that
            // source ends.
            sourceCounts.computeIfPresent(flight.request.source, (ignored, count) ->
                    count <= 1 ? null : count - 1);
        }
        if (failure != null) throw failure;
    }

    @Override
    public void close() {
        if (closed) return;
        // closed is set first, so tick and launch refuse work while the flights are being
        // interrupted.
        closed = true;
        RuntimeException failure = null;
        for (Flight flight : new ArrayList<>(flights.values())) {
            try { finish(flight, End.INTERRUPTED); }
            catch (RuntimeException ex) {
                if (failure == null) failure = ex; else if (failure != ex) failure.addSuppressed(ex);
            }
        }
        if (failure != null) throw failure;
    }
}
