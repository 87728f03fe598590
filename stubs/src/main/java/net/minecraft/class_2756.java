// Stand-in for Minecraft: upper or lower half of a two-block-tall plant.
package net.minecraft;

public enum class_2756 {
    field_12609, // upper
    field_12607  // lower
}
