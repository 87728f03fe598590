/*
 * Boots two extinguish_fire entries, shellder gated and slowpoke with nearPlayerGate false, then
 * narrows globals.activationRange to 16. Each test places a Pokémon near a fire and runs the
 * world; a fire that is gone afterwards shows the instinct ran. The player's position is shared
 * across tests, so each test places the Pokémon relative to where it needs the player, or moves
 * the player first.
 */
package com.torrador.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.TestGame;

import java.nio.file.Files;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The near-player gate: a gated instinct starts only with a player within globals.activationRange. */
class NearPlayerGateTest {
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestGame.boot(
                "{\"id\": \"extinguish_fire\", \"species\": [\"shellder\"]}",
                "{\"id\": \"extinguish_fire\", \"species\": [\"slowpoke\"], \"params\": {\"nearPlayerGate\": false}}");
        // A narrower range than the template's 64, so a gate that ignores globals shows.
        JsonObject root = JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
        // This edits the file after boot, so the reload that follows is what applies it.
        root.getAsJsonObject("globals").addProperty("activationRange", 16);
        Files.writeString(TestGame.configFile(), root.toString());
        host.run("/torrador reload");
    }

    /** Spawns the species at x,z with a fire two blocks away and runs the world for a while. */
    static class_2338 fireBeside(String species, int x, int z) {
        // Adding 0.5 centres the Pokémon in its block; the fire is 2 blocks away along x at y 64.
        TestGame.spawn(host, species + " level=10", x + 0.5, z + 0.5);
        class_2338 fire = new class_2338(x + 2, 64, z);
        host.world.method_8501(fire, class_2246.field_10036.method_9564());
        // 60 ticks gives the instinct time to start and reach the fire.
        host.tick(60);
        return fire;
    }

    static boolean burning(class_2338 pos) {
        return host.world.method_8320(pos).method_27852(class_2246.field_10036);
    }

    @Test
    void gatedInstinctStartsOnlyWithPlayerInRange() {
        class_2338 fire = fireBeside("shellder", 30, 0);
        // The shellder stands at x 30.5, so it is about 30 blocks from the player and outside the
        // range of 16.
        assertTrue(burning(fire), "30 blocks from the player, outside activationRange 16");

        // Moving the player to x 24.5 puts it 6 blocks from the shellder, inside the range.
        host.player.method_5814(24.5, 64, 0.5);
        host.tick(60);
        assertFalse(burning(fire), "6 blocks from the player the instinct starts");
    }

    @Test
    void entryWithGateOffStartsFarFromPlayers() {
        // 300 blocks from any player, yet the fire goes out because the gate is off for this
        // entry.
        class_2338 fire = fireBeside("slowpoke", 0, 300);
        assertFalse(burning(fire));
    }

    @Test
    void startedInstinctRunsOnWhenThePlayerLeaves() {
        host.player.method_5814(-100.5, 64, 0.5);
        PokemonEntity shellder = TestGame.spawn(host, "shellder level=10", -95.5, 0.5);
        class_2338 fire = new class_2338(-85, 64, 0);
        host.world.method_8501(fire, class_2246.field_10036.method_9564());
        // The player at x -100.5 is 5 blocks from the shellder; the loop stops on the first tick
        // where method_6357 turns false (60 ticks at most), which the assertion reads as the
        // shellder setting off.
        for (int i = 0; i < 60 && shellder.method_5942().method_6357(); i++) host.tick(1);
        assertFalse(shellder.method_5942().method_6357(), "it set off toward the fire");

        // About 105 blocks away, far outside the range; the fire still goes out, so a started
        // instinct is not stopped by the gate.
        host.player.method_5814(-200.5, 64, 0.5);
        host.tick(200);
        assertFalse(burning(fire));
    }
}
