// Stand-in for Minecraft: item display modes (only the one the mod draws with).
package net.minecraft;

public enum class_811 {
    field_4318
}
