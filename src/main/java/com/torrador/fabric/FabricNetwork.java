/*
 * Defines the four channel identifiers shared with the client and moves packets over them on the
 * server side. Incoming TAIL_ANCHOR and CONFIG payloads are decoded inside the receiver, and the
 * result is then applied on the server thread through server.execute. Outgoing sends pick a
 * channel by packet type, encode into a new buffer, and skip any player whose client has not
 * registered that channel.
 */
package com.torrador.fabric;

import com.torrador.core.ServerConfigService;
import com.torrador.net.ConfigPacket;
import com.torrador.net.PlayAnimationPacket;
import com.torrador.net.TailAnchorPacket;
import com.torrador.net.VisualStatePacket;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Fabric custom-payload networking. Channel identifier for the S2C packets must match exactly. */
public final class FabricNetwork {

    /**
     * ClientNetworking registers its receivers under these same identifiers, so renaming one on a
     * single side breaks that channel.
     */
    public static final class_2960 VISUAL_STATE = new class_2960("torrador", "visual_state");
    public static final class_2960 PLAY_ANIMATION = new class_2960("torrador", "play_animation");
    public static final class_2960 TAIL_ANCHOR = new class_2960("torrador", "tail_anchor");
    public static final class_2960 CONFIG = new class_2960("torrador", "config");

    private FabricNetwork() {}

    static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(TAIL_ANCHOR, (server, player, handler, buf, responseSender) -> {
            TailAnchorPacket msg = TailAnchorPacket.decode(buf);
            // Decoding stays outside execute, so only the already-read message, not the buffer, is
            // handed to the server thread.
            server.execute(() -> TailAnchorPacket.apply(msg, player));
        });
        ServerPlayNetworking.registerGlobalReceiver(CONFIG, (server, player, handler, buf, responseSender) -> {
            ConfigPacket msg = ConfigPacket.decode(buf);
            server.execute(() -> ServerConfigService.handle(player, msg));
        });
    }

    /**
     * Only ConfigPacket is sent this way; any other message type is dropped without error.
     */
    static void sendToPlayer(class_3222 player, Object message) {
        if (message instanceof ConfigPacket config && ServerPlayNetworking.canSend(player, CONFIG)) {
            class_2540 buf = PacketByteBufs.create();
            ConfigPacket.encode(config, buf);
            ServerPlayNetworking.send(player, CONFIG, buf);
        }
    }

    static void sendToTracking(class_1297 entity, Object message) {
        class_2540 buf = PacketByteBufs.create();
        class_2960 id;
        if (message instanceof VisualStatePacket vs) {
            id = VISUAL_STATE;
            VisualStatePacket.encode(vs, buf);
        } else if (message instanceof PlayAnimationPacket pa) {
            id = PLAY_ANIMATION;
            PlayAnimationPacket.encode(pa, buf);
        } else {
            // An unsupported type releases the unused buffer and sends nothing.
            buf.release();
            return;
        }
        // PacketByteBuf is read-index stateful; a fresh copy per recipient keeps each send intact.
        try {
            for (class_3222 p : PlayerLookup.tracking(entity)) {
                if (!ServerPlayNetworking.canSend(p, id)) continue;
                // The original buffer is never sent itself, and the finally block releases it even
                // if a send throws.
                ServerPlayNetworking.send(p, id, PacketByteBufs.copy(buf));
            }
        } finally {
            buf.release();
        }
    }
}
