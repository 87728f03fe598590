// Stand-in for Cobblemon: the persistent statuses.
package com.cobblemon.mod.common.api.pokemon.status;

import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import net.minecraft.class_2960;

/**
 * This stub has only sleep; Cobblemon defines more statuses.
 */
public final class Statuses {
    public static final Statuses INSTANCE = new Statuses();

    private final PersistentStatus sleep = new PersistentStatus(new class_2960("cobblemon", "sleep"));

    private Statuses() {}

    public PersistentStatus getSLEEP() {
        return sleep;
    }
}
