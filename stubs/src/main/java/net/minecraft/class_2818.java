// Stand-in for Minecraft: WorldChunk, a loaded 16x16 column of a world.
package net.minecraft;

public class class_2818 {
    private final class_1937 world;
    private final class_1923 pos;

    public class_2818(class_1937 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    /** Y of the topmost block counted by the heightmap at local column (x, z). */
    public int method_12005(class_2902.class_2903 type, int localX, int localZ) {
        return world.method_8624(type, pos.field_9181 * 16 + (localX & 15), pos.field_9180 * 16 + (localZ & 15)) - 1;
    }
}
