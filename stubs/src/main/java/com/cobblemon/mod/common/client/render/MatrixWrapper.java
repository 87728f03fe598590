// Stand-in for Cobblemon: a locator's last transform — its world position and the matrix that placed it.
package com.cobblemon.mod.common.client.render;

import net.minecraft.class_243;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class MatrixWrapper {
    private final class_243 position;
    private final Matrix4f matrix;

    public MatrixWrapper(class_243 position, Matrix4f matrix) {
        this.position = position;
        this.matrix = new Matrix4f(matrix);
    }

    public class_243 getPosition() {
        return position;
    }

    /** The point, given in the locator's space, in world space. */
    public class_243 transformPosition(class_243 point) {
        Vector4f v = matrix.transform(new Vector4f((float) point.field_1352, (float) point.field_1351,
                (float) point.field_1350, 1.0F));
        return new class_243(v.x, v.y, v.z);
    }
}
