/*
 * Implements Platform.Services for Fabric by delegating loader queries to FabricLoader, networking
 * to FabricNetwork and ClientNetworking, and instinct hooks to the InstinctCallbacks events. The
 * server reference is only as current as the lifecycle handlers in FabricEvents make it.
 * Persistent entity data comes either from the entity itself or from a shared fallback map.
 */
package com.torrador.fabric;

import com.torrador.api.InstinctEvents;
import com.torrador.fabric.api.InstinctCallbacks;
import com.torrador.fabric.client.ClientNetworking;
import com.torrador.platform.Platform;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Fabric {@link Platform.Services}. */
final class FabricPlatform implements Platform.Services {

    /** Server captured from lifecycle events. */
    private static volatile MinecraftServer server;

    /** Fallback persistent-data store for entities without {@code CIEntityData}. Weak keys so dead
     *  entities don't leak. */
    private static final Map<class_1297, class_2487> FALLBACK =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Written from lifecycle callbacks; volatile lets currentServer on another thread see the
     * latest value, which is null before start and after stop.
     */
    static void setServer(MinecraftServer s) { server = s; }

    @Override public boolean isFabric() { return true; }

    @Override public boolean isModLoaded(String modId) { return FabricLoader.getInstance().isModLoaded(modId); }

    @Override public Path configDir() { return FabricLoader.getInstance().getConfigDir(); }

    @Override public MinecraftServer currentServer() { return server; }

    @Override
    public class_2487 persistentData(class_1297 entity) {
        // Entities implementing CIEntityData keep their own compound; any other entity gets one
        // compound made on first request and returned on later calls while the entity remains
        // referenced.
        if (entity instanceof CIEntityData d) return d.torrador$getPersistentData();
        return FALLBACK.computeIfAbsent(entity, e -> new class_2487());
    }

    @Override public void sendToTracking(class_1297 entity, Object message) { FabricNetwork.sendToTracking(entity, message); }

    @Override public void sendToPlayer(class_3222 player, Object message) { FabricNetwork.sendToPlayer(player, message); }

    @Override public void sendToServer(Object message) { ClientNetworking.sendToServer(message); }

    @Override
    public boolean postInstinctStart(class_1308 mob, String instinct, InstinctEvents.Kind kind) {
        // The result is whatever the START invoker returns, so a listener can veto an instinct
        // start; END listeners are only notified.
        return InstinctCallbacks.START.invoker().allow(mob, instinct, kind);
    }

    @Override
    public void postInstinctEnd(class_1308 mob, String instinct, InstinctEvents.Kind kind) {
        InstinctCallbacks.END.invoker().onEnd(mob, instinct, kind);
    }
}
