// Stand-in for Minecraft: which half of a bed a block is.
package net.minecraft;

public enum class_2742 {
    field_12560, // head
    field_12557  // foot
}
