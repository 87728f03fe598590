// Stand-in for Minecraft: DimensionType, reduced to sky light and heat.
package net.minecraft;

public record class_2874(boolean comp_642, boolean comp_644) {
}
