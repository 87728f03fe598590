// Stand-in for Minecraft: the client's play network handler (player list; commands go to the host's sink).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

public class class_634 {
    private final Map<UUID, class_640> players = new HashMap<>();
    /** Every command sent, without the slash, oldest first. */
    public final List<String> standinSentCommands = new ArrayList<>();
    /** Host hook: runs a sent command on the server as the player; may be null. */
    public Consumer<String> standinCommandSink;

    public void standinAddPlayer(GameProfile profile) {
        players.put(profile.getId(), new class_640(profile));
    }

    public class_640 method_2871(UUID id) {
        return players.get(id);
    }

    public void method_45730(String command) {
        standinSentCommands.add(command);
        if (standinCommandSink != null) standinCommandSink.accept(command);
    }
}
