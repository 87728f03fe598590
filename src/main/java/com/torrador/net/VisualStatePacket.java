package com.torrador.net;

import java.util.UUID;

import net.minecraft.class_2540;

/**
 * Servidor -> clientes rastreando: estado visual (pitch, escala, flash, lerpTicks,
 * giro, alfa, elevacion, hilo) que la copia CLIENTE de la entidad aplica al
 * renderizar, y un skin opcional identificado por UUID.
 */
public record VisualStatePacket(int entityId, float pitch, float scale, float flash,
                                int lerpTicks, float spin, float alpha, float rise,
                                float thread, UUID skin) {

    public static void encode(VisualStatePacket msg, class_2540 buf) {
        buf.method_10804(msg.entityId);
        buf.writeFloat(msg.pitch);
        buf.writeFloat(msg.scale);
        buf.writeFloat(msg.flash);
        buf.method_10804(msg.lerpTicks);
        buf.writeFloat(msg.spin);
        buf.writeFloat(msg.alpha);
        buf.writeFloat(msg.rise);
        buf.writeFloat(msg.thread);
        // The flag lets a null skin travel. Decode reads the boolean first and reads the UUID only
        // when it is true.
        buf.writeBoolean(msg.skin != null);
        if (msg.skin != null) buf.method_10797(msg.skin);
    }

    public static VisualStatePacket decode(class_2540 buf) {
        // Arguments are evaluated left to right, so the reads follow encode's write order exactly.
        // Reordering the record components or the writes breaks the wire format.
        return new VisualStatePacket(
            buf.method_10816(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
            buf.method_10816(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
            buf.readFloat(), buf.readBoolean() ? buf.method_10790() : null);
    }
}
