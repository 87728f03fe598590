package com.torrador.net;

import com.torrador.core.TailAnchorStore;

import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

/**
 * Cliente -> servidor: punto de ancla de la cola de una entidad, que el
 * servidor guarda junto con el tick de juego en que llego.
 */
public record TailAnchorPacket(int entityId, double x, double y, double z) {

    public static void encode(TailAnchorPacket msg, class_2540 buf) {
        buf.method_10804(msg.entityId);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
    }

    public static TailAnchorPacket decode(class_2540 buf) {
        return new TailAnchorPacket(buf.method_10816(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void apply(TailAnchorPacket msg, class_3222 sender) {
        // NaN or infinite coordinates are dropped before they can reach the store.
        if (!Double.isFinite(msg.x()) || !Double.isFinite(msg.y()) || !Double.isFinite(msg.z())) {
            return;
        }
        // With a sender, the id must name an entity in the sender's level. A null sender skips
        // this check.
        if (sender != null && sender.method_51469().method_8469(msg.entityId()) == null) {
            return;
        }
        // The stored tick is the sender level's game time. A null sender records 0.
        long gameTime = sender != null ? sender.method_51469().method_8510() : 0L;
        TailAnchorStore.update(msg.entityId(), new class_243(msg.x(), msg.y(), msg.z()), gameTime);
    }
}
