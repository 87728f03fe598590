/*
 * Tracks decoy entities from reservation to retirement, keeping one entry per decoy identity in a
 * map and a per-source count beside it. A caller reserves a permit, calls admitBeforeWorldAdd just
 * before the world add, and then reports the outcome with spawnSettled. Attacks, cancellation,
 * source removal, ticks and close all lead into retire. Retire asks the port to clean up first,
 * and drops the entry and its source credit only once the spawn has settled, so an unsettled entry
 * keeps occupying its limits. Port failures during bulk passes are collected and rethrown after
 * every entry has been tried.
 */
package com.torrador.core.nextupdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Admission, lifetime, absorption, and retirement of decoy entities.
 * A permit is reserved before a world-add attempt and only becomes active in
 * {@link #admitBeforeWorldAdd}; every failure or cancellation retires the exact
 * same permit.
 */
public final class DecoyLifecycle implements AutoCloseable {
    public enum Phase { RESERVED, ACTIVE, RETIRED }
    public enum Reason {
        EXPIRED, SOURCE_GONE, WEAK_ATTACK, UNKNOWN_ATTACK, SPENT,
        SPAWN_FAILED, CANCELLED, ORPHAN, SHUTDOWN
    }
    public enum Operation { CAPTURE, BATTLE, LOOT, EXPERIENCE }
    public enum DamageAction { NOT_A_DECOY, ABSORB, DISSOLVE }

    /**
     * complete() requires all four flags, and reserve refuses every request while any of them is
     * false.
     */
    public record Capabilities(boolean preCapture, boolean preBattle, boolean prepareBeforeWorldAdd,
                               boolean suppressLootAndExperience) {
        public boolean complete() {
            return preCapture && preBattle && prepareBeforeWorldAdd && suppressLootAndExperience;
        }
    }

    /**
     * The per-source cap may not exceed the global cap. maxContactsPerDecoy is applied to each
     * spec's absorbedContacts at reserve time.
     */
    public record Limits(int globalOutstanding, int perSourceOutstanding, int maxContactsPerDecoy) {
        public Limits {
            if (globalOutstanding < 1 || perSourceOutstanding < 1
                || perSourceOutstanding > globalOutstanding || maxContactsPerDecoy < 1) {
                throw new IllegalArgumentException("limits");
            }
        }
    }

    public record Spec(long lifetimeTicks, int absorbedContacts, Set<String> weakAttackTypes) {
        public Spec {
            if (lifetimeTicks < 1 || absorbedContacts < 1) {
                throw new IllegalArgumentException("decoy spec");
            }
            // Copying the set keeps the caller's later changes out of the spec. Set.copyOf also
            // rejects a null set or a null element.
            weakAttackTypes = Set.copyOf(weakAttackTypes);
            if (weakAttackTypes.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException("attack types");
            }
        }
    }

    /**
     * Record equality covers every component, including the token, so matching treats a permit
     * with the same decoy but a different token as not matching.
     */
    public record Permit(UUID token, UUID source, UUID decoy, String dimension, long expiresAt) {}

    /**
     * onAttack uses eventId to count a repeated delivery of the same contact only once.
     */
    public record Attack(UUID eventId, boolean realContact, Optional<String> explicitAttackType) {
        public Attack {
            Objects.requireNonNull(eventId);
            Objects.requireNonNull(explicitAttackType);
            if (explicitAttackType.isPresent() && explicitAttackType.get().isBlank()) {
                throw new IllegalArgumentException("attack type");
            }
        }
    }

    public record DamageDecision(DamageAction action, boolean cancelDamage, int contactsRemaining) {}

    public interface Port {
        boolean identityAvailable(UUID identity);
        boolean sourceAvailable(UUID source, String dimension);
        /**
         * Called before the entity is added to the world; a thrown exception
         * retires the permit as {@link Reason#SPAWN_FAILED}.
         */
        void prepareBeforeWorldAdd(Permit permit);
        /** Must terminate every live effect started for this exact permit. */
        void retire(Permit permit, Reason reason);
        /** Removes a marked decoy that has no tracked permit. */
        void removeMarkedOrphan(UUID decoy);
    }

    /**
     * spawnSettled gates removal from the map, retiring blocks re-entry while the port is being
     * called, cleanupConfirmed records that port.retire returned normally, and reason keeps the
     * first retirement cause.
     */
    private static final class Entry {
        final Permit permit;
        final Spec spec;
        final Set<UUID> contacts = new HashSet<>();
        Phase phase = Phase.RESERVED;
        boolean spawnSettled;
        boolean retiring;
        boolean cleanupConfirmed;
        Reason reason;

        Entry(Permit permit, Spec spec) {
            this.permit = permit;
            this.spec = spec;
        }
    }

    private final Capabilities capabilities;
    private final Limits limits;
    private final Port port;
    private final Supplier<UUID> tokens;
    private final Map<UUID, Entry> entries = new HashMap<>();
    private final Map<UUID, Integer> sourceCounts = new HashMap<>();
    /**
     * Highest tick seen so far. Reserve and admit reject times earlier than this, and tick ignores
     * times that are not after it.
     */
    private long lastTick = Long.MIN_VALUE;
    private boolean closed;

    public DecoyLifecycle(Capabilities capabilities, Limits limits, Port port) {
        this(capabilities, limits, port, UUID::randomUUID);
    }

    public DecoyLifecycle(Capabilities capabilities, Limits limits, Port port, Supplier<UUID> tokens) {
        this.capabilities = Objects.requireNonNull(capabilities);
        this.limits = Objects.requireNonNull(limits);
        this.port = Objects.requireNonNull(port);
        this.tokens = Objects.requireNonNull(tokens);
    }

    public int outstandingCount() {
        return entries.size();
    }

    public long activeCount() {
        return entries.values().stream().filter(e -> e.phase == Phase.ACTIVE).count();
    }

    public Optional<Phase> phase(UUID id) {
        Entry entry = entries.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.phase);
    }

    public Optional<Permit> reserve(UUID source, UUID decoy, String dimension, Spec spec, long now) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(decoy);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(spec);
        // A decoy cannot be its own source, and times before the last tick are rejected with an
        // exception.
        if (now < 0 || now < lastTick || dimension.isBlank() || source.equals(decoy)) {
            throw new IllegalArgumentException("reservation");
        }
        // Expected refusals return empty instead of throwing. These include a decoy identity
        // already tracked in any phase, a reached cap, or the port reporting the identity or
        // source unavailable.
        if (closed || !capabilities.complete()
            || entries.containsKey(decoy)
            || entries.size() >= limits.globalOutstanding
            || sourceCounts.getOrDefault(source, 0) >= limits.perSourceOutstanding
            || !port.identityAvailable(decoy) || !port.sourceAvailable(source, dimension)) {
            return Optional.empty();
        }
        // Saturates instead of overflowing: with now = Long.MAX_VALUE - 5 and a lifetime of 10,
        // the expiry is Long.MAX_VALUE.
        long expires = now > Long.MAX_VALUE - spec.lifetimeTicks ? Long.MAX_VALUE : now + spec.lifetimeTicks;
        Permit permit = new Permit(Objects.requireNonNull(tokens.get()), source, decoy, dimension, expires);
        // Example: absorbedContacts 8 with maxContactsPerDecoy 3 stores a spec of 3.
        Spec bounded = new Spec(spec.lifetimeTicks, Math.min(spec.absorbedContacts, limits.maxContactsPerDecoy),
            spec.weakAttackTypes);
        entries.put(decoy, new Entry(permit, bounded));
        sourceCounts.merge(source, 1, Integer::sum);
        return Optional.of(permit);
    }

    /**
     * Call immediately before adding the entity to the world. A true return means
     * the effect became active within this exact permit; false means the reserved
     * identity was retired without leaving a decoy.
     */
    public boolean admitBeforeWorldAdd(Permit permit, UUID actualIdentity, long now) {
        Objects.requireNonNull(permit);
        Objects.requireNonNull(actualIdentity);
        if (now < 0 || now < lastTick) {
            throw new IllegalArgumentException("game time");
        }
        // A mismatched identity throws instead of returning false, and the entry is left
        // untouched.
        if (!permit.decoy.equals(actualIdentity)) {
            throw new IllegalArgumentException("Spawn identity differs from reserved identity");
        }
        Entry entry = matching(permit);
        if (entry == null) {
            return false;
        }
        // Clearing cleanupConfirmed makes retire call port.retire again even for an entry already
        // cleaned up. A reason already recorded takes precedence over the expiry or source reason
        // chosen here.
        if (entry.phase != Phase.RESERVED || closed || now >= permit.expiresAt
            || !port.sourceAvailable(permit.source, permit.dimension)) {
            entry.cleanupConfirmed = false;
            retire(entry, entry.reason != null ? entry.reason
                : now >= permit.expiresAt ? Reason.EXPIRED : Reason.SOURCE_GONE);
            return false;
        }
        // The entry is marked active before the port call so prepareBeforeWorldAdd sees a live
        // permit. The result is rechecked afterwards because the port may retire the entry or
        // close the lifecycle during the call.
        entry.phase = Phase.ACTIVE;
        try {
            port.prepareBeforeWorldAdd(permit);
            return entry.phase == Phase.ACTIVE && !closed;
        } catch (RuntimeException failure) {
            try {
                retire(entry, Reason.SPAWN_FAILED);
            } catch (RuntimeException cleanup) {
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    public void spawnSettled(Permit permit, boolean addedToWorld) {
        Entry entry = matching(permit);
        if (entry == null) {
            return;
        }
        // Only the first report for an entry counts, and later calls for the same permit do
        // nothing.
        if (entry.spawnSettled) {
            return;
        }
        entry.spawnSettled = true;
        // A successful add of an active entry is left alone. Otherwise retire runs with the
        // cleanup flag cleared and, since the spawn is now settled, can remove the entry.
        if (!addedToWorld || entry.phase != Phase.ACTIVE || closed) {
            entry.cleanupConfirmed = false;
            retire(entry, entry.reason == null ? Reason.SPAWN_FAILED : entry.reason);
        }
    }

    /** Classifies Pokemon-scoped sensitive operations against the decoy boundary. */
    public boolean denies(UUID victim, boolean hasPersistentDecoyMarker, Operation operation) {
        // Returns true for a marked entity or for any tracked identity in any phase. The operation
        // is checked for null but does not change the answer.
        Objects.requireNonNull(victim);
        Objects.requireNonNull(operation);
        return hasPersistentDecoyMarker || entries.containsKey(victim);
    }

    public DamageDecision onAttack(UUID victim, boolean hasPersistentDecoyMarker, Attack attack) {
        Objects.requireNonNull(victim);
        Objects.requireNonNull(attack);
        Entry entry = entries.get(victim);
        if (entry == null) {
            // An untracked entity that carries the marker is treated as an orphan and removed
            // through the port.
            if (!hasPersistentDecoyMarker) {
                return new DamageDecision(DamageAction.NOT_A_DECOY, false, 0);
            }
            port.removeMarkedOrphan(victim);
            return new DamageDecision(DamageAction.DISSOLVE, true, 0);
        }
        // Remaining counts distinct event ids already absorbed against the bounded spec.
        int remaining = entry.spec.absorbedContacts - entry.contacts.size();
        // Reserved or retired entries dissolve without starting a new retirement.
        if (entry.phase != Phase.ACTIVE) {
            return new DamageDecision(DamageAction.DISSOLVE, true, 0);
        }
        // Only a real contact with an unseen event id is judged. A replayed id or a non-contact is
        // absorbed without spending a contact.
        if (attack.realContact && !entry.contacts.contains(attack.eventId)) {
            if (attack.explicitAttackType.isEmpty()) {
                retire(entry, Reason.UNKNOWN_ATTACK);
                return new DamageDecision(DamageAction.DISSOLVE, true, 0);
            }
            if (entry.spec.weakAttackTypes.contains(attack.explicitAttackType.get())) {
                retire(entry, Reason.WEAK_ATTACK);
                return new DamageDecision(DamageAction.DISSOLVE, true, 0);
            }
            entry.contacts.add(attack.eventId);
            // Example: with absorbedContacts 3, the first new contact leaves 2 and absorbs, the
            // second leaves 1, and the third reaches 0 and retires as SPENT.
            if (--remaining <= 0) {
                retire(entry, Reason.SPENT);
                return new DamageDecision(DamageAction.DISSOLVE, true, 0);
            }
            return new DamageDecision(DamageAction.ABSORB, true, remaining);
        }
        return new DamageDecision(DamageAction.ABSORB, true, remaining);
    }

    /** Cancels only the exact permit; a replay cannot cancel a later reuse. */
    public void cancel(Permit permit) {
        // A permit whose token no longer matches the tracked entry is ignored.
        Entry entry = matching(permit);
        if (entry != null) {
            retire(entry, Reason.CANCELLED);
        }
    }

    public void sourceRemoved(UUID source) {
        RuntimeException failure = null;
        // The loop runs over a copy because retire may remove entries from the map. A failing
        // cleanup does not stop the remaining entries from being tried.
        for (Entry entry : new ArrayList<>(entries.values())) {
            if (entry.permit.source.equals(source)) {
                try {
                    retire(entry, Reason.SOURCE_GONE);
                } catch (RuntimeException ex) {
                    if (failure == null) {
                        failure = ex;
                    } else if (failure != ex) {
                        failure.addSuppressed(ex);
                    }
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void tick(long now) {
        if (now < 0) {
            throw new IllegalArgumentException("game time");
        }
        // Repeated or earlier ticks are skipped, so each tick value scans the entries at most
        // once.
        if (now <= lastTick) {
            return;
        }
        lastTick = now;
        RuntimeException failure = null;
        for (Entry entry : new ArrayList<>(entries.values())) {
            try {
                // A retired entry still in the map is retried with its stored reason. If cleanup
                // failed earlier, the port is called again, and if the spawn has since settled,
                // the entry is removed.
                if (entry.phase == Phase.RETIRED) {
                    retire(entry, entry.reason);
                } else if (now >= entry.permit.expiresAt) {
                    retire(entry, Reason.EXPIRED);
                } else if (!port.sourceAvailable(entry.permit.source, entry.permit.dimension)) {
                    retire(entry, Reason.SOURCE_GONE);
                }
            } catch (RuntimeException ex) {
                if (failure == null) {
                    failure = ex;
                } else if (failure != ex) {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private Entry matching(Permit permit) {
        Objects.requireNonNull(permit);
        Entry entry = entries.get(permit.decoy);
        // Both the decoy key and the full permit must match.
        return entry != null && entry.permit.equals(permit) ? entry : null;
    }

    private void retire(Entry entry, Reason reason) {
        entry.phase = Phase.RETIRED;
        // The first reason is kept, and later causes do not overwrite it.
        if (entry.reason == null) {
            entry.reason = Objects.requireNonNull(reason);
        }
        // Blocks re-entry when port.retire calls back into this lifecycle for the same entry. The
        // phase and reason are still updated before the early return.
        if (entry.retiring) {
            return;
        }
        entry.retiring = true;
        try {
            // If port.retire throws, cleanupConfirmed stays false and the entry stays in the map,
            // so a later tick retries the cleanup.
            if (!entry.cleanupConfirmed) {
                // Cleanup precedes map removal and source credit.
                port.retire(entry.permit, entry.reason);
                entry.cleanupConfirmed = true;
            }
            // The two-argument remove deletes only this exact entry. A source count of 1 removes
            // the key instead of storing 0.
            if (entry.spawnSettled && entries.remove(entry.permit.decoy, entry)) {
                sourceCounts.computeIfPresent(entry.permit.source,
                    (id, count) -> count <= 1 ? null : count - 1);
            }
        } finally {
            entry.retiring = false;
        }
    }

    @Override
    public void close() {
        // Repeated calls do nothing. closed is set before the pass, so reserve refuses and
        // admission fails from then on. Entries whose spawn has not settled stay in the map until
        // spawnSettled is called.
        if (closed) {
            return;
        }
        closed = true;
        RuntimeException failure = null;
        for (Entry entry : new ArrayList<>(entries.values())) {
            try {
                retire(entry, Reason.SHUTDOWN);
            } catch (RuntimeException ex) {
                if (failure == null) {
                    failure = ex;
                } else if (failure != ex) {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
