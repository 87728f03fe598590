// Stand-in for Minecraft: EquipmentSlot — the two hand slots (armor slots are not modelled).
package net.minecraft;

public enum class_1304 {
    field_6173,   // main hand
    field_6171    // off hand
}
