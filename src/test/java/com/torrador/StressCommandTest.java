/*
 * Checks /torrador stress, which spawns Pokémon tagged with StressTest.TAG, measures a baseline
 * and then the chosen scenario, reports, and removes what it created. spawned finds those Pokémon
 * by the tag, so other entities in the world do not count. Only one run may be active at a time: a
 * second start is refused until the report or a stop ends the current one, and stop also turns off
 * the profiler the run enabled.
 */
package com.torrador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.core.InstinctProfiler;
import com.torrador.core.StressTest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** /torrador stress: spawns tagged Pokémon through Cobblemon, measures, reports and removes them. */
class StressCommandTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
    }

    static List<PokemonEntity> spawned() {
        return host.world.standinEntities().stream()
                .filter(e -> e instanceof PokemonEntity && e.method_5752().contains(StressTest.TAG))
                .map(e -> (PokemonEntity) e).toList();
    }

    @Test
    void startSpawnsThenReportsAndRemovesAndRefusesASecondStart() {
        // The arguments are the scenario, the count and the seconds of measurement; the 5 s
        // baseline is added in front.
        assertEquals(List.of("reply Stress test started: all, up to 20 Pokemon around you, 5 s of measurement after 5 s"
                + " of baseline. It removes everything it creates. Stay near the spot (loaded chunks)."),
                host.run("/torrador stress start all 20 5"));
        // A second start is refused whatever scenario it names.
        assertEquals(List.of("error A stress test is already running (/torrador stress stop to end it)."),
                host.run("/torrador stress start cocoons"));

        // Run as a command, "tick" returns the chat lines sent meanwhile; 110 ticks cover the
        // 100-tick baseline plus time to spawn.
        List<String> out = host.run("tick 110");
        assertTrue(out.contains("chat Player: Stress test: 20 spawned (0 failed). Measuring 5 s..."), out.toString());
        assertEquals(20, spawned().size());
        // The all scenario includes cocoon species, Metapod or Kakuna.
        assertTrue(spawned().stream().anyMatch(p -> p.getPokemon().getSpecies().getName().equals("Metapod")
                || p.getPokemon().getSpecies().getName().equals("Kakuna")));

        // 100 more ticks finish the 5 s measurement, then the report prints and all 20 are
        // removed.
        out = host.run("tick 100");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("chat Player: === Stress test all x20 (5 s) === Pokemon alive: 20")),
                out.toString());
        assertTrue(out.contains("chat Player: Removed 20 Pokemon created by the test."), out.toString());
        assertEquals(0, spawned().size());
    }

    @Test
    void stopRemovesTheSpawnedPokemonAndFreesTheNextStart() {
        // An unknown scenario lists the five that exist.
        assertEquals(List.of("error Unknown scenario (cocoons, leafborn, others, all, grove)."),
                host.run("/torrador stress start trees"));
        host.run("/torrador stress start leafborn 12 5");
        host.tick(110);
        assertEquals(12, spawned().size());
        // Each leafborn spawn also carries the torrador_leafborn tag.
        assertTrue(spawned().stream().allMatch(p -> p.method_5752().contains("torrador_leafborn")));

        host.run("/torrador stress stop");
        assertEquals(0, spawned().size());
        // Stopping before the report also turns off the profiler the run enabled.
        assertFalse(InstinctProfiler.enabled(), "a stop before the report leaves the test's profiler running");
        // A second stop finds nothing to remove and reports zero.
        assertEquals(List.of("reply Removed 0 Pokemon created by the test."), host.run("/torrador stress stop"));
        assertTrue(host.run("/torrador stress start others 5 5").get(0).startsWith("reply Stress test started"));
        host.run("/torrador stress stop");
    }
}
