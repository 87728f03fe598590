// Stand-in for Minecraft: the client world; mirrors the host's server world (blocks, entities, time, log), own players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlike the game's client world, which keeps copies filled from network packets, this reads and
 * writes straight through to the server world, so changes show at once.
 */
public class class_638 extends class_1937 {
    private final class_3218 server;
    private final List<class_742> players = new ArrayList<>();

    public class_638(class_3218 server) {
        this.server = server;
    }

    public void standinAddPlayer(class_742 player) {
        players.add(player);
    }

    public Iterable<class_1297> method_18112() {
        return new ArrayList<>(server.standinEntities());
    }

    @Override
    public List<class_742> method_18456() {
        return players;
    }

    @Override
    protected Map<class_2338, class_2680> standinBlocks() {
        return server.standinBlocks();
    }

    @Override
    public List<class_1297> standinEntities() {
        return server.standinEntities();
    }

    @Override
    public void standinLog(String line) {
        server.standinLog(line);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return server.method_8321(pos);
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return server.method_8652(pos, state, flags);
    }

    @Override
    public long method_8510() {
        return server.method_8510();
    }

    @Override
    public long method_8532() {
        return server.method_8532();
    }

    @Override
    public boolean method_8419() {
        return server.method_8419();
    }

    @Override
    public boolean method_8546() {
        return server.method_8546();
    }

    @Override
    public class_5321<class_1937> method_27983() {
        return server.method_27983();
    }
}
