package com.torrador.core;

import net.minecraft.class_1308;

/**
 * A behavior that runs continuously on a mob rather than in response to an event.
 * The PokemonView handed in is the resolved one.
 */
public interface PassiveBehavior {
    /** Must be a cheap no-op for mobs it does not concern. */
    void tick(class_1308 mob, PokemonView view);

    /** Drop everything you had installed on this mob. */
    default void remove(class_1308 mob) {}

    /** Re-assert whatever this behavior installed on the mob, if it was stripped in the meantime. */
    default void maintain(class_1308 mob) {}
}
