// Stand-in for Minecraft: a model part (rotation in radians).
package net.minecraft;

import org.joml.Quaternionf;

public class class_630 {
    public float field_3654;
    public float field_3675;
    public float field_3674;

    public void method_22703(class_4587 matrices) {
        if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }
}
