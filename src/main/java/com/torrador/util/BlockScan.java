package com.torrador.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

/**
 * Escaneos de bloques en una caja alrededor de un origen, de dentro hacia fuera, con un
 * presupuesto de escaneos por tick para que muchos mobs no busquen todos a la vez.
 *
 * <p>Orden de recorrido: anillos horizontales (distancia de Chebyshev 0, 1, 2 …) y, dentro
 * de cada anillo, capas en y = 0, +1, −1, +2, −2 … Las celdas sin cargar se saltan.
 */
public final class BlockScan {
    /** Escaneos que se pueden reservar en un tick del servidor. */
    private static final int SCANS_PER_TICK = 16;

    private static int left = SCANS_PER_TICK;

    private BlockScan() {}

    /** Called first on every server tick: a fresh allowance for this tick. */
    public static void resetBudget() { left = SCANS_PER_TICK; }

    /** Takes one scan from this tick's allowance; false once it is spent. */
    public static boolean reserveScan() {
        if (left <= 0) return false;
        left--;
        return true;
    }

    /**
     * La coincidencia más cercana (distancia euclídea al origen), o null. A ring at horizontal
     * distance d can't hold anything closer than d, so the walk stops once the best hit is within
     * that.
     */
    public static class_2338 findNearest(class_1937 level, class_2338 origin, int horizontal, int vertical,
            BiPredicate<class_1937, class_2338> test) {
        class_2338 best = null;
        long bestSqr = Long.MAX_VALUE;
        for (int d = 0; d <= horizontal; d++) {
            if (best != null && bestSqr <= (long) d * d) break;
            for (class_2338 pos : ring(origin, d, vertical)) {
                if (!level.method_22340(pos) || !test.test(level, pos)) continue;
                long dx = pos.method_10263() - origin.method_10263();
                long dy = pos.method_10264() - origin.method_10264();
                long dz = pos.method_10260() - origin.method_10260();
                long sqr = dx * dx + dy * dy + dz * dz;
                if (sqr < bestSqr) {
                    bestSqr = sqr;
                    best = pos;
                }
            }
        }
        return best;
    }

    /** Hasta {@code max} coincidencias en orden de recorrido; para al llegar a {@code max}. */
    public static List<class_2338> collect(class_1937 level, class_2338 origin, int horizontal, int vertical,
            BiPredicate<class_1937, class_2338> test, int max) {
        List<class_2338> out = new ArrayList<>();
        if (max <= 0) return out;
        for (int d = 0; d <= horizontal; d++) {
            for (class_2338 pos : ring(origin, d, vertical)) {
                if (!level.method_22340(pos) || !test.test(level, pos)) continue;
                out.add(pos);
                if (out.size() >= max) return out;
            }
        }
        return out;
    }

    /** The cells of one horizontal ring, layer by layer from the origin's height outwards. */
    private static List<class_2338> ring(class_2338 origin, int d, int vertical) {
        List<class_2338> cells = new ArrayList<>();
        int ox = origin.method_10263(), oy = origin.method_10264(), oz = origin.method_10260();
        for (int i = 0; i <= 2 * Math.max(0, vertical); i++) {
            // i = 0, 1, 2, 3, 4 … gives dy = 0, +1, -1, +2, -2 …
            int dy = (i % 2 == 1) ? (i + 1) / 2 : -(i / 2);
            for (int dx = -d; dx <= d; dx++) {
                // Only the ring's border; the inside was walked at smaller d. Edge columns take
                // every z, the others just the two ends (one when d is 0).
                int step = (Math.abs(dx) == d) ? 1 : Math.max(1, 2 * d);
                for (int dz = -d; dz <= d; dz += step) {
                    cells.add(new class_2338(ox + dx, oy + dy, oz + dz));
                }
            }
        }
        return cells;
    }
}
