package com.torrador.core;

/**
 * Optional timing capture: while a capture runs, callers record wall time under each instinct id.
 * {@link #start} / {@link #stop} bracket the capture; the snapshot reads the totals it accumulated.
 */
public final class InstinctProfiler {

    private InstinctProfiler() {
    }

    /** One instinct's accumulated cost, in wall time. */
    public record Row(String instinct, long nanos, long calls) {
    }

    /**
     * Volatile so recording threads see the toggle. The other fields are written before it is set.
     */
    private static volatile boolean enabled;
    private static long startedAt;
    private static long startedTick;
    private static long stoppedTick = Long.MAX_VALUE;
    private static final java.util.Map<String, long[]> TOTALS = new java.util.HashMap<>();

    public static boolean enabled() {
        return enabled;
    }

    /** Begins a fresh capture (totals reset). */
    public static void start(long gameTime) {
        synchronized (TOTALS) {
            // Cleared under the lock because record may be running on another thread.
            TOTALS.clear();
        }
        startedAt = System.nanoTime();
        startedTick = gameTime;
        stoppedTick = Long.MAX_VALUE;
        enabled = true;
    }

    public static void stop() {
        // Stopping keeps the totals, so a snapshot after stop still reads the finished capture.
        enabled = false;
    }

    /** Stops at {@code gameTime}; {@link #ticks} then counts only to the first stop since {@link #start}. */
    public static void stop(long gameTime) {
        stoppedTick = Math.min(stoppedTick, gameTime);
        stop();
    }

    /** Ticks elapsed since {@link #start} (up to the stop, once stopped), at least one, for the per-tick averages. */
    public static long ticks(long gameTime) {
        // The floor avoids a divide by zero: a start and a read both at tick 1000 give 1.
        return Math.max(1, Math.min(gameTime, stoppedTick) - startedTick);
    }

    /** Wall nanos since {@link #start}. */
    public static long wallNanos() {
        return System.nanoTime() - startedAt;
    }

    /** Adds one measured span to the instinct's totals. */
    public static void record(String instinct, long nanos) {
        synchronized (TOTALS) {
            // Slot 0 holds the summed nanos and slot 1 the call count.
            long[] t = TOTALS.computeIfAbsent(instinct, k -> new long[2]);
            t[0] += nanos;
            t[1]++;
        }
    }

    /** The totals, most expensive first. */
    public static java.util.List<Row> snapshot() {
        java.util.List<Row> rows = new java.util.ArrayList<>();
        synchronized (TOTALS) {
            for (java.util.Map.Entry<String, long[]> e : TOTALS.entrySet()) {
                rows.add(new Row(e.getKey(), e.getValue()[0], e.getValue()[1]));
            }
        }
        // The totals are copied under the lock and sorted outside it.
        rows.sort(java.util.Comparator.comparingLong(Row::nanos).reversed());
        return rows;
    }
}
