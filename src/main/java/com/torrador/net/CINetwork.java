package com.torrador.net;

import com.torrador.platform.Platform;

import net.minecraft.class_1297;

/**
 * Red de TorraDor: los mensajes se despachan a traves del {@link Platform},
 * que abstrae Forge/Fabric.
 */
public final class CINetwork {
    private CINetwork() {}

    //ENVIA A LOS JUGADORES QUE SIGUEN A LA ENTIDAD
    public static void sendToTracking(class_1297 entity, Object message) {
        Platform.sendToTracking(entity, message);
    }

    //ENVIA AL SERVIDOR
    public static void sendToServer(Object message) {
        Platform.sendToServer(message);
    }
}
