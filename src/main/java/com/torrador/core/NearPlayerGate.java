package com.torrador.core;

import com.torrador.util.Perception;

import net.minecraft.class_1308;
import net.minecraft.class_1352;

/**
 * Envoltorio exterior de cada goal: solo deja arrancar al delegado con un jugador a
 * {@code range} bloques. Lo que ya corre sigue hasta que el delegado decida parar.
 */
public final class NearPlayerGate extends class_1352 implements CleanupAware {
    private final class_1308 mob;
    private final class_1352 delegate;
    private final double range;

    public NearPlayerGate(class_1308 mob, class_1352 delegate, double range) {
        this.mob = mob;
        this.delegate = delegate;
        this.range = range;
        // Same controls as the delegate, so the selector locks what the wrapped goal uses.
        method_6265(delegate.method_6271());
    }

    public class_1352 delegate() { return delegate; }

    /** The player check runs first, so far from players the delegate's own check costs nothing. */
    @Override public boolean method_6264() { return Perception.playerNear(mob, range) && delegate.method_6264(); }
    @Override public boolean method_6266() { return delegate.method_6266(); }
    @Override public boolean method_6267() { return delegate.method_6267(); }
    @Override public boolean method_38846() { return delegate.method_38846(); }
    @Override public void method_6269() { delegate.method_6269(); }
    @Override public void method_6268() { delegate.method_6268(); }
    @Override public void method_6270() { delegate.method_6270(); }
    /** El tracker solo limpia el goal más externo, así que se reenvía hacia dentro. */
    @Override public void cleanup() { if (delegate instanceof CleanupAware cleanup) cleanup.cleanup(); }
}
