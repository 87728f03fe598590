// Stand-in for Minecraft: ParticleType — a kind of particle, known by its id.
package net.minecraft;

public class class_2396<T extends class_2394> {
    private final class_2960 id;

    public class_2396(class_2960 id) {
        this.id = id;
    }

    public class_2960 standinId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
