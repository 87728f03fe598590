// Stand-in for Minecraft: Goal, one piece of mob behaviour run by a goal selector (class_1355).
package net.minecraft;

import java.util.EnumSet;

public abstract class class_1352 {
    /** The mob parts a goal uses; two running goals never share one. */
    public enum class_4134 {
        field_18405, // move
        field_18406, // look
        field_18407  // jump
    }

    private final EnumSet<class_4134> controls = EnumSet.noneOf(class_4134.class);

    /** Whether the goal may start now. */
    public abstract boolean method_6264();

    /** Whether a running goal keeps running. */
    public boolean method_6266() {
        return method_6264();
    }

    /** Whether a better goal may take this one's controls. */
    public boolean method_6267() {
        return true;
    }

    public void method_6269() {
    }

    public void method_6270() {
    }

    /** Whether the goal ticks on every tick, not only on the selector's update ticks. */
    public boolean method_38846() {
        return false;
    }

    public void method_6268() {
    }

    public void method_6265(EnumSet<class_4134> controls) {
        EnumSet<class_4134> copy = EnumSet.copyOf(controls);
        this.controls.clear();
        this.controls.addAll(copy);
    }

    public EnumSet<class_4134> method_6271() {
        return controls;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
