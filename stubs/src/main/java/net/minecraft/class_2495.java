// Stand-in for Minecraft: NbtIntArray, an int-array NBT value (UUIDs are stored as four ints).
package net.minecraft;

import java.util.Arrays;

public final class class_2495 implements class_2520 {
    private final int[] values;

    public class_2495(int[] values) {
        // The array is copied in and out here; Minecraft's int array keeps and returns the
        // caller's array itself.
        this.values = values.clone();
    }

    public int[] standinValues() {
        return values.clone();
    }

    @Override public byte standinType() { return 11; }
    @Override public String method_10714() { return toString(); }
    @Override public class_2520 standinCopy() { return new class_2495(values); }
    @Override public String toString() { return "[I;" + Arrays.toString(values).replaceAll("[\\[\\] ]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof class_2495 a && Arrays.equals(a.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
}
