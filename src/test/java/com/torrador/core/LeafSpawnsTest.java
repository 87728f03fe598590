/*
 * Boots one shared host, adds a leafSpawns section to its config file and reloads, then sets a
 * block at y 66, has the player break it, and counts the live Pokémon that result. Both chance and
 * logChance are 1.0, so every break that is allowed spawns, and each count is exact; cooldownTicks
 * 20 and maxNearby 3 are the limits under test. Because the host, its world and its config file
 * are shared, clearScene empties the world before each test, and a test that switches the section
 * off switches it back on.
 */
package com.torrador.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.TestGame;
import com.torrador.bridge.CobblemonBridge;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2680;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Leaves (and logs) a player breaks may sprout a wild Pokémon from the configured pool. */
class LeafSpawnsTest {
    static Host host;

    @BeforeAll
    static void boot() {
        // The single watch entry plays no part in the assertions; configure then adds the
        // leafSpawns section to the config file that boot wrote.
        host = TestGame.boot("{\"id\": \"watch\", \"species\": [\"arceus\"]}");
        configure(true);
    }

    /** The leafSpawns section on (or off): every leaf or log break rolls a spawn, 20 ticks apart at most. */
    static void configure(boolean enabled) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
            // Gson's add replaces any leafSpawns object already there. metapod has weight 0, so
            // pineco is the only leaf option that can be drawn, and its levelMin and levelMax of 4
            // fix the level asserted later; burmy is the whole logPool.
            root.add("leafSpawns", JsonParser.parseString("{\"enabled\": " + enabled + ", \"chance\": 1.0,"
                    + " \"cooldownTicks\": 20, \"maxNearby\": 3, \"logChance\": 1.0, \"logPool\": [{\"species\": \"burmy\"}],"
                    + " \"pool\": [{\"species\": \"metapod\", \"weight\": 0}, {\"species\": \"pineco\", \"levelMin\": 4, \"levelMax\": 4}]}"));
            Files.writeString(TestGame.configFile(), root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The edited file is applied through the reload command, as every config edit in these
        // tests is.
        host.run("/torrador reload");
    }

    @BeforeEach
    void clearScene() {
        // Clears Pokémon left by an earlier test, then the 20 ticks let a cooldown started by that
        // test's last break (20 ticks long) run out before this test breaks anything.
        pokemon().forEach(PokemonEntity::method_31472);
        host.tick(20);
    }

    static List<PokemonEntity> pokemon() {
        // Entities for which method_31481 is true are left out, so Pokémon that have just been
        // cleared stop counting at once.
        return host.world.standinEntities().stream().filter(e -> e instanceof PokemonEntity p && !p.method_31481())
                .map(e -> (PokemonEntity) e).toList();
    }

    static void breakBlock(class_2680 state, int x, int z) {
        class_2338 pos = new class_2338(x, 66, z);
        host.world.method_8501(pos, state);
        host.player.standinBreakBlock(pos);
        // One tick lets the break be handled before the caller counts Pokémon.
        host.tick(1);
    }

    @Test
    void brokenLeavesAndLogsSpawnFromTheirOwnPools() {
        breakBlock(class_2246.field_10503.method_9564(), 2, 2);
        assertEquals(1, pokemon().size());
        PokemonEntity sprout = pokemon().get(0);
        assertTrue(CobblemonBridge.speciesIds(sprout).contains("pineco"), "zero-weight options are never picked");
        assertEquals(4, sprout.getPokemon().getLevel());
        assertTrue(sprout.method_5752().contains(LeafSpawns.LEAF_BORN_TAG));
        // The sprout must appear close to the broken block, whose centre is (2.5, 66, 2.5) for x
        // 2, z 2.
        assertTrue(sprout.method_5649(2.5, 66, 2.5) < 4);

        // Waits out the 20-tick cooldown; without it the log break would fall inside the cooldown
        // and spawn nothing.
        host.tick(20);
        breakBlock(class_2246.field_10431.method_9564(), -2, 2);
        assertEquals(2, pokemon().size());
        assertTrue(CobblemonBridge.speciesIds(pokemon().get(1)).contains("burmy"));
    }

    @Test
    void aBreakWithinTheCooldownSpawnsNothing() {
        breakBlock(class_2246.field_10503.method_9564(), 2, -2);
        // One tick after the first break, so this break falls inside the 20-tick cooldown and only
        // one Pokémon results.
        breakBlock(class_2246.field_10503.method_9564(), 3, -2);
        assertEquals(1, pokemon().size());
        host.tick(20);
        breakBlock(class_2246.field_10503.method_9564(), 4, -2);
        assertEquals(2, pokemon().size());
    }

    @Test
    void nothingSpawnsFromPlacedLeavesWithEnoughPokemonNearbyOrWhenDisabled() {
        // The state property set to true gives, as the assertion message says, leaves placed by a
        // player, which never sprout.
        breakBlock(class_2246.field_10503.method_9564().method_11657(class_2397.field_11200, true), -2, -2);
        assertEquals(0, pokemon().size(), "player-placed leaves");

        // Three Pokémon 5.7 to 7.2 blocks from the break at (-2, -2) reach maxNearby 3, so the
        // count stays at 3.
        for (int i = 0; i < 3; i++) TestGame.spawn(host, "rattata level=5", -6 - i, -6);
        breakBlock(class_2246.field_10503.method_9564(), -2, -2);
        assertEquals(3, pokemon().size(), "maxNearby wild Pokémon around");
        pokemon().forEach(PokemonEntity::method_31472);

        configure(false);
        breakBlock(class_2246.field_10503.method_9564(), -2, -2);
        // The section is switched back on before asserting, so a failing assertion cannot leave it
        // off for the other tests.
        configure(true);
        assertEquals(0, pokemon().size(), "section disabled");
    }
}
