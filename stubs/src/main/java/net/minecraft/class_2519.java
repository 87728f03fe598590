// Stand-in for Minecraft: NbtString, a string NBT value.
package net.minecraft;

public final class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) {
        this.value = value;
    }

    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override public byte standinType() { return 8; }
    @Override public String method_10714() { return value; }
    @Override public class_2520 standinCopy() { return this; }
    /**
     * Quotes without escaping; the real NbtString escapes quotes and backslashes.
     */
    @Override public String toString() { return '"' + value + '"'; }
    @Override public boolean equals(Object o) { return o instanceof class_2519 s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
