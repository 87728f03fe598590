package com.torrador.client;

import net.minecraft.class_332;

/** The config screen's drawing helpers: rounded fills, circles, toggles, the poke ball icon and color math.
 *  Every corner in here is computed from the same circle equation. */
final class ConfigUi {

    /** Backdrop gradient, top to bottom. */
    static final int BACKDROP_TOP    = 0xF00B1220;
    static final int BACKDROP_BOTTOM = 0xF0172238;
    /** The window panel. */
    static final int WINDOW      = 0xF2182233;
    static final int WINDOW_EDGE = 0xFF2C3B55;
    /** The sidebar. */
    static final int SIDEBAR      = 0xFF121A28;
    static final int HEADER_TOP   = 0xFFE8463A;
    static final int HEADER_BOTTOM = 0xFFC62828;
    static final int HEADER_BAND  = 0xFF161616;
    /** Rows and fields. */
    static final int ROW       = 0xFF202B3D;
    static final int ROW_HOVER = 0xFF283750;
    static final int ROW_SUB   = 0xFF1A2434;
    static final int FIELD     = 0xFF0F1622;
    /** Accent; on states. */
    static final int ACCENT      = 0xFF3DD6C6;
    static final int ACCENT_DARK = 0xFF23998E;
    /** Warnings and errors. */
    static final int WARN   = 0xFFFFB648;
    static final int DANGER = 0xFFFF6B5E;
    /** Text. */
    static final int TEXT  = 0xFFEFF3F8;
    static final int MUTED = 0xFF8C9AB0;
    static final int DIM   = 0xFF5A6880;
    /** Toggle track while off. */
    static final int OFF_TRACK = 0xFF465469;

    private ConfigUi() {}

    /**
     * How many pixels row `row` of a radius-r corner (0 = outermost) is pulled in, sampled at the
     * pixel center. For r=6, row 0 gives dy=5.5 and sqrt(5.75)≈2.4, which rounds to 2, so the
     * inset is 4; row 5 gives an inset of 0.
     */
    private static int inset(int r, int row) {
        double dy = r - row - 0.5;
        return r - (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
    }

    /** Round-cornered fill; four corner bands drawn scanline by scanline, body in one fill. */
    static void round(class_332 g, int x1, int y1, int x2, int y2, int color, int r) {
        // The radius is capped at half the smaller side so the top and bottom bands never cross
        // and the body height stays at least 0; a negative r becomes 0 and only the body is drawn.
        r = Math.max(0, Math.min(r, Math.min((x2 - x1) / 2, (y2 - y1) / 2)));
        for (int i = 0; i < r; i++) {
            int in = inset(r, i);
            g.method_25294(x1 + in, y1 + i, x2 - in, y1 + i + 1, color);
            // This is the mirror of row i, counted up from the bottom edge.
            g.method_25294(x1 + in, y2 - i - 1, x2 - in, y2 - i, color);
        }
        g.method_25294(x1, y1 + r, x2, y2 - r, color);
    }

    /** A 1px edge ring plus round fill; corners stack, so the edge hugs the same curve. */
    static void framed(class_332 g, int x1, int y1, int x2, int y2, int fill, int edge, int r) {
        round(g, x1, y1, x2, y2, edge, r);
        // The inner rect shrinks by 1 on every side and its radius by 1, so the curves stay
        // concentric and only a 1px edge shows.
        round(g, x1 + 1, y1 + 1, x2 - 1, y2 - 1, fill, Math.max(0, r - 1));
    }

    /** Filled circle drawn as per-row chords around the center. */
    static void circle(class_332 g, float cx, float cy, int d, int color) {
        float rad = d / 2f;
        int top = Math.round(cy - rad);
        // A diameter of 0 draws nothing. Rows near the top and bottom can round to an empty chord,
        // which the x2 > x1 check skips.
        for (int row = 0; row < d; row++) {
            float dy = row + 0.5f - rad;
            float half = (float) Math.sqrt(Math.max(0f, rad * rad - dy * dy));
            int x1 = Math.round(cx - half);
            int x2 = Math.round(cx + half);
            if (x2 > x1) g.method_25294(x1, top + row, x2, top + row + 1, color);
        }
    }

    /** A pill toggle: the track blends from off to accent with progress t and the knob slides along;
     *  dimmed when inactive; mixed centers the knob on a warning-colored track. */
    static void toggle(class_332 g, int x, int y, float t, boolean active, boolean mixed) {
        int w = 24, h = 12;
        int track = mixed ? WARN : lerpColor(OFF_TRACK, ACCENT, t);
        if (!active) track = mul(track, 0.55f);
        round(g, x, y, x + w, y + h, track, 6);
        // The knob center slides from x+6 to x+18, 6px in from each end to match the track's
        // corner radius.
        float knobX = mixed ? x + w / 2f : x + 6 + t * (w - 12);
        circle(g, knobX, y + h / 2f, 10, active ? 0xFFFFFFFF : MUTED);
    }

    /** The icon ball: red top half, white bottom half, dark band and button. */
    static void pokeBall(class_332 g, int x, int y, int d) {
        float c = d / 2f;
        circle(g, x + c, y + c, d, 0xFF161616);   // outline
        int inner = d - 2;
        float ir = inner / 2f;
        int top = y + 1;
        for (int row = 0; row < inner; row++) {
            float dy = row + 0.5f - ir;
            float half = (float) Math.sqrt(Math.max(0f, ir * ir - dy * dy));
            int x1 = Math.round(x + c - half), x2 = Math.round(x + c + half);
            int color = row < inner / 2 ? 0xFFF2F2F2 : 0xFFFFFFFF;
            // For inner=10 (d=12), rows 0 to 3 are red, rows 4 and 5 form the dark band, and rows
            // 6 to 9 are white.
            if (row < inner / 2 - 1) color = 0xFFFF5A4E;
            else if (row <= inner / 2) color = 0xFF161616;
            if (x2 > x1) g.method_25294(x1, top + row, x2, top + row + 1, color);
        }
        circle(g, x + c, y + c, Math.max(3, d / 3), 0xFF161616);
        // This disc is 2px smaller across than the dark disc, which leaves a 1px dark ring around
        // the white button.
        circle(g, x + c, y + c, Math.max(1, d / 3 - 2), 0xFFFFFFFF);
    }

    /** A 5px chevron: open (down) or closed (right). */
    static void chevron(class_332 g, int x, int y, boolean open, int color) {
        // The rows are 5, 3 and 1 pixels long, each starting 1px further in.
        for (int i = 0; i < 3; i++) {
            if (open) g.method_25294(x + i, y + i, x + 5 - i, y + i + 1, color);
            else g.method_25294(x + i, y + i, x + i + 1, y + 5 - i, color);
        }
    }

    static int lerpColor(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Alpha uses >>> so a set top bit is not sign-extended; the other channels are masked to
        // 0..255.
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Because t is clamped, each channel stays between its two endpoints; fractions are
        // truncated toward zero.
        return (int) (aa + (ba - aa) * t) << 24
                | (int) (ar + (br - ar) * t) << 16
                | (int) (ag + (bg - ag) * t) << 8
                | (int) (ab + (bb - ab) * t);
    }

    static int mul(int c, float f) {
        // Alpha is kept as is; only RGB is scaled, with truncation.
        return (c & 0xFF000000)
                | ((int) (((c >> 16) & 0xFF) * f) << 16)
                | ((int) (((c >> 8) & 0xFF) * f) << 8)
                | (int) ((c & 0xFF) * f);
    }

    static int withAlpha(int c, int alpha) {
        return (alpha << 24) | (c & 0x00FFFFFF);
    }
}
