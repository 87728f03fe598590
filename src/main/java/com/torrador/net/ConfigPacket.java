/*
 * Carries a config message as a VarInt kind followed by a JSON string; encode and decode must keep
 * this field order.
 */
package com.torrador.net;

import net.minecraft.class_2540;

/** Paquete de configuracion: peticion, sincronizacion, guardado o resultado, segun {@code kind}. */
public record ConfigPacket(int kind, String json) {
    public static final int REQUEST = 0;
    public static final int SYNC = 1;
    public static final int SAVE = 2;
    public static final int RESULT = 3;

    /**
     * Both the write and the read are given this limit, so each side enforces the same longest
     * JSON.
     */
    public static final int MAX_JSON = 1_048_576;

    public static void encode(ConfigPacket msg, class_2540 buf) {
        buf.method_10804(msg.kind);
        buf.method_10788(msg.json, MAX_JSON);
    }

    public static ConfigPacket decode(class_2540 buf) {
        int kind = buf.method_10816();
        return new ConfigPacket(kind, buf.method_10800(MAX_JSON));
    }
}
