// Stand-in for Minecraft: OrderedText — a text flattened for drawing; here just its plain string.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    String standinString();
}
