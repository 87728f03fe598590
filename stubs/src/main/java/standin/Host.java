// Stand-in for Minecraft and Fabric Loader: the host — loads the mod, opens a single-player world, runs commands and `tick <n>`.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Boots the mod in one process: it builds the client, runs the main and then the client
 * entrypoints, and starts the integrated server. It adds a player with permission level 4 at 0.5,
 * 64, 0.5, firing the lifecycle events around that. run() treats a line as a tick count, stop, or
 * a command, trying client commands before server ones, and returns the lines printed since it
 * began. stop() saves each world and reopen() reads them back, reusing the same server and player
 * objects.
 */
public final class Host {
    public final class_310 client;
    public final class_1132 server;
    public final class_3218 world;
    public final class_3222 player;
    public final class_2170 commands;
    /** Every line the host printed: replies, errors and the world's effect log. */
    public final List<String> output = new ArrayList<>();
    private final Consumer<String> echo;

    private Host(Consumer<String> echo) {
        this.echo = echo;
        class_3218.standinEcho = this::print;
        client = class_310.standinCreate();
        entrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        entrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);

        server = new class_1132();
        world = server.method_30002();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        commands = new class_2170(class_2170.class_5364.field_25419);
        player = new class_3222(server, world, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        player.standinSetPermissionLevel(4);
        player.method_5814(0.5, 64, 0.5);
        world.method_8649(player);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        // -Dtorrador.remote=true joins as a client of a dedicated server instead of the integrated one.
        client.standinJoin(Boolean.getBoolean("torrador.remote") ? null : server, world, player);
        ServerPlayNetworking.standinConnect(player);
        client.method_1562().standinCommandSink = command -> runServer("/" + command);
        ClientCommandManager.standinRegister();
    }

    /** Loads the mod and opens the world; every output line also goes to {@code echo}. */
    public static Host boot(Consumer<String> echo) {
        return new Host(echo);
    }

    /** Runs one input line and returns the lines it printed. */
    public List<String> run(String line) {
        int from = output.size();
        line = line.trim();
        if (line.startsWith("tick")) {
            String[] parts = line.split("\\s+");
            tick(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
        } else if (line.equals("stop")) {
            stop();
        } else if (!line.isEmpty()) {
            String command = line.startsWith("/") ? line : "/" + line;
            // Client commands are tried first, as Fabric does.
            if (ClientCommandManager.standinHandles(command)) {
                try {
                    ClientCommandManager.standinExecute(command);
                } catch (CommandSyntaxException e) {
                    print("error " + e.getMessage());
                }
                client.standinTick();
            } else {
                runServer(command);
            }
        }
        return new ArrayList<>(output.subList(from, output.size()));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.standinTick();
            client.standinTick();
        }
    }

    public void stop() {
        ServerPlayNetworking.standinDisconnect(server);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        // The worlds are saved as the server shuts down.
        for (class_3218 w : server.method_3738()) w.method_17983().standinSave();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /** After stop(): the saved world opens again; its data is read back, every entity loads again, the player rejoins. */
    public void reopen() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        for (class_3218 w : server.method_3738()) {
            w.method_17983().standinReopen();
            for (class_1297 e : new ArrayList<>(w.standinEntities())) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, w);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        ServerPlayNetworking.standinConnect(player);
    }

    private void runServer(String command) {
        class_2168 source = class_2168.standinOf(player);
        commands.standinExecute(source, command);
    }

    private void print(String line) {
        output.add(line);
        if (echo != null) echo.accept(line);
    }

    private static <T> List<T> entrypoints(String kind, Class<T> type) {
        List<T> found = new ArrayList<>();
        try (Reader in = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
            JsonArray names = entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray();
            for (JsonElement name : names) {
                // Each entry must be a string naming a class with a no-argument constructor that
                // can be called here. Fabric Loader also accepts entries written as objects with
                // an adapter and a value; here getAsString throws on those, and the error is
                // wrapped in the IllegalStateException below.
                found.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the " + kind + " entrypoints", e);
        }
        return found;
    }

    public static void main(String[] args) throws Exception {
        Host host = boot(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("quit")) break;
            host.run(line);
        }
        host.stop();
    }
}
