// Stand-in for Minecraft: an entity model (pose state set by the caller; rendering draws nothing).
package net.minecraft;

public abstract class class_583<T extends class_1297> {
    public float field_3447;
    public boolean field_3449;
    public boolean field_3448;

    public void method_17086(T entity, float limbAngle, float limbDistance, float tickDelta) {
    }

    public abstract void method_17087(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch);

    public abstract void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay,
                                     float red, float green, float blue, float alpha);
}
