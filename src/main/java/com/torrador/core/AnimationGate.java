/*
 * Wraps a goal so it runs exactly as before while also playing animations: every check and
 * lifecycle call goes straight to the delegate, and the wrapper plays the named animations after
 * the delegate starts and again on a fixed tick interval.
 */
package com.torrador.core;

import com.torrador.util.Anim;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1352;

/** Wraps a goal and plays named animations when it starts and every {@code repeatTicks} while it runs. */
public final class AnimationGate extends class_1352 implements CleanupAware {
    private final class_1352 delegate;
    private final class_1308 mob;
    private final List<String> names;
    private final int repeatTicks;
    private int ticks;

    public AnimationGate(class_1308 mob, class_1352 delegate, List<String> names, int repeatTicks) {
        this.mob = mob;
        this.delegate = delegate;
        this.names = names;
        this.repeatTicks = repeatTicks;
        // Copies the delegate's control set so the wrapper competes for the same controls as the
        // goal it wraps.
        method_6265(delegate.method_6271());
    }

    public class_1352 delegate() { return delegate; }

    @Override public boolean method_6264() { return delegate.method_6264(); }
    @Override public boolean method_6266() { return delegate.method_6266(); }
    @Override public boolean method_6267() { return delegate.method_6267(); }
    @Override public boolean method_38846() { return delegate.method_38846(); }
    @Override public void method_6269() {
        delegate.method_6269();
        // Restarting the count on each start makes repeats line up with this run; with repeatTicks
        // 20, they play on ticks 20, 40 and so on.
        ticks = 0;
        Anim.play(mob, names);
    }
    @Override public void method_6268() {
        delegate.method_6268();
        // A repeatTicks of zero or less turns repeats off and also keeps the modulo from dividing
        // by zero.
        if (repeatTicks > 0 && ++ticks % repeatTicks == 0) Anim.play(mob, names);
    }
    @Override public void method_6270() { delegate.method_6270(); }
    @Override public void cleanup() { if (delegate instanceof CleanupAware cleanup) cleanup.cleanup(); }
}
