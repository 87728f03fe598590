// Stand-in for Minecraft: a network packet handled by a listener of type T.
package net.minecraft;

public interface class_2596<T> {
}
