package com.torrador.core;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

/**
 * Notified when a mob is attacked.
 */
public interface Retaliating {
    /**
     * Called with the mob that was hit and the entity that hit it.
     */
    void onAttacked(class_1308 mob, class_1309 attacker);
}
