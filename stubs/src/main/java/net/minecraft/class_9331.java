// Stand-in for Minecraft: a data component type — the key under which a stack keeps one kind of data.
package net.minecraft;

public final class class_9331<T> {
    private final String name;

    public class_9331(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
