// Stand-in for Minecraft: the player model (only its head part; setAngles turns the head).
package net.minecraft;

public class class_591<T extends class_1309> extends class_583<T> {
    public final class_630 field_3398 = new class_630();
    public boolean field_3400;

    // Part visibility only matters for drawing, and nothing is drawn.
    public void method_2805(boolean visible) {
    }

    @Override
    public void method_17087(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch) {
        field_3398.field_3675 = headYaw * ((float) Math.PI / 180F);
        field_3398.field_3654 = headPitch * ((float) Math.PI / 180F);
        field_3398.field_3674 = 0;
    }

    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay,
                            float red, float green, float blue, float alpha) {
    }
}
