// Stand-in for Minecraft: MovementType — what caused a move (only self-propelled moves happen here).
package net.minecraft;

public enum class_1313 {
    field_6308    // self
}
