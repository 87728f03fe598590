// Stand-in for Minecraft: ProjectileUtil — the nearest entity whose box a segment passes through.
package net.minecraft;

import java.util.function.Predicate;

public final class class_1675 {
    private class_1675() {}

    public static class_3966 method_18077(class_1937 world, class_1297 shooter, class_243 from, class_243 to,
            class_238 box, Predicate<class_1297> filter) {
        class_3966 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1297 e : world.method_8333(shooter, box, filter)) {
            class_243 hit = standinClip(e.method_5829().method_1014(0.3), from, to);
            if (hit == null) continue;
            double d = from.method_1025(hit);
            if (d < bestDist) {
                bestDist = d;
                best = new class_3966(e, hit);
            }
        }
        return best;
    }

    // Where the segment from -> to first enters the box (from itself when it starts inside), or null.
    private static class_243 standinClip(class_238 b, class_243 from, class_243 to) {
        double[] lo = {b.field_1323, b.field_1322, b.field_1321};
        double[] hi = {b.field_1320, b.field_1325, b.field_1324};
        double[] p = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - p[0], to.field_1351 - p[1], to.field_1350 - p[2]};
        double tMin = 0.0, tMax = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (p[i] < lo[i] || p[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - p[i]) / d[i], t2 = (hi[i] - p[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return null;
        }
        // A segment that starts inside the box gives from here, so its distance is 0. Minecraft's
        // Box.raycast finds no entry face then and gives no hit.
        return from.method_35590(to, tMin);
    }
}
