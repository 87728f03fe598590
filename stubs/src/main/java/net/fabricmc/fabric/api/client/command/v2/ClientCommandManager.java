// Stand-in for Fabric API: ClientCommandManager — client commands, tried before the server's.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_7157;

public final class ClientCommandManager {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {};
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandManager() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Joining a world: a fresh dispatcher, filled by ClientCommandRegistrationCallback. */
    public static synchronized void standinRegister() {
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
    }

    /** The current dispatcher (null before standinRegister). */
    public static synchronized CommandDispatcher<FabricClientCommandSource> standinDispatcher() {
        return dispatcher;
    }

    /** Whether the line (a leading "/" is dropped) starts with a client command's name. */
    public static synchronized boolean standinHandles(String command) {
        if (dispatcher == null) return false;
        String line = command.startsWith("/") ? command.substring(1) : command;
        int space = line.indexOf(' ');
        return dispatcher.getRoot().getChild(space < 0 ? line : line.substring(0, space)) != null;
    }

    /** Runs a client command line; a syntax error is thrown with Brigadier's message. */
    public static int standinExecute(String command) throws CommandSyntaxException {
        CommandDispatcher<FabricClientCommandSource> current = standinDispatcher();
        if (current == null) throw new CommandSyntaxException("Unknown command");
        return current.execute(command.startsWith("/") ? command.substring(1) : command, SOURCE);
    }
}
