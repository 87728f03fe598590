// Stand-in for Minecraft: the local player; mirrors its twin on the integrated server.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public final class_634 field_3944;
    private final class_1657 twin;

    public class_746(class_638 world, GameProfile profile, class_634 handler, class_1657 twin) {
        super(world, profile);
        this.field_3944 = handler;
        this.twin = twin;
    }

    /** Copies the server twin's position (called on join and every client tick). */
    public void standinSync() {
        method_5814(twin.method_23317(), twin.method_23318(), twin.method_23321());
    }

    /** The vehicle is the one the server twin rides (as the server would sync it). */
    @Override
    public class_1297 method_5854() {
        return twin.method_5854();
    }
}
