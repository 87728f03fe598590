// Stand-in for Minecraft: PrioritizedGoal, a goal as held by a goal selector (priority + running flag).
package net.minecraft;

import java.util.EnumSet;

public class class_4135 extends class_1352 {
    private final int priority;
    private final class_1352 goal;
    private boolean running;

    public class_4135(int priority, class_1352 goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** Lower number = better priority. */
    public int standinPriority() {
        return priority;
    }

    /** Whether {@code other} may take this goal's controls: it can stop and the other is strictly better. */
    public boolean standinReplaceableBy(class_4135 other) {
        return method_6267() && other.priority < priority;
    }

    public boolean method_19056() {
        return running;
    }

    public class_1352 method_19058() {
        return goal;
    }

    @Override
    public boolean method_6264() {
        return goal.method_6264();
    }

    @Override
    public boolean method_6266() {
        return goal.method_6266();
    }

    @Override
    public boolean method_6267() {
        return goal.method_6267();
    }

    @Override
    public void method_6269() {
        if (running) return;
        running = true;
        goal.method_6269();
    }

    @Override
    public void method_6270() {
        if (!running) return;
        running = false;
        goal.method_6270();
    }

    @Override
    public boolean method_38846() {
        return goal.method_38846();
    }

    @Override
    public void method_6268() {
        goal.method_6268();
    }

    @Override
    public void method_6265(EnumSet<class_4134> controls) {
        goal.method_6265(controls);
    }

    @Override
    public EnumSet<class_4134> method_6271() {
        return goal.method_6271();
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both wrap the same goal object, and hashed by that object's identity;
        // Minecraft compares the wrapped goals with equals and hashCode and requires the same
        // class.
        return o instanceof class_4135 other && other.goal == goal;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(goal);
    }

    @Override
    public String toString() {
        return "[" + priority + "] " + goal + (running ? " (running)" : "");
    }
}
