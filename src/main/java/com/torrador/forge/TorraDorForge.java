/*
 * Forge entry point for the torrador mod: the constructor installs the Forge platform, then wires
 * up sounds, networking and game-event handlers, and leaves shared setup to the common setup
 * event.
 */
package com.torrador.forge;

import com.torrador.TorraDor;
import com.torrador.platform.Platform;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("torrador")
public final class TorraDorForge {
    public TorraDorForge() {
        Platform.init(new ForgePlatform());
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        ForgeSounds.register(FMLJavaModLoadingContext.get().getModEventBus());
        ForgeNetwork.register();
        MinecraftForge.EVENT_BUS.register(ForgeEvents.class);
    }

    private void setup(FMLCommonSetupEvent event) {
        // Runs in Forge's common setup phase, after the constructor has finished.
        TorraDor.commonSetup();
    }
}
