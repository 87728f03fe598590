package com.torrador.core;

import com.torrador.bridge.CobblemonBridge;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

/**
 * A small ring buffer of recent hits on mobs.
 *
 * <p>{@linkplain #publish Published} hits are later scanned by other mobs:
 * either for a hit on one of their ally species (a threat) or for a hit made
 * by one of their ally species (a hunt).
 *
 * <p>Every entry carries its victim and attacker as weak references plus the
 * game time it happened, so entries expire by age and are never cleaned up
 * explicitly — the fixed ring simply overwrites its own slots.
 *
 * <p>One buffer is shared by all species; filtering happens at read time, in
 * {@link #scan}.
 */
public final class Alarms {
    /**
     * Static holder only; the ring is shared by every caller, never instantiated.
     */
    private Alarms() {}

    /** How many recent events the buffer remembers. */
    private static final int CAPACITY = 24;

    /** One alarm event per victim per this many ticks at most. */
    private static final int MIN_PUBLISH_INTERVAL_TICKS = 20;

    /**
     * The victim's UUID is held strongly so the per-victim dedup still matches after the victim
     * object has been collected and its weak reference cleared.
     */
    private record Entry(WeakReference<class_1308> victim, UUID victimId,
                         WeakReference<class_1309> attacker, long gameTime) {}

    /** A recent qualifying hit: who was struck, and who did it. */
    public record Hit(class_1308 victim, class_1309 attacker) {}

    /**
     * Slots fill in write order and wrap, so once full, head points at the oldest entry, which the
     * next publish overwrites.
     */
    private static final Entry[] RING = new Entry[CAPACITY];
    private static int head = 0;

    /**
     * Record that {@code victim} was just hurt by {@code attacker}. Ignores
     * a missing attacker and self-harm ({@code attacker == victim}).
     */
    public static void publish(class_1308 victim, class_1309 attacker) {
        if (attacker == null || attacker == victim) return;
        // Dedup before the ring write so repeated hits on one victim don't
        // overwrite the other slots.
        long now = victim.method_37908().method_8510();
        // Example: an entry for this victim at tick 100 blocks hits up to tick 119; a hit at tick
        // 120 is recorded. The check runs before the write, so a burst of hits costs one slot.
        if (recentlyPublished(victim.method_5667(), now)) return;
        RING[head] = new Entry(new WeakReference<>(victim), victim.method_5667(),
                new WeakReference<>(attacker), now);
        // After slot 23 the index wraps to 0.
        head = (head + 1) % CAPACITY;
    }

    /** Was {@code victimId} already alarmed within {@link #MIN_PUBLISH_INTERVAL_TICKS}? */
    private static boolean recentlyPublished(UUID victimId, long now) {
        for (Entry e : RING) {
            if (e != null && e.victimId.equals(victimId)
                    && now - e.gameTime < MIN_PUBLISH_INTERVAL_TICKS) {
                return true;
            }
        }
        return false;
    }

    /**
     * The most recent {@linkplain #publish published} hit on an ally within range
     * of this mob — any ally, wild or owned.
     *
     * @param allySpecies  species ids counted as allies; empty disables lookup
     * @param range        radius around {@code self}
     * @param ttlTicks     how long an alarm stays relevant
     */
    public static Hit findRecentThreat(class_1308 self, Set<String> allySpecies, double range, int ttlTicks) {
        return scan(self, allySpecies, range, ttlTicks, true, false);
    }

    /** {@link #findRecentThreat} with an optional wild-allies-only gate. */
    public static Hit findRecentThreat(class_1308 self, Set<String> allySpecies, double range, int ttlTicks,
                                       boolean wildAlliesOnly) {
        return scan(self, allySpecies, range, ttlTicks, true, wildAlliesOnly);
    }

    /**
     * The most recent {@linkplain #publish published} hit BY an ally on a non-ally,
     * with the attacking ally within range of this mob. The mirror of
     * {@link #findRecentThreat} (same ring, opposite orientation).
     */
    public static Hit findRecentHunt(class_1308 self, Set<String> allySpecies, double range, int ttlTicks) {
        return scan(self, allySpecies, range, ttlTicks, false, false);
    }

    /** {@link #findRecentHunt} with an optional wild-allies-only gate. */
    public static Hit findRecentHunt(class_1308 self, Set<String> allySpecies, double range, int ttlTicks,
                                     boolean wildAlliesOnly) {
        return scan(self, allySpecies, range, ttlTicks, false, wildAlliesOnly);
    }

    /**
     * Scan the ring for the most recent hit matching the orientation.
     *
     * @param victimMustBeAlly {@code true} → an ally was struck by a non-ally;
     *                         {@code false} → an ally struck a non-ally
     * @param wildAlliesOnly   {@code true} → owned mobs never count as allies
     */
    private static Hit scan(class_1308 self, Set<String> allySpecies, double range, int ttlTicks,
                            boolean victimMustBeAlly, boolean wildAlliesOnly) {
        // An empty ally set returns null before any entry is read.
        if (allySpecies.isEmpty()) return null;
        long now = self.method_37908().method_8510();
        Hit best = null;
        // Ring order is not time order, so the newest match is tracked by time. On equal times the
        // entry met first in array order wins, because later ones are skipped as no newer.
        long bestTime = Long.MIN_VALUE;
        for (Entry e : RING) {
            if (e == null || e.gameTime <= bestTime) continue; // empty or no newer than current best
            // Inclusive: an entry exactly ttlTicks old still counts.
            if (now - e.gameTime > ttlTicks) continue;          // expired
            class_1308 victim = e.victim.get();
            class_1309 attacker = e.attacker.get();
            // An entry whose victim or attacker is collected or dead never matches, even inside
            // its time window.
            if (victim == null || !victim.method_5805() || attacker == null || !attacker.method_5805()) continue;
            boolean allyIsVictim = isAlly(victim, allySpecies, wildAlliesOnly);
            boolean allyIsAttacker = isAlly(attacker, allySpecies, wildAlliesOnly);
            // A hit between two allies, or between two non-allies, qualifies in neither
            // orientation.
            boolean qualifies = victimMustBeAlly
                    ? allyIsVictim && !allyIsAttacker
                    : allyIsAttacker && !allyIsVictim;
            if (!qualifies) continue;
            // The struck ally for a threat; the attacking ally for a hunt (only a mob qualifies).
            class_1308 subject = victimMustBeAlly
                    ? victim
                    : (attacker instanceof class_1308 m ? m : null);
            // A mob never alarms itself about a hit it took or made.
            if (subject == null || subject == self) continue;
            // Squared distances compared: range 16 means at most 256.
            if (self.method_5858(subject) > range * range) continue; // out of range
            best = new Hit(victim, attacker);
            bestTime = e.gameTime;
        }
        return best;
    }

    /**
     * An entity whose species is in {@code speciesIds}; with {@code wildAlliesOnly},
     * owned mobs are never allies.
     */
    private static boolean isAlly(class_1309 entity, Set<String> speciesIds, boolean wildAlliesOnly) {
        // The ownership check applies only to mobs; any other entity falls through to the species
        // test, which rejects non-mobs.
        if (wildAlliesOnly && entity instanceof class_1308 mob && CobblemonBridge.isOwned(mob)) return false;
        return speciesIn(entity, speciesIds);
    }

    /** Is this entity a mob of one of the given species ids? */
    private static boolean speciesIn(class_1309 entity, Set<String> speciesIds) {
        if (!(entity instanceof class_1308 mob)) return false;
        for (String id : CobblemonBridge.speciesIds(mob)) {
            if (speciesIds.contains(id)) return true;
        }
        return false;
    }

}
