// Stand-in for Minecraft: WorldBorder, a square around a center.
package net.minecraft;

/**
 * Centre and size are fixed; the real border can move and shrink over time.
 */
public class class_2784 {
    private final double centerX;
    private final double centerZ;
    private final double size;

    public class_2784(double centerX, double centerZ, double size) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
    }

    public boolean method_11952(class_2338 pos) {
        double half = size / 2;
        return pos.method_10263() + 1 > centerX - half && pos.method_10263() < centerX + half
                && pos.method_10260() + 1 > centerZ - half && pos.method_10260() < centerZ + half;
    }
}
