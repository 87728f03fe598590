// Stand-in for Fabric API: ServerPlayNetworking — server-side channels; single player, so one client connection.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new LinkedHashMap<>();
    private static class_3244 connection;

    private ServerPlayNetworking() {}

    /** False when the channel already has a receiver (the old one stays). */
    public static synchronized boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** Whether this player's client listens on the channel. */
    public static synchronized boolean canSend(class_3222 player, class_2960 channel) {
        return connection != null && connection.method_32311() == player && ClientPlayNetworking.standinListens(channel);
    }

    /** Hands a copy to the client's receiver (if the player is the connected one); the buffer is consumed. */
    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        class_2540 copy = PacketByteBufs.copy(buf);
        buf.release();
        if (connection == null || connection.method_32311() != player) {
            copy.release();
            return;
        }
        ClientPlayNetworking.standinReceive(channel, copy);
    }

    // ---- the one client connection ----

    /** The host's player joins: from now on packets flow between it and the client. */
    public static synchronized class_3244 standinConnect(class_3222 player) {
        connection = new class_3244(player);
        return connection;
    }

    /** The connection closes: fires DISCONNECT, then no packets flow. */
    public static void standinDisconnect(MinecraftServer server) {
        class_3244 closing;
        synchronized (ServerPlayNetworking.class) {
            closing = connection;
            connection = null;
        }
        if (closing != null) ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(closing, server);
    }

    public static synchronized class_3244 standinConnection() {
        return connection;
    }

    public static synchronized boolean standinListens(class_2960 channel) {
        return RECEIVERS.containsKey(channel);
    }

    /** A packet from the client: its receiver runs with the connected player; the buffer is released after. */
    public static void standinReceive(class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler;
        class_3244 from;
        synchronized (ServerPlayNetworking.class) {
            handler = RECEIVERS.get(channel);
            from = connection;
        }
        try {
            if (handler == null || from == null) return;
            class_3222 player = from.method_32311();
            handler.receive(player.method_5682(), player, from, buf, (c, b) -> send(player, c, b));
        } finally {
            buf.release();
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
