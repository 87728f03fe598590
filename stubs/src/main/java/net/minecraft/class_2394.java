// Stand-in for Minecraft: ParticleEffect — what a particle burst shows.
package net.minecraft;

public interface class_2394 {
    /** "minecraft:flame", or with parameters ("minecraft:dust 1.0 0.0 0.0 1.0"). */
    String method_10293();
}
