package com.torrador.neoforge;

import com.torrador.TorraDor;
import com.torrador.platform.Platform;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge entry point. The mod constructor binds the {@link NeoForgePlatform}, registers sounds, content and
 * networking on the mod bus, and registers the static handlers of {@link NeoForgeEvents} on the game bus.
 */
@Mod("torrador")
public final class TorraDorNeoForge {
    public TorraDorNeoForge(IEventBus modBus) {
        // The platform is bound before any registration below, so everything registered afterwards
        // runs against the NeoForge platform.
        Platform.init(new NeoForgePlatform());
        modBus.addListener(this::setup);
        NeoForgeSounds.register(modBus);
        NeoForgeContent.register(modBus);
        // Network registration waits for the mod-bus event that NeoForgeNetwork::register listens
        // for, rather than running now.
        modBus.addListener(NeoForgeNetwork::register);
        NeoForge.EVENT_BUS.register(NeoForgeEvents.class);
    }

    /**
     * Runs on the mod bus during common setup, after the constructor has queued all registrations.
     */
    private void setup(FMLCommonSetupEvent event) {
        TorraDor.commonSetup();
    }
}
