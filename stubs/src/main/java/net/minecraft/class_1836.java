// Stand-in for Minecraft: the kind of tooltip asked for (basic or advanced).
package net.minecraft;

public interface class_1836 {
}
