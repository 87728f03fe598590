// Stand-in for Minecraft: ServerChunkManager.
package net.minecraft;

public class class_3215 {
    private final class_3218 world;

    public class_3215(class_3218 world) {
        this.world = world;
    }

    /** The chunk at chunk coordinates, or null when it is not loaded. */
    public class_2818 method_21730(int chunkX, int chunkZ) {
        return world.method_8393(chunkX, chunkZ) ? new class_2818(world, new class_1923(chunkX, chunkZ)) : null;
    }
}
