/*
 * Counts, for each online player, the consecutive server ticks spent in one chunk. tick creates a
 * State the first time it sees a player and resets the count to 0 on that first sighting or
 * whenever the chunk changes. idleTicks reads the count, and onLogout removes the entry and also
 * clears the per-player data held by TheftBudget, PlayerDream and DreamEaterGoal.
 */
package com.torrador.core;

import com.torrador.behavior.DreamEaterGoal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks how long each player has stayed in the same chunk.
 */
public final class PlayerIdleTracker {
    private static final class State {
        int chunkX;
        int chunkZ;
        int idleTicks;
        /**
         * false on a new State makes its first tick store the chunk rather than compare it with
         * the default 0, 0.
         */
        boolean initialised;
    }

    private static final Map<UUID, State> STATE = new HashMap<>();

    private PlayerIdleTracker() {}

    /** Advances every online player's state by one server tick. */
    public static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            State state = STATE.computeIfAbsent(player.method_5667(), id -> new State());
            int chunkX = player.method_31476().field_9181;
            int chunkZ = player.method_31476().field_9180;
            if (state.initialised && chunkX == state.chunkX && chunkZ == state.chunkZ) {
                // The cap stops the count from overflowing for a player who stays in one chunk
                // indefinitely.
                if (state.idleTicks < Integer.MAX_VALUE - 1) state.idleTicks++;
            } else {
                state.initialised = true;
                state.chunkX = chunkX;
                state.chunkZ = chunkZ;
                state.idleTicks = 0;
            }
        }
    }

    public static void onLogout(UUID player) {
        STATE.remove(player);
        // Also clears the other per-player caches on disconnect.
        TheftBudget.onLogout(player);
        PlayerDream.onLogout(player);
        DreamEaterGoal.onLogout(player);
    }

    public static int idleTicks(class_3222 player) {
        State state = STATE.get(player.method_5667());
        // Players not yet seen by tick, or already logged out, read as 0.
        return state == null ? 0 : state.idleTicks;
    }
}
