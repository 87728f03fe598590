// Stand-in for Minecraft: the result of a use/interaction (success, consume, pass).
package net.minecraft;

public enum class_1269 {
    field_5812, // success
    field_21466, // consume
    field_5811; // pass
}
