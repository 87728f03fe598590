// Stand-in for Minecraft: Direction, the six block faces.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public enum class_2350 {
    field_11033(0, -1, 0),
    field_11036(0, 1, 0),
    field_11043(0, 0, -1),
    field_11035(0, 0, 1),
    field_11039(-1, 0, 0),
    field_11034(1, 0, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int method_10148() { return dx; }
    public int method_10164() { return dy; }
    public int method_10165() { return dz; }

    public class_2350 method_10153() {
        for (class_2350 d : values()) if (d.dx == -dx && d.dy == -dy && d.dz == -dz) return d;
        throw new IllegalStateException();
    }

    /** Clockwise seen from above: north -> east -> south -> west. */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("no horizontal rotation for " + this);
        };
    }

    public class_2350 method_10160() {
        return method_10170().method_10153();
    }

    /** Yaw in degrees facing this way (south 0, west 90, north 180, east 270). */
    public float method_10144() {
        // Up and down have no horizontal offset, so they give 0 here; Minecraft computes this from
        // the horizontal index and gives them 270.
        float deg = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return deg < 0 ? deg + 360f : deg;
    }

    public enum class_2351 {
        field_11048, field_11052, field_11051
    }

    public enum class_2353 implements Iterable<class_2350> {
        field_11062(List.of(field_11043, field_11034, field_11035, field_11039));

        private final List<class_2350> faces;

        class_2353(List<class_2350> faces) {
            this.faces = faces;
        }

        public class_2350 method_10183(class_5819 random) {
            return faces.get(random.method_43048(faces.size()));
        }

        @Override
        public Iterator<class_2350> iterator() {
            return faces.iterator();
        }
    }
}
