// Stand-in for Minecraft: ServerCommandSource — who runs a command, where, with which permission level.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 pos;
    private final class_1297 entity;
    private final int level;
    /** Every reply and error sent to this source, as "reply <text>" / "error <text>". */
    public final List<String> standinReplies = new ArrayList<>();

    public class_2168(MinecraftServer server, class_3218 world, class_243 pos, class_1297 entity, int level) {
        this.server = server;
        this.world = world;
        this.pos = pos;
        this.entity = entity;
        this.level = level;
    }

    /** The source an entity runs commands as: its world and position now; a player's op level, else 0. */
    public static class_2168 standinOf(class_1297 entity) {
        class_3218 world = (class_3218) entity.method_37908();
        int level = entity instanceof class_3222 player ? player.standinPermissionLevel() : 0;
        return new class_2168(world.method_8503(), world, entity.method_19538(), entity, level);
    }

    /** The server console: the overworld's origin, level 4, no entity. */
    public static class_2168 standinConsole(MinecraftServer server) {
        return new class_2168(server, server.method_30002(), new class_243(0, 64, 0), null, 4);
    }

    public MinecraftServer method_9211() { return server; }
    public class_3218 method_9225() { return world; }
    public class_243 method_9222() { return pos; }
    public class_1297 method_9228() { return entity; }

    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    public boolean method_9259(int required) {
        return level >= required;
    }

    /** Feedback; "broadcast to other operators" has nobody else to reach in single player. */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        reply("reply " + message.get().getString());
    }

    public void method_9213(class_2561 message) {
        reply("error " + message.getString());
    }

    private void reply(String line) {
        standinReplies.add(line);
        world.standinLog(line);
    }
}
