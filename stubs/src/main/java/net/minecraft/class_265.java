// Stand-in for Minecraft: a block shape — one box in block units (0..1), or empty.
package net.minecraft;

public class class_265 {
    private static final class_265 EMPTY = new class_265(null);
    private static final class_265 FULL = new class_265(new class_238(0, 0, 0, 1, 1, 1));

    private final class_238 box;

    private class_265(class_238 box) {
        this.box = box;
    }

    public static class_265 standinBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new class_265(new class_238(x1, y1, z1, x2, y2, z2));
    }

    public static class_265 standinEmpty() {
        return EMPTY;
    }

    public static class_265 standinFull() {
        return FULL;
    }

    public boolean method_1110() {
        return box == null;
    }

    /** True when the shape, standing in the given cell, overlaps the box. */
    public boolean standinHits(class_2338 cell, class_238 other) {
        return box != null && box.method_989(cell.method_10263(), cell.method_10264(), cell.method_10260()).method_994(other);
    }

    /** True when the shape covers the whole block cell. */
    public boolean standinIsFull() {
        return box != null && box.field_1323 <= 0 && box.field_1322 <= 0 && box.field_1321 <= 0
                && box.field_1320 >= 1 && box.field_1325 >= 1 && box.field_1324 >= 1;
    }
}
