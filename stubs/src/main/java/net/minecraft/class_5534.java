// Stand-in for Minecraft: FuzzyTargeting, picks a random ground spot near a mob, optionally away from a point.
package net.minecraft;

public class class_5534 {
    /** Any spot within the ranges, or null. */
    public static class_243 method_31527(class_1314 mob, int horizontal, int vertical) {
        return class_5532.standinFind(mob, horizontal, vertical, null, Math.PI);
    }

    /** A spot within the ranges, away from {@code from} (within 90° of the away direction), or null. */
    public static class_243 method_31534(class_1314 mob, int horizontal, int vertical, class_243 from) {
        class_243 away = mob.method_19538().method_1020(from);
        return class_5532.standinFind(mob, horizontal, vertical, away, Math.PI / 2.0);
    }
}
