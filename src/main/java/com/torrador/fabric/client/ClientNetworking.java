/*
 * Client half of the packet channels. registerReceivers listens on the VISUAL_STATE,
 * PLAY_ANIMATION and CONFIG identifiers from FabricNetwork, decoding each payload in the receiver
 * and passing the message to its client handler on the client thread via client.execute.
 * sendToServer encodes outgoing ConfigPacket and TailAnchorPacket messages onto the CONFIG and
 * TAIL_ANCHOR channels that FabricNetwork receives on the server.
 */
package com.torrador.fabric.client;

import com.torrador.client.InstinctAnimationClient;
import com.torrador.client.RemoteConfig;
import com.torrador.client.VisualStateRenderer;
import com.torrador.fabric.FabricNetwork;
import com.torrador.net.ConfigPacket;
import com.torrador.net.PlayAnimationPacket;
import com.torrador.net.TailAnchorPacket;
import com.torrador.net.VisualStatePacket;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

/** Fabric client payload receivers + outbound sends. */
public final class ClientNetworking {

    private ClientNetworking() {}

    /**
     * Called once from TorraDorFabricClient.onInitializeClient; FabricNetwork sends nothing on
     * TAIL_ANCHOR, so there is no receiver for it here.
     */
    static void registerReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(FabricNetwork.VISUAL_STATE, (client, handler, buf, sender) -> {
            VisualStatePacket msg = VisualStatePacket.decode(buf);
            client.execute(() -> VisualStateRenderer.accept(msg));
        });
        ClientPlayNetworking.registerGlobalReceiver(FabricNetwork.PLAY_ANIMATION, (client, handler, buf, sender) -> {
            PlayAnimationPacket msg = PlayAnimationPacket.decode(buf);
            client.execute(() -> InstinctAnimationClient.accept(msg));
        });
        ClientPlayNetworking.registerGlobalReceiver(FabricNetwork.CONFIG, (client, handler, buf, sender) -> {
            ConfigPacket msg = ConfigPacket.decode(buf);
            client.execute(() -> RemoteConfig.accept(msg));
        });
    }

    /** Platform.Services.sendToServer hook. */
    public static void sendToServer(Object message) {
        // Each branch returns without sending when the server has not registered that channel; any
        // other message type is ignored.
        if (message instanceof ConfigPacket config) {
            if (!ClientPlayNetworking.canSend(FabricNetwork.CONFIG)) return;
            class_2540 configBuf = PacketByteBufs.create();
            ConfigPacket.encode(config, configBuf);
            ClientPlayNetworking.send(FabricNetwork.CONFIG, configBuf);
        } else if (message instanceof TailAnchorPacket packet) {
            if (!ClientPlayNetworking.canSend(FabricNetwork.TAIL_ANCHOR)) return;
            class_2540 buf = PacketByteBufs.create();
            TailAnchorPacket.encode(packet, buf);
            ClientPlayNetworking.send(FabricNetwork.TAIL_ANCHOR, buf);
        }
    }
}
