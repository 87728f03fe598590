// Stand-in for Minecraft: Hand — the main hand, the one the mod names.
package net.minecraft;

public enum class_1268 {
    field_5808
}
