// Stand-in for Minecraft: the integrated server of a single-player game (same JVM as the client).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
}
