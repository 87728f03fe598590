package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.platform.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Grief limiter: a per-chunk budget on the block changes instincts may make within a rolling
 * window. Optionally also asks protection hooks via {@link Platform#protectionAllows} before an edit.
 */
public final class BlockEdits {

    /**
     * Window length in game ticks. A window starts at the first budgeted edit after a reset and is
     * not sliding.
     */
    private static final int WINDOW_TICKS = 1200; // one minute

    private BlockEdits() {
    }

    private record ChunkKey(net.minecraft.class_5321<net.minecraft.class_1937> dimension, long chunk) {
    }

    /**
     * Tally per dimension and chunk. The one-element array is bumped in place, so no second put is
     * needed.
     */
    private static final Map<ChunkKey, int[]> COUNTS = new HashMap<>();
    private static long windowStart = Long.MIN_VALUE;

    /**
     * Whether {@code mob} may change the block at {@code pos} to {@code placed}: respects
     * {@code mobGriefing}, the claim/protection hook, and consumes one unit of the per-chunk budget.
     */
    public static boolean allow(net.minecraft.class_3218 level, net.minecraft.class_1308 mob,
                                net.minecraft.class_2338 pos, net.minecraft.class_2680 placed) {
        if (CIConfig.respectMobGriefing()) {
            // With a mob, ask the platform for its griefing rule; otherwise read the level's gamerule.
            boolean griefing = mob != null
                    ? Platform.mobGriefing(level, mob)
                    : level.method_8450().method_8355(net.minecraft.class_1928.field_19388);
            if (!griefing) {
                return false;
            }
        }
        // The protection hook needs a mob, so mob-less edits only face the gamerule and the
        // budget.
        if (CIConfig.respectClaims() && mob != null && !Platform.protectionAllows(level, mob, pos, placed)) {
            return false;
        }
        // The budget is spent only after the griefing and protection checks pass, so refused edits
        // cost nothing.
        return consume(level, pos);
    }

    /** Breaking a block is checked as an edit that places air. */
    public static boolean allowBreak(net.minecraft.class_3218 level, net.minecraft.class_1308 mob,
                                     net.minecraft.class_2338 pos) {
        return allow(level, mob, pos, net.minecraft.class_2246.field_10124.method_9564());
    }

    private static boolean consume(net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        int max = CIConfig.maxBlockEditsPerChunk();
        // A max of zero or less turns the budget off: every edit passes and nothing is counted.
        if (max <= 0) {
            return true;
        }
        long now = level.method_8510();
        // Reset when unset, when a full window has passed, or when game time ran backwards. With a
        // window starting at tick 1000, an edit at 2199 still counts against it, and one at 2200
        // clears every chunk.
        if (windowStart == Long.MIN_VALUE || now - windowStart >= WINDOW_TICKS || now < windowStart) {
            COUNTS.clear();
            windowStart = now;
        }
        int[] count = COUNTS.computeIfAbsent(
                new ChunkKey(level.method_27983(), net.minecraft.class_1923.method_37232(pos)), k -> new int[1]);
        if (count[0] >= max) {
            return false;
        }
        count[0]++;
        return true;
    }

    /** Drops all tallies. */
    public static void clear() {
        COUNTS.clear();
        windowStart = Long.MIN_VALUE;
    }
}
