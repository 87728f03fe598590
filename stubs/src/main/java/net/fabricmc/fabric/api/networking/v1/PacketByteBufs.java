// Stand-in for Fabric API: PacketByteBufs — new packet buffers over unpooled netty buffers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;

public final class PacketByteBufs {
    private PacketByteBufs() {}

    public static class_2540 create() {
        return new class_2540(Unpooled.buffer());
    }

    /** A new buffer with the readable bytes of the given one; the original's indices are left alone. */
    public static class_2540 copy(class_2540 buf) {
        return new class_2540(buf.standinBuf().copy());
    }
}
