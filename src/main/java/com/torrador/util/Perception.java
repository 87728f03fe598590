package com.torrador.util;

import com.torrador.CIConfig;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;

/**
 * Player-proximity checks, cached per mob in a weak-keyed map with a small
 * per-entity jitter on the refresh time.
 */
public final class Perception {
    /**
     * Weak keys let an entry go once the mob is no longer referenced elsewhere. Each value is
     * {next refresh tick, 1 if a player was near}.
     */
    private static final Map<class_1308, long[]> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private Perception() {
    }

    /** True when a player is within {@code range}; re-measures at most once
     *  per perception interval per mob. */
    public static boolean playerNear(class_1308 mob, double range) {
        int interval = CIConfig.perceptionIntervalTicks();
        // Intervals of 1 or less bypass the cache.
        if (interval <= 1) {
            return Players.nearest(mob, range) != null;
        }
        long now = mob.method_37908().method_8510();
        long[] cached = CACHE.get(mob);
        // The cache ignores range, so within the interval a call with another range gets the
        // answer measured for the earlier one.
        if (cached != null && now < cached[0]) {
            return cached[1] != 0L;
        }
        boolean near = Players.nearest(mob, range) != null;
        if (cached == null) {
            cached = new long[2];
            CACHE.put(mob, cached);
        }
        // The mob id mod 3 spreads refreshes by 0-2 ticks. For example, tick 100, interval 20 and
        // id 7 give a refresh at 121.
        cached[0] = now + interval + (mob.method_5628() % 3);
        cached[1] = near ? 1L : 0L;
        return near;
    }
}
