// Stand-in for Minecraft: how a block reacts to a piston.
package net.minecraft;

public enum class_3619 {
    field_15971 // destroyed when pushed
}
