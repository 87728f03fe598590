// Stand-in for Minecraft: EntityAttribute — a named attribute with its default value.
package net.minecraft;

public class class_1320 {
    private final String name;
    private final double fallback;

    public class_1320(String name, double fallback) {
        this.name = name;
        this.fallback = fallback;
    }

    public double standinDefault() { return fallback; }

    @Override
    public String toString() { return name; }
}
