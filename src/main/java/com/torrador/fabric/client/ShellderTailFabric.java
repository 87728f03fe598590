package com.torrador.fabric.client;

import com.torrador.client.ShellderTailAnchor;
import com.torrador.client.ShellderTailTick;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Fabric wrapper for the Shellder tail anchor. The shared logic is in
 * {@link ShellderTailAnchor} / {@link ShellderTailTick} ({@code :common});
 * this registers it and drives the tick via Fabric's client tick event.
 */
final class ShellderTailFabric {

    private ShellderTailFabric() {}

    static void init() {
        ShellderTailAnchor.register();
        // This is registered after TorraDorFabricClient's tick listener, so it runs after
        // it; each init call adds another listener.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ShellderTailTick.run());
    }
}
