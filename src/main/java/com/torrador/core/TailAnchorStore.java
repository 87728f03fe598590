package com.torrador.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;

/**
 * Latest tail-anchor offset per entity id, kept in a ConcurrentHashMap.
 */
public final class TailAnchorStore {

    /** Ticks a reading stays valid after its last update. */
    private static final long STALE_TICKS = 40L;
    /**
     * Squared length: offsets longer than 4 blocks are rejected.
     */
    private static final double MAX_MAGNITUDE_SQR = 16.0;

    private record Entry(class_243 offset, long tick) {
    }

    /**
     * Entries stay until clear(); stale ones are hidden by get() but never removed.
     */
    private static final Map<Integer, Entry> OFFSETS = new ConcurrentHashMap<>();

    private TailAnchorStore() {
    }

    /** Sanitize and store the current-tick offset for the entity. */
    public static void update(int entityId, class_243 offset, long currentTick) {
        // NaN or infinite components are ignored, and any earlier reading is kept.
        if (!Double.isFinite(offset.field_1352) || !Double.isFinite(offset.field_1351) || !Double.isFinite(offset.field_1350)) {
            return;
        }
        if (offset.method_1027() > MAX_MAGNITUDE_SQR) {
            return; // implausibly large offset; drop it
        }
        // Replaces any earlier reading for the same id.
        OFFSETS.put(entityId, new Entry(offset, currentTick));
    }

    /**
     * Returns the latest offset or null if the entity has no live reading.
     * Stale entries (older than STALE_TICKS) are treated as absent.
     */
    public static class_243 get(int entityId, long currentTick) {
        Entry entry = OFFSETS.get(entityId);
        // A reading from tick 100 is returned through tick 140 and hidden from 141 on.
        if (entry == null || currentTick - entry.tick() > STALE_TICKS) {
            return null;
        }
        return entry.offset();
    }

    /** Removes the reading for an entity. */
    public static void clear(int entityId) {
        OFFSETS.remove(entityId);
    }
}
