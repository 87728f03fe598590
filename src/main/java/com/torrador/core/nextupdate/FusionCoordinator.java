/*
 * Coordinates a fusion in which a leader of a source species evolves into a target species and
 * then consumes allies of that species in the same dimension. begin reserves the leader and enough
 * candidates in a shared reservation map, announces gathering and returns a ticket. commit
 * revalidates everyone through the Port, runs the evolution callback, then consumes allies one by
 * one, while cancel and expire can end a session at other points. Every end goes through finish,
 * which drops reservations, releases participants and stores a Completion. Port callbacks may
 * re-enter the coordinator, so steps recheck that the session is still live.
 */
package com.torrador.core.nextupdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Timeout-bounded owner for one leader plus same-species allies.
 * The only irreversible interactions are the evolve-and-confirm call and each per-ally
 * consumption call; no cross-entity compensation is claimed.
 */
public final class FusionCoordinator {
    /**
     * participants counts the leader, so Policy(3, 100) means a leader plus two allies, gathered
     * for at most 100 ticks.
     */
    public record Policy(int participants, long timeoutTicks) {
        public Policy { if (participants < 2 || timeoutTicks < 1L) throw new IllegalArgumentException("fusion policy"); }
    }
    public record Actor(UUID id, String dimension, String species, boolean eligible) {
        public Actor { java.util.Objects.requireNonNull(id); java.util.Objects.requireNonNull(dimension); java.util.Objects.requireNonNull(species); }
    }
    public record Ticket(UUID id) { public Ticket { java.util.Objects.requireNonNull(id); } }
    /**
     * participants lists the leader first and then the allies; the compact constructor copies it,
     * so a view does not follow later session changes.
     */
    public record View(Ticket ticket, UUID leader, List<UUID> participants, String dimension,
        String sourceSpecies, String targetSpecies, long expiresAt) {
        public View { participants = List.copyOf(participants); }
    }
    public enum Evolution { CONFIRMED, REJECTED, UNCERTAIN }
    public enum Consumption { CONFIRMED, REFUSED, UNCERTAIN }
    public enum Outcome {
        REJECTED, CANCELLED, TIMED_OUT, EVOLUTION_REJECTED, EVOLUTION_UNCERTAIN,
        EVOLVED_ONLY, PARTIAL_COMMIT, COMMITTED
    }
    public record Completion(Ticket ticket, Outcome outcome, boolean leaderEvolved, List<UUID> consumed,
        Set<UUID> uncertain, String reason, List<String> errors) {
        public Completion { consumed = List.copyOf(consumed); uncertain = Set.copyOf(uncertain); errors = List.copyOf(errors); }
    }
    /**
     * begin fills exactly one of the two: a view when gathering began, otherwise the completion.
     */
    public record Start(Optional<View> session, Optional<Completion> completion) {}

    public interface Port {
        Actor inspect(UUID participant);
        void gatheringStarted(View session);
        Evolution evolveAndConfirm(View session);
        Consumption consume(View session, UUID ally);
        void release(UUID participant, Ticket ticket);
    }

    private enum Phase { RESERVING, GATHERING, VALIDATING, EVOLVING, CONSUMING, TERMINAL }
    private static final class Session {
        final Ticket ticket = new Ticket(UUID.randomUUID());
        final UUID leader;
        final String dimension, source, target;
        final long expires;
        /**
         * Index 0 is the leader and later entries are reserved allies in candidate order;
         * consumption walks it from index 1.
         */
        final List<UUID> actors = new ArrayList<>();
        final List<UUID> consumed = new ArrayList<>();
        final Set<UUID> uncertain = new LinkedHashSet<>();
        final List<String> errors = new ArrayList<>();
        Phase phase = Phase.RESERVING;
        /**
         * irreversibleCallback is true only while evolveAndConfirm or consume runs; cancel during
         * that window just sets cancelRequested, and commit acts on it afterwards.
         */
        boolean evolved, irreversibleCallback, cancelRequested;
        String cancelReason = "cancelled";
        Completion completion;
        Session(UUID leader, String dimension, String source, String target, long expires) {
            this.leader = leader; this.dimension = dimension; this.source = source; this.target = target; this.expires = expires;
        }
        View view() { return new View(ticket, leader, actors, dimension, source, target, expires); }
    }

    private final Policy policy;
    private final Map<Ticket, Session> sessions = new LinkedHashMap<>();
    /**
     * Maps each reserved participant to the ticket holding it, so an actor belongs to at most one
     * live session.
     */
    private final Map<UUID, Ticket> reservations = new LinkedHashMap<>();
    private final Port port;

    public FusionCoordinator(Policy policy, Port port) { this.policy = Objects.requireNonNull(policy); this.port = Objects.requireNonNull(port); }

    public Start begin(UUID leader, Collection<UUID> candidates, String dimension,
                       String sourceSpecies, String targetSpecies, long now) {
        Objects.requireNonNull(leader); Objects.requireNonNull(candidates);
        Objects.requireNonNull(dimension); Objects.requireNonNull(sourceSpecies); Objects.requireNonNull(targetSpecies);
        if (now < 0L || sourceSpecies.equals(targetSpecies)) throw new IllegalArgumentException("fusion request");
        Session session = new Session(leader, dimension, sourceSpecies, targetSpecies, add(now, policy.timeoutTicks));
        sessions.put(session.ticket, session);
        if (!reserve(session, leader)) return failedStart(session, "leader reserved or ineligible");
        // Candidates are de-duplicated in iteration order, null and the leader are skipped, and a
        // candidate that fails reserve is left out; the loop stops once the list is full or a
        // re-entrant call ended the session.
        for (UUID candidate : new LinkedHashSet<>(candidates)) {
            if (!live(session) || session.actors.size() == policy.participants) break;
            if (candidate == null || candidate.equals(leader)) continue;
            reserve(session, candidate);
        }
        if (!live(session)) return new Start(Optional.empty(), Optional.of(session.completion));
        if (session.actors.size() != policy.participants) return failedStart(session, "not enough eligible allies");
        session.phase = Phase.GATHERING;
        // A gatheringStarted failure cancels the session; the live check keeps any completion a
        // callback already produced.
        try { port.gatheringStarted(session.view()); } catch (RuntimeException e) {
            session.errors.add(error(e)); if (live(session)) finish(session, Outcome.CANCELLED, "gathering callback failed");
        }
        return live(session) ? new Start(Optional.of(session.view()), Optional.empty())
            : new Start(Optional.empty(), Optional.of(session.completion));
    }

    private Start failedStart(Session session, String reason) {
        if (live(session)) finish(session, Outcome.REJECTED, reason);
        return new Start(Optional.empty(), Optional.of(session.completion));
    }

    /**
     * The reservation and actor entry are written before inspect, so a re-entrant begin cannot
     * claim the same id during the callback. A mismatch undoes both with a ticket-scoped remove,
     * while an inspect exception cancels the whole session.
     */
    private boolean reserve(Session session, UUID id) {
        if (!live(session) || reservations.containsKey(id)) return false;
        reservations.put(id, session.ticket); session.actors.add(id);
        try {
            Actor actor = port.inspect(id); if (!live(session)) return false;
            if (matches(session, id, actor, session.source)) return true;
        } catch (RuntimeException e) { session.errors.add(error(e)); if (live(session)) finish(session, Outcome.CANCELLED, "inspection failed"); return false; }
        reservations.remove(id, session.ticket); session.actors.remove(id); return false;
    }

    public Optional<Completion> commit(Ticket ticket, long now) {
        Session session = sessions.get(ticket);
        // Unknown or finished tickets, and a commit arriving while another commit runs, yield
        // empty.
        if (session == null || session.phase != Phase.GATHERING) return Optional.empty();
        // now equal to expires already counts as expired, as in expire.
        if (now >= session.expires) return Optional.of(finish(session, Outcome.TIMED_OUT, "gathering expired"));
        session.phase = Phase.VALIDATING;
        if (!validateRemaining(session, 0, false)) return completionOrCancel(session, "participant changed before evolution");
        session.phase = Phase.EVOLVING; session.irreversibleCallback = true;
        Evolution evolution;
        // A null result fails requireNonNull and, like any exception, is treated as UNCERTAIN;
        // finally clears the flag either way.
        try { evolution = Objects.requireNonNull(port.evolveAndConfirm(session.view())); }
        catch (RuntimeException e) { session.errors.add(error(e)); evolution = Evolution.UNCERTAIN; }
        finally { session.irreversibleCallback = false; }
        session.evolved = evolution == Evolution.CONFIRMED;
        if (evolution == Evolution.UNCERTAIN) return Optional.of(finish(session, Outcome.EVOLUTION_UNCERTAIN, "evolution result uncertain; allies preserved"));
        if (evolution == Evolution.REJECTED) return Optional.of(finish(session, Outcome.EVOLUTION_REJECTED, "evolution rejected; allies preserved"));
        // A cancel received during evolution stops before any ally is consumed, leaving the leader
        // evolved.
        if (session.cancelRequested) return Optional.of(finish(session, Outcome.EVOLVED_ONLY, session.cancelReason));
        session.phase = Phase.CONSUMING;
        // Before each ally the leader is checked against the target species and allies from i
        // onward against the source species. The first ally not confirmed ends the loop: with
        // allies a1, a2, a3, a2 returning REFUSED gives consumed [a1] and PARTIAL_COMMIT.
        for (int i = 1; i < session.actors.size(); i++) {
            if (!validateRemaining(session, i, true)) return completionOrCancel(session, "participant changed after evolution");
            UUID ally = session.actors.get(i); session.irreversibleCallback = true;
            Consumption result;
            try { result = Objects.requireNonNull(port.consume(session.view(), ally)); }
            catch (RuntimeException e) { session.errors.add(error(e)); result = Consumption.UNCERTAIN; }
            finally { session.irreversibleCallback = false; }
            if (result == Consumption.CONFIRMED) session.consumed.add(ally);
            else if (result == Consumption.UNCERTAIN) session.uncertain.add(ally);
            if (session.cancelRequested || result != Consumption.CONFIRMED) {
                return Optional.of(finish(session, postEvolutionOutcome(session),
                    session.cancelRequested ? session.cancelReason : "ally consumption not confirmed; no rollback claimed"));
            }
        }
        return Optional.of(finish(session, Outcome.COMMITTED, "evolution and all consumption confirmed"));
    }

    /**
     * Math.max(1, start) keeps index 0 out of the ally loop, because the leader is inspected
     * separately against the species for the stage. Exceptions are recorded and reported as a
     * failed check, leaving the caller to finish the session.
     */
    private boolean validateRemaining(Session session, int start, boolean evolved) {
        if (!live(session) || session.cancelRequested) return false;
        try {
            Actor leader = port.inspect(session.leader);
            if (!live(session) || session.cancelRequested || !matches(session, session.leader, leader,
                    evolved ? session.target : session.source)) return false;
            for (int i = Math.max(1, start); i < session.actors.size(); i++) {
                UUID id = session.actors.get(i); Actor actor = port.inspect(id);
                if (!live(session) || session.cancelRequested || !matches(session, id, actor, session.source)) return false;
            }
        } catch (RuntimeException e) { session.errors.add(error(e)); return false; }
        return true;
    }

    /**
     * Besides id, eligibility, dimension and species, the actor must still be reserved under this
     * session's ticket.
     */
    private boolean matches(Session session, UUID id, Actor actor, String species) {
        return actor != null && actor.id.equals(id) && actor.eligible && actor.dimension.equals(session.dimension)
            && actor.species.equals(species) && session.ticket.equals(reservations.get(id));
    }
    /**
     * After a confirmed evolution an abort is reported as EVOLVED_ONLY or PARTIAL_COMMIT rather
     * than CANCELLED.
     */
    private Optional<Completion> completionOrCancel(Session session, String reason) {
        if (!live(session)) return Optional.of(session.completion);
        return Optional.of(finish(session, session.evolved ? postEvolutionOutcome(session) : Outcome.CANCELLED, reason));
    }
    /**
     * Returns empty for unknown or finished tickets and while an irreversible callback runs; in
     * that case commit later finishes with this reason.
     */
    public Optional<Completion> cancel(Ticket ticket, String reason) {
        Session session = sessions.get(ticket); if (session == null) return Optional.empty();
        session.cancelRequested = true; session.cancelReason = Objects.requireNonNull(reason);
        if (session.irreversibleCallback) return Optional.empty();
        return Optional.of(finish(session, session.evolved ? postEvolutionOutcome(session) : Outcome.CANCELLED, reason));
    }
    public List<Completion> expire(long now) {
        List<Completion> result = new ArrayList<>();
        // Iterates over a copy because cancel removes sessions from the map; a session inside an
        // irreversible callback is only marked and adds nothing here.
        for (Session session : List.copyOf(sessions.values()))
            if (live(session) && now >= session.expires) cancel(session.ticket, "gathering expired").ifPresent(result::add);
        return List.copyOf(result);
    }
    public Optional<View> session(Ticket ticket) { Session session = sessions.get(ticket); return session == null ? Optional.empty() : Optional.of(session.view()); }
    public boolean isReserved(UUID actor) { return reservations.containsKey(actor); }
    public int activeCount() { return sessions.size(); }
    private boolean live(Session session) { return session.phase != Phase.TERMINAL && sessions.get(session.ticket) == session; }
    private Outcome postEvolutionOutcome(Session session) { return session.consumed.isEmpty() && session.uncertain.isEmpty() ? Outcome.EVOLVED_ONLY : Outcome.PARTIAL_COMMIT; }
    /**
     * A second call returns the first completion. The session and its reservations are removed
     * before release runs, so release handlers see participants free and a re-entrant cancel or
     * commit gets empty. The receipt is rebuilt afterwards so release failures appear in errors.
     */
    private Completion finish(Session session, Outcome outcome, String reason) {
        if (session.phase == Phase.TERMINAL) return session.completion;
        session.phase = Phase.TERMINAL; sessions.remove(session.ticket);
        for (UUID id : session.actors) reservations.remove(id, session.ticket);
        // Commit canonical outcome before caller release sinks can observe any participant.
        session.completion = receipt(session, outcome, reason);
        for (UUID id : List.copyOf(session.actors)) {
            try { port.release(id, session.ticket); } catch (RuntimeException e) { session.errors.add(error(e)); }
        }
        session.completion = receipt(session, outcome, reason);
        return session.completion;
    }
    private Completion receipt(Session session, Outcome outcome, String reason) {
        return new Completion(session.ticket, outcome, session.evolved, session.consumed,
            session.uncertain, reason, session.errors);
    }
    private static String error(RuntimeException e) { return e.getClass().getSimpleName() + ": " + e.getMessage(); }
    /**
     * Saturating addition: a = Long.MAX_VALUE - 5 and b = 10 give Long.MAX_VALUE instead of
     * wrapping negative.
     */
    private static long add(long a, long b) { return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b; }
}
