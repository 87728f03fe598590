/*
 * Copies every sound that CISounds reports into a deferred register under the "torrador"
 * namespace, then attaches that register to the mod event bus.
 */
package com.torrador.neoforge;

import com.torrador.core.CISounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the shared {@link CISounds} definitions with NeoForge's deferred registry.
 */
final class NeoForgeSounds {

    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "torrador");

    private NeoForgeSounds() {}

    static void register(IEventBus modEventBus) {
        // Each supplier hands back the SoundEvent that CISounds already built, and all entries are
        // added before the register is bound to the bus.
        CISounds.registerAll((name, event) -> SOUNDS.register(name, () -> event));
        SOUNDS.register(modEventBus);
    }
}
