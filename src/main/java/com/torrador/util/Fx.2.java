package com.torrador.util;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Efectos de partículas compartidos. Solo servidor. */
public final class Fx {

    private Fx() {
    }

    /**
     * Anillo de {@code count} partículas del bloque {@code state}, repartidas en un círculo de radio
     * {@code radius} alrededor de ({@code cx}, {@code cz}) a la altura {@code y}; {@code jitter} es la
     * velocidad de las partículas. No hace nada si el bloque es aire.
     */
    public static void dustRing(
      final ServerLevel level,
      final double cx,
      final double y,
      final double cz,
      final BlockState state,
      final int count,
      final double radius,
      final double jitter
    ) {
        // Air has no particles to show, so nothing is spawned.
        if (state.m_60795_()) {
            return;
        }
        final BlockParticleOption particle = new BlockParticleOption(ParticleTypes.f_123794_, state);
        for (int i = 0; i < count; i++) {
            // Points are evenly spaced: count 8 puts one every 45 degrees. A count of 0 or less
            // skips the loop, so there is no division by zero.
            final double a = 2 * Math.PI * i / count;
            // Each point gets one particle with a small 0.02 spread. jitter goes in the speed
            // slot.
            level.m_8767_(
                particle,
                cx + Math.cos(a) * radius,
                y,
                cz + Math.sin(a) * radius,
                1,
                0.02,
                0.02,
                0.02,
                jitter
            );
        }
    }

    /**
     * Estallido difuso de {@code count} partículas del bloque {@code state} en (x, y, z). No hace nada
     * si el bloque es aire.
     */
    public static void dustBurst(
        final net.minecraft.server.level.ServerLevel level,
        final double x,
        final double y,
        final double z,
        final BlockState state,
        final int count
    ) {
        if (state.m_60795_()) {
            return;
        }
        // The spread is wider horizontally than vertically (0.25, 0.1, 0.25), with speed 0.25.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), x, y, z, count, 0.25, 0.1, 0.25, 0.25);
    }
}
