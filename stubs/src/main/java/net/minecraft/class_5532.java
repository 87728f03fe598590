// Stand-in for Minecraft: NoPenaltyTargeting, picks a random spot a mob can stand on near it.
package net.minecraft;

public class class_5532 {
    private static final int TRIES = 10;

    /** A spot within the ranges, away from {@code from} (within 90° of the away direction), or null. */
    public static class_243 method_31511(class_1314 mob, int horizontal, int vertical, class_243 from) {
        class_243 away = mob.method_19538().method_1020(from);
        return standinFind(mob, horizontal, vertical, away, Math.PI / 2.0);
    }

    /** A spot within the ranges, toward {@code to} (within {@code angle} radians of it), or null. */
    public static class_243 method_31512(class_1314 mob, int horizontal, int vertical, class_243 to, double angle) {
        class_243 toward = to.method_1020(mob.method_19538());
        return standinFind(mob, horizontal, vertical, toward, angle);
    }

    /**
     * Tries a few random offsets from the mob's block (using the mob's random); the first one whose
     * column has ground within the vertical range gives the spot on top of that ground. A null
     * direction allows any direction.
     */
    static class_243 standinFind(class_1314 mob, int horizontal, int vertical, class_243 direction, double angle) {
        class_5819 random = mob.method_6051();
        class_1937 world = mob.method_37908();
        class_2338 origin = mob.method_24515();
        boolean aimed = direction != null && (direction.field_1352 != 0.0 || direction.field_1350 != 0.0);
        double aim = aimed ? Math.atan2(direction.field_1350, direction.field_1352) : 0.0;
        for (int i = 0; i < TRIES; i++) {
            int dx = random.method_43048(2 * horizontal + 1) - horizontal;
            int dz = random.method_43048(2 * horizontal + 1) - horizontal;
            int dy = random.method_43048(2 * vertical + 1) - vertical;
            if (dx == 0 && dz == 0) continue;
            if (aimed) {
                double off = Math.abs(Math.atan2(dz, dx) - aim);
                if (off > Math.PI) off = 2.0 * Math.PI - off;
                if (off > angle) continue;
            }
            class_2338 spot = ground(world, new class_2338(origin.method_10263() + dx, origin.method_10264() + dy,
                    origin.method_10260() + dz), origin.method_10264(), vertical);
            if (spot != null) return new class_243(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5);
        }
        return null;
    }

    /** The free cell resting on ground in this column, staying within {@code vertical} of baseY. */
    private static class_2338 ground(class_1937 world, class_2338 cell, int baseY, int vertical) {
        while (blocks(world, cell)) {
            cell = cell.method_10084();
            if (cell.method_10264() - baseY > vertical) return null;
        }
        while (!blocks(world, cell.method_10074())) {
            cell = cell.method_10074();
            if (baseY - cell.method_10264() > vertical) return null;
        }
        return blocks(world, cell.method_10084()) ? null : cell;
    }

    private static boolean blocks(class_1937 world, class_2338 cell) {
        return world.method_8320(cell).method_51366();
    }
}
