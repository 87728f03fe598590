/*
 * Fabric mod initialization: installs the Fabric platform, then registers sounds, content, server
 * network receivers and events, and finally runs the shared common setup.
 */
package com.torrador.fabric;

import com.torrador.TorraDor;
import com.torrador.platform.Platform;

import net.fabricmc.api.ModInitializer;

/**
 * Fabric common entry point.
 */
public final class TorraDorFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Platform.init(new FabricPlatform());

        FabricSounds.register();
        FabricContent.register();
        FabricNetwork.registerServerReceivers();
        FabricEvents.register();

        // Runs last, after every Fabric registration call above has returned.
        TorraDor.commonSetup();
    }
}
