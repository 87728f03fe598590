/*
 * Registers the four TorraDor payload types with NeoForge under one protocol version and wraps
 * PacketDistributor for sending them. Every receive handler hands its work to enqueueWork, so the
 * client or server code it calls runs on the game thread rather than the network thread. Visual
 * state and animation payloads only go to clients, tail anchors only go to the server, and config
 * payloads go both ways with a separate handler for each side.
 */
package com.torrador.neoforge;

import com.torrador.client.InstinctAnimationClient;
import com.torrador.client.RemoteConfig;
import com.torrador.client.VisualStateRenderer;
import com.torrador.core.ServerConfigService;
import com.torrador.net.ConfigPacket;
import com.torrador.net.PlayAnimationPacket;
import com.torrador.net.TailAnchorPacket;
import com.torrador.net.VisualStatePacket;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge payload registration and transport for the TorraDor protocol. */
final class NeoForgeNetwork {

    private static final String VERSION = "1";

    private NeoForgeNetwork() {}

    /** Registers every payload handler as optional. */
    static void register(RegisterPayloadHandlersEvent event) {
        // Marking the registrar optional lets a connection go ahead even when the other side has
        // not registered these payloads.
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        registrar.playToClient(VisualStatePacket.TYPE, VisualStatePacket.CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> VisualStateRenderer.accept(msg)));
        registrar.playToClient(PlayAnimationPacket.TYPE, PlayAnimationPacket.CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> InstinctAnimationClient.accept(msg)));
        // DirectionalPayloadHandler takes the client-side handler first and the server-side
        // handler second.
        registrar.playBidirectional(ConfigPacket.TYPE, ConfigPacket.CODEC, new DirectionalPayloadHandler<>(
                (msg, ctx) -> ctx.enqueueWork(() -> RemoteConfig.accept(msg)),
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    // ctx.player() is typed as Player, so anything that is not a ServerPlayer
                    // becomes null, and ServerConfigService.handle must accept a null player.
                    ServerConfigService.handle(player instanceof ServerPlayer sp ? sp : null, msg);
                })));
        // Tail anchors are registered server-bound only, so the client never gets a handler for
        // them.
        registrar.playToServer(TailAnchorPacket.TYPE, TailAnchorPacket.CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    TailAnchorPacket.apply(msg, player instanceof ServerPlayer sp ? sp : null);
                }));
    }

    /** Sends to every player tracking {@code entity}. */
    static void sendToTracking(Entity entity, CustomPacketPayload message) {
        // Players who do not track the entity get nothing, even if they are close to it.
        PacketDistributor.sendToPlayersTrackingEntity(entity, message);
    }

    static void sendToPlayer(ServerPlayer player, CustomPacketPayload message) {
        PacketDistributor.sendToPlayer(player, message);
    }

    static void sendToServer(CustomPacketPayload message) {
        PacketDistributor.sendToServer(message);
    }
}
