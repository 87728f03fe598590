// Stand-in for Minecraft: MathHelper, small math helpers.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_15357(double v) { return (int) Math.floor(v); }
    public static float method_15374(float radians) { return (float) Math.sin(radians); }
    public static float method_15362(float radians) { return (float) Math.cos(radians); }
    public static double method_15349(double y, double x) { return Math.atan2(y, x); }

    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double method_16436(double t, double from, double to) { return from + t * (to - from); }
    public static float method_16439(float t, float from, float to) { return from + t * (to - from); }

    /** Degrees wrapped into [-180, 180). */
    public static double method_15338(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Interpolates between two angles in degrees along the short way. */
    public static float method_17821(float t, float from, float to) {
        return from + t * (float) method_15338(to - from);
    }

    /** Turns {@code from} toward {@code to} by at most {@code step} degrees. */
    public static float method_15388(float from, float to, float step) {
        float diff = (float) method_15338(to - from);
        return from + method_15363(diff, -Math.abs(step), Math.abs(step));
    }
}
