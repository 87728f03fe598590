// Stand-in for Minecraft: Fluid.
package net.minecraft;

/**
 * Single-state, concrete, unlike Minecraft's abstract Fluid.
 */
public class class_3611 {
    private final String id;
    private final class_3610 defaultState = new class_3610(this);

    public class_3611(String id) {
        this.id = id;
    }

    public class_3610 method_15785() {
        return defaultState;
    }

    @Override
    public String toString() {
        return id;
    }
}
