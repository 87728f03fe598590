// Stand-in for Minecraft: PlayerManager; the players are the ones present in the server's worlds.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public List<class_3222> method_14571() {
        List<class_3222> out = new ArrayList<>();
        // Players are gathered from the worlds on every call, while Minecraft's PlayerManager
        // keeps its own list.
        for (class_3218 world : server.method_3738()) out.addAll(world.method_18456());
        return out;
    }

    public class_3222 method_14602(UUID id) {
        for (class_3222 p : method_14571()) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }
}
