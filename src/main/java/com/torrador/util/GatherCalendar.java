package com.torrador.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Deterministic gathering calendar. Events are never rolled at random: the schedule is a pure
 * function of dimension, region and day, so any day can be asked about without stored state.
 *
 * <p>The world is split into square regions. A region's event days form a chain whose gaps are
 * hashed into {@code [minInterval, maxInterval]}.
 */
public final class GatherCalendar {
    private GatherCalendar() {
    }

    /** Day index of {@code level}, from its day time (floor division, so negatives stay stable). */
    public static long day(class_1937 level) {
        // A day is 24000 ticks. Day time 50000 is day 2, and day time -1 is day -1 rather than 0.
        return Math.floorDiv(level.method_8532(), 24000L);
    }

    /** The region index of block coordinate {@code blockCoordinate} for a {@code regionSize}-block
     *  region (floor division, so it's stable across the origin). */
    public static int region(int blockCoordinate, int regionSize) {
        // regionSize must be positive, since zero throws ArithmeticException. With size 256, block
        // -1 is region -1 and block 255 is region 0.
        return Math.floorDiv(blockCoordinate, regionSize);
    }

    /**
     * Whether {@code day} is an event day in region {@code (cx, cz)}. The region's event days are
     * found by walking a hashed chain of gaps up to {@code day}; the last answer per region is
     * cached.
     *
     * @param minInterval the shortest gap between two event days of a region.
     * @param maxInterval the longest gap between two event days of a region.
     */
    public static boolean isEventDay(class_5321<class_1937> dimension, int cx, int cz, long day,
            int minInterval, int maxInterval) {
        Key key = new Key(dimension, cx, cz, minInterval, maxInterval);
        long[] cached = CACHE.get(key);
        // Only the last day asked is remembered per key. Asking any other day recomputes the chain
        // from its start.
        if (cached != null && cached[0] == day) {
            return cached[1] != 0;
        }
        // span is the number of possible gaps. For example, min 3 and max 7 give 5 choices, 3
        // through 7. A max below the min still gives span 1.
        int span = Math.max(1, maxInterval - minInterval + 1);
        long seed = mix(dimension.method_29177().hashCode() * 31L + cx * 73856093L + cz * 19349663L);
        // The first event day falls in [0, maxInterval]. A negative day never matches, because d
        // starts at 0 or above.
        long d = Math.floorMod(mix(seed), maxInterval + 1L);
        long k = 1;
        // Cost grows linearly with the day divided by the mean gap. The cache only helps repeated
        // asks for the same day.
        while (d < day) {
            d += minInterval + Math.floorMod(mix(seed + k * 0x9E3779B97F4A7C15L), span);
            k++;
        }
        boolean event = d == day;
        // When full, the whole cache is dropped rather than one entry. It is a plain HashMap, so
        // calls must come from a single thread.
        if (CACHE.size() >= MAX_CACHE) {
            CACHE.clear();
        }
        CACHE.put(key, new long[] {day, event ? 1 : 0});
        return event;
    }

    /**
     * A stable gathering spot inside region {@code (cx, cz)}: a hashed pick a margin in from the
     * region edge, at Y 0 (the caller looks up the surface).
     */
    public static class_2338 rally(class_5321<class_1937> dimension, int cx, int cz, int regionSize) {
        long seed = mix(dimension.method_29177().hashCode() * 31L + cx * 83492791L + cz * 297121507L + 7L);
        // The margin is at most 16 and at most a quarter of the region. With regionSize 256, the
        // margin is 16 and room is 224, so x falls in cx*256+16 through cx*256+239.
        int margin = Math.min(16, regionSize / 4);
        // Math.max keeps room at least 1 for tiny regions, so the modulus below is never zero.
        int room = Math.max(1, regionSize - 2 * margin);
        int x = cx * regionSize + margin + (int) Math.floorMod(mix(seed), (long) room);
        int z = cz * regionSize + margin + (int) Math.floorMod(mix(seed + 1L), (long) room);
        return new class_2338(x, 0, z);
    }

    /** splitmix64 step — a stateless 64-bit hash. */
    private static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private record Key(class_5321<class_1937> dimension, int cx, int cz, int minInterval, int maxInterval) {
    }

    private static final Map<Key, long[]> CACHE = new HashMap<>();
    private static final int MAX_CACHE = 256;

    /** Drops the cache; the calendar itself is stateless, so answers stay the same. */
    public static void clear() {
        CACHE.clear();
    }
}
