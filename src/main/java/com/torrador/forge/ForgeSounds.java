/*
 * Passes each name and sound event from CISounds.registerAll into a deferred register for the
 * torrador namespace, then attaches that register to the mod event bus.
 */
package com.torrador.forge;

import com.torrador.core.CISounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;

final class ForgeSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.f_256840_, "torrador");

    private ForgeSounds() {}

    static void register(IEventBus modEventBus) {
        // The supplier returns the already-built event instead of creating a new one.
        CISounds.registerAll((name, event) -> SOUNDS.register(name, () -> event));
        SOUNDS.register(modEventBus);
    }
}
