// Stand-in for Fabric API: ClientPlayNetworking — client-side channels talking to the in-JVM server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new LinkedHashMap<>();

    private ClientPlayNetworking() {}

    /** False when the channel already has a receiver (the old one stays). */
    public static synchronized boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** Connected, and the server listens on the channel. */
    public static boolean canSend(class_2960 channel) {
        return ServerPlayNetworking.standinConnection() != null && ServerPlayNetworking.standinListens(channel);
    }

    /** Hands a copy to the server's receiver with the connected player; the buffer is consumed. */
    public static void send(class_2960 channel, class_2540 buf) {
        if (ServerPlayNetworking.standinConnection() == null) {
            buf.release();
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        class_2540 copy = PacketByteBufs.copy(buf);
        buf.release();
        ServerPlayNetworking.standinReceive(channel, copy);
    }

    public static synchronized boolean standinListens(class_2960 channel) {
        return RECEIVERS.containsKey(channel);
    }

    /** A packet from the server: the receiver runs with the client and its network handler; the buffer is released after. */
    public static void standinReceive(class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler;
        synchronized (ClientPlayNetworking.class) {
            handler = RECEIVERS.get(channel);
        }
        try {
            if (handler == null) return;
            class_310 client = class_310.method_1551();
            handler.receive(client, client.method_1562(), buf, ClientPlayNetworking::send);
        } finally {
            buf.release();
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
