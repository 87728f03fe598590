// Stand-in for Minecraft: EntityDimensions — width and height; the box they make at a position.
package net.minecraft;

public class class_4048 {
    private final float width;
    private final float height;

    public class_4048(float width, float height) {
        this.width = width;
        this.height = height;
    }

    // Box with its bottom centre at pos.
    public class_238 method_30757(class_243 pos) {
        double w = width / 2.0;
        return new class_238(pos.field_1352 - w, pos.field_1351, pos.field_1350 - w,
                pos.field_1352 + w, pos.field_1351 + height, pos.field_1350 + w);
    }
}
