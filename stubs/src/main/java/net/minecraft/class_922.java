// Stand-in for Minecraft: a living-entity renderer holding its model.
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> {
    protected final M model;

    protected class_922(M model) {
        this.model = model;
    }

    public M method_4038() {
        return model;
    }
}
