// Stand-in for Minecraft: CommandRegistryAccess — handed to command registration; the mod's commands don't read it.
package net.minecraft;

public final class class_7157 {
}
