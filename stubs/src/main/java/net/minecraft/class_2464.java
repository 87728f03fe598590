// Stand-in for Minecraft: how a block is rendered.
package net.minecraft;

public enum class_2464 {
    field_11458 // a baked model
}
