// Stand-in for Minecraft: a map colour.
package net.minecraft;

public class class_3620 {
    public static final class_3620 field_15986 = new class_3620();
}
