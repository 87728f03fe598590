package com.torrador.core;

/**
 * Comportamiento que necesita liberar recursos al retirarse.
 */
public interface CleanupAware {
    /**
     * Called when the behavior is withdrawn. Implementations release what they hold.
     */
    void cleanup();
}
