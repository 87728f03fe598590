package com.torrador.util;

import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Common particle bursts, sent server-side so every viewer sees them.
 */
public final class Fx {
    private Fx() {
    }

    /** A thin ring of block dust around a point. */
    public static void dustRing(class_3218 level, double x, double y, double z, class_2680 state,
            int count, double radius, double upwards) {
        // Nothing is sent for an air state.
        if (state.method_26215()) {
            return;
        }
        class_2388 particle = new class_2388(class_2398.field_11217, state);
        for (int i = 0; i < count; i++) {
            // Points are evenly spaced: with count 8 they sit 45 degrees apart. A count of 0 runs
            // no iteration, so there is no division by zero.
            double angle = Math.PI * 2 * i / count;
            // Each point sends one particle with a tiny spread. The last argument is the particle
            // speed, used here as the upward push.
            level.method_14199(particle,
                    x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius,
                    1, 0.02, 0.02, 0.02, upwards);
        }
    }

    /** A blob of block dust at a point (crumbling rock, splintering wood, …). */
    public static void dustBurst(class_3218 level, double x, double y, double z, class_2680 state, int count) {
        if (state.method_26215()) {
            return;
        }
        level.method_14199(new class_2388(class_2398.field_11217, state),
                x, y, z, count, 0.25, 0.1, 0.25, 0.25);
    }
}
