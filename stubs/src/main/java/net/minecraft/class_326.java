// Stand-in for Minecraft: ItemColorProvider — an item stack's tint colour for one tint index of its model.
package net.minecraft;

public interface class_326 {
    int method_1704(class_1799 stack, int tintIndex);
}
