// Stand-in for Minecraft: LootContextParameter, a named typed slot of a loot context.
package net.minecraft;

public class class_169<T> {
    private final String name;

    public class_169(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
