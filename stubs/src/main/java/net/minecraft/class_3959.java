// Stand-in for Minecraft: RaycastContext, a segment to trace through the blocks.
package net.minecraft;

public class class_3959 {
    final class_243 start;
    final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluids, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    public enum class_242 {
        /** Fluids are ignored. */
        field_1348
    }

    public enum class_3960 {
        /** Blocks with a collision shape stop the ray. */
        field_17558
    }
}
