// Stand-in for Minecraft: EntityPose — only standing is modelled.
package net.minecraft;

public enum class_4050 {
    field_18076   // standing
}
