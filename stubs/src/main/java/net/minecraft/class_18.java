// Stand-in for Minecraft: PersistentState, data a world saves under a name.
package net.minecraft;

public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 tag);

    public void method_80() {
        dirty = true;
    }

    boolean standinTakeDirty() {
        boolean d = dirty;
        dirty = false;
        return d;
    }
}
