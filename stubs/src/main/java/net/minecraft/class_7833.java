// Stand-in for Minecraft: rotation axes giving JOML quaternions.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Only the positive X and Y axes exist here.
 */
public final class class_7833 {
    public static final class_7833 field_40714 = new class_7833(new Vector3f(1, 0, 0));
    public static final class_7833 field_40716 = new class_7833(new Vector3f(0, 1, 0));

    private final Vector3f axis;

    private class_7833(Vector3f axis) {
        this.axis = axis;
    }

    public Quaternionf rotationDegrees(float degrees) {
        return new Quaternionf().rotationAxis((float) Math.toRadians(degrees), axis);
    }
}
