package com.torrador.core;

import net.minecraft.class_1282;
import net.minecraft.class_1308;

/**
 * Decides whether a mob absorbs a given kind of incoming damage.
 */
public interface DamageAbsorber {

    /** Whether {@code mob} absorbs damage from {@code source}. */
    boolean absorbs(class_1308 mob, class_1282 source);
}
