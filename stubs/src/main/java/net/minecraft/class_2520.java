// Stand-in for Minecraft: NbtElement, the common type of NBT values.
package net.minecraft;

public interface class_2520 {
    /** Type id: 3 int, 4 long, 8 string, 9 list, 10 compound, 11 int array ... */
    byte standinType();

    /** Plain string form (a string tag's value, a number's digits ...). */
    String method_10714();

    class_2520 standinCopy();
}
