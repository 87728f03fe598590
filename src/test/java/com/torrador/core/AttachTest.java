package com.torrador.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.TestGame;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Mod start, then a Pokémon joining the world gets its instincts and loses them on removal. */
class AttachTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}");
    }

    @Test
    void modStartRegistersInstinctsAndLoadsConfig() {
        assertEquals(113, Behaviors.ids().size());
        assertTrue(Files.exists(TestGame.configFile()));
        assertEquals(1, com.torrador.CIConfig.entries().size());
    }

    @Test
    void matchingPokemonGetsInstinctAndLosesItOnRemoval() {
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=5", 3, 3);
        PokemonEntity pidgey = TestGame.spawn(host, "rattata level=5", -3, 3);
        host.tick(5);
        assertEquals(List.of("flee_from_player"), BehaviorTracker.idsFor(zubat));
        assertTrue(BehaviorTracker.idsFor(pidgey).isEmpty());

        zubat.method_31472();
        assertFalse(BehaviorTracker.isTracked(zubat));
    }
}
