/*
 * Encodes packets into a Fabric buffer and decodes them back, checking what the wire keeps: equal
 * records, an optional skin UUID, and a cap on animation names.
 */
package com.torrador.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import org.junit.jupiter.api.Test;

/** Wire-format rules no host test reaches: a skin that travels, the 8-name cap. */
class PacketWireTest {

    @Test
    void visualStateRoundTripsWithAndWithoutSkin() {
        UUID skin = UUID.randomUUID();
        VisualStatePacket sent = new VisualStatePacket(7, 0.5f, 1.25f, 0.1f, 300, 2f, 0.75f, 0.2f, 1f, skin);
        class_2540 buf = PacketByteBufs.create();
        VisualStatePacket.encode(sent, buf);
        assertEquals(sent, VisualStatePacket.decode(buf));

        VisualStatePacket plain = new VisualStatePacket(8, 0f, 1f, 0f, 0, 0f, 1f, 0f, 0f, null);
        // The buffer is reused, because the first decode has already read everything the first
        // encode wrote.
        VisualStatePacket.encode(plain, buf);
        // A null skin comes back as null.
        assertNull(VisualStatePacket.decode(buf).skin());
    }

    @Test
    void playAnimationKeepsAtMostEightNames() {
        class_2540 buf = PacketByteBufs.create();
        List<String> names = List.of("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        // Ten names a to j are sent; only the first eight, a to h, come back.
        PlayAnimationPacket.encode(new PlayAnimationPacket(3, names), buf);
        PlayAnimationPacket got = PlayAnimationPacket.decode(buf);
        assertEquals(3, got.entityId());
        assertEquals(names.subList(0, 8), got.names());
    }
}
