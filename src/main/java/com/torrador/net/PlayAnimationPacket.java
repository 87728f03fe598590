package com.torrador.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

/**
 * Servidor -> clientes rastreando: ordena a la copia CLIENTE de la entidad
 * reproducir una o mas animaciones de su modelo. Al decodificar se leen como
 * mucho 8 nombres.
 */
public record PlayAnimationPacket(int entityId, List<String> names) {

    public static void encode(PlayAnimationPacket msg, class_2540 buf) {
        buf.method_10804(msg.entityId);
        // The count goes before the names because decode needs it to know how many strings follow.
        buf.method_10804(msg.names.size());
        for (String name : msg.names) buf.method_10788(name, 64);
    }

    public static PlayAnimationPacket decode(class_2540 buf) {
        int entityId = buf.method_10816();
        // A count above 8 yields only the first 8 names. 64 is the per-name length limit on both
        // sides.
        int count = Math.min(buf.method_10816(), 8);
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) names.add(buf.method_10800(64));
        return new PlayAnimationPacket(entityId, names);
    }
}
