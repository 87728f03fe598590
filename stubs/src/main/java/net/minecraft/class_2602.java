// Stand-in for Minecraft: the client-side listener for play packets.
package net.minecraft;

public interface class_2602 {
}
