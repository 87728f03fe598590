/*
 * Checks the /torrador commands by running them through one shared Host as the op player and
 * comparing the returned reply and error lines with exact text, or with a substring where timings
 * vary. The boot attaches flee_from_player and weather_speed to zubat, so spawned zubats carry two
 * instincts and other species carry none. Tests that spawn Pokémon first move the player to their
 * own x (1000, 2000, 3000, 4000, 5000), so commands that look for a nearby Pokémon find only that
 * test's spawns. The permission test lowers the player's level and restores 4 in a finally block,
 * so the later tests still run as op.
 */
package com.torrador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.core.DebugOverlay;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The /torrador diagnostics and tools, run as the op player; each test works at its own spot. */
class CommandsTest {
    /**
     * Booted once for the whole class, so spawned entities, the loaded config and toggles such as
     * the overlay carry over from one test to the next.
     */
    static Host host;

    @BeforeAll
    static void boot() {
        // These two entries give zubat exactly the ids the info and trigger assertions list;
        // rattata matches no entry, which produces "no instincts attached".
        host = TestGame.boot("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}",
                "{\"id\": \"weather_speed\", \"species\": [\"zubat\"]}");
    }

    /** Puts the player at (x, 64, 0.5), looking along +z, away from the other tests' Pokémon. */
    static void at(double x) {
        host.player.method_5814(x, 64, 0.5);
        host.player.method_36456(0);
    }

    /**
     * Substring match over all lines, so a test can check one part of a multi-line or variable
     * reply without matching the whole line.
     */
    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void infoNamesSpeciesTypesAndInstincts() {
        at(1000);
        // Nothing has been spawned near x 1000 yet, so info has no target and answers with a
        // single error line.
        assertEquals(List.of("error No Pokémon near you."), host.run("/torrador info"));

        TestGame.spawn(host, "rattata level=5", 1000.5, 6);
        // A few ticks pass after each spawn before the command reads the entity's state.
        host.tick(5);
        assertEquals(List.of("reply rattata, cobblemon:rattata (normal):", "reply   no instincts attached"),
                host.run("/torrador info"));

        // The assertion expects the zubat's lines here, even though the rattata at z 6 stands
        // nearer the player at z 0.5 than the zubat at z 10.
        TestGame.spawn(host, "zubat level=5", 1000.5, 10);
        host.tick(5);
        assertEquals(List.of("reply zubat, cobblemon:zubat (poison, flying):", "reply   - flee_from_player",
                "reply   - weather_speed"), host.run("/torrador info"));
    }

    @Test
    void triggerArmsOnlyAnOwnGoalInstinctAndReportsTheOutcome() {
        at(2000);
        TestGame.spawn(host, "zubat level=5", 2000.5, 10);
        host.tick(5);
        // Asking for an id the zubat lacks names every id it does have; weather_speed is attached
        // but refused because it cannot be forced.
        assertEquals(List.of("error This Pokemon does not have roost (it has: flee_from_player, weather_speed)."),
                host.run("/torrador trigger roost"));
        assertEquals(List.of("error weather_speed is a passive or reactive instinct: it cannot be forced, it reacts on its own."),
                host.run("/torrador trigger weather_speed"));

        assertEquals(List.of("reply Trying flee_from_player on Zubat for 10 s..."), host.run("/torrador trigger flee_from_player"));
        // The window is 10 s, which is 200 ticks at 20 ticks per second, so 201 ticks passes the
        // deadline; the timeout report arrives later in host.output, not in the lines run
        // returned.
        host.tick(201);
        assertTrue(has(host.output, "flee_from_player did not start on Zubat in 10 s"));

        host.run("/torrador trigger flee_from_player");
        // Standing at z 9, one block from the zubat at z 10, gives it cause to flee within the 40
        // ticks that follow.
        host.player.method_5814(2000.5, 64, 9); // right next to it: it flees
        host.tick(40);
        assertTrue(has(host.output, "reply flee_from_player started on Zubat."));
    }

    @Test
    void perfReportsAndSimulateOverridesUntilOff() {
        host.tick(20);
        List<String> perf = host.run("/torrador perf");
        // The report is four lines; only the first, the governor summary, is checked, and 20 ticks
        // beforehand give it a TPS reading.
        assertEquals(4, perf.size());
        assertTrue(perf.get(0).startsWith("reply [TorraDor] governor on | load NORMAL | TPS 20.0"));

        // simulate takes a headroom and a player count; the ambient scale then follows the forced
        // headroom, 0.50, and the source is marked SIMULATED.
        List<String> simulated = host.run("/torrador perf simulate 0.5 3");
        assertTrue(has(simulated, "headroom 0.50 ("), simulated.toString());
        assertTrue(has(simulated, "3 players, SIMULATED) -> ambient scale 0.50"), simulated.toString());
        // The override stays in force across plain perf calls until it is switched off.
        assertTrue(has(host.run("/torrador perf"), "SIMULATED"));

        List<String> off = host.run("/torrador perf simulate off");
        // With the override off, the real state returns: the single player and a scale of 1.00.
        assertTrue(has(off, "1 players) -> ambient scale 1.00"), off.toString());
    }

    @Test
    void debugShowsLabelsOverTrackedPokemonUntilToggledOff() {
        at(3000);
        TestGame.spawn(host, "zubat level=5", 3000.5, 5);
        host.tick(5);
        assertEquals(List.of("reply Instinct overlay on (green = running)."), host.run("/torrador debug"));
        host.tick(10);
        // Labels are found as world entities tagged DebugOverlay.TAG, and each label's text is
        // read from its "text" entry.
        List<String> labels = host.world.standinEntities().stream()
                .filter(e -> e.method_5752().contains(DebugOverlay.TAG))
                .map(e -> e.method_5647(new net.minecraft.class_2487()).method_10558("text")).toList();
        // One label is expected, for the one zubat spawned at this spot.
        assertEquals(1, labels.size(), labels.toString());
        assertTrue(labels.get(0).contains("flee_from_player"), labels.get(0));

        assertEquals(List.of("reply Instinct overlay off."), host.run("/torrador debug"));
        // Toggling off removes every tagged label from the world, not only their text.
        assertFalse(host.world.standinEntities().stream().anyMatch(e -> e.method_5752().contains(DebugOverlay.TAG)));
    }

    @Test
    void animationsListsWhatEachInstinctAsksFor() {
        assertEquals(List.of("reply Animations each instinct asks the poser for (first one found plays):",
                "reply flee_from_player: ci_flee_from_player"), host.run("/torrador animations flee_from_player"));
        assertEquals(List.of("error Unknown instinct: nope"), host.run("/torrador animations nope"));
        // With no argument every instinct is listed, including roost, which no loaded entry
        // attaches.
        assertTrue(host.run("/torrador animations").contains("reply roost: ci_roost"));
    }

    @Test
    void marksAddAndRemoveOnTheNearestPokemon() {
        at(4000);
        // marks searches a 16-block radius, and nothing is spawned near x 4000 yet.
        assertEquals(List.of("error No Pokemon within 16 blocks."), host.run("/torrador marks add sleepy"));
        TestGame.spawn(host, "zubat level=5", 4000.5, 5);
        // Adding a mark writes ci_sleepy both as a marker and as a Pokémon aspect; removing it
        // clears both lists.
        assertTrue(has(host.run("/torrador marks add sleepy"), "reply [TorraDor] Zubat | form Normal | markers [ci_sleepy] | pokemon aspects [ci_sleepy]"));
        assertTrue(has(host.run("/torrador marks remove sleepy"), "markers [] | pokemon aspects []"));
    }

    @Test
    void profileMeasuresInstinctsBetweenStartAndStop() {
        at(5000);
        assertEquals(List.of("error No data: start it with /torrador profile start."), host.run("/torrador profile show"));
        TestGame.spawn(host, "zubat level=5", 5000.5, 10);
        host.run("/torrador profile start");
        host.tick(40);
        assertEquals(List.of("reply Profiling stopped (results kept for show)."), host.run("/torrador profile stop"));
        List<String> show = host.run("/torrador profile show");
        // The header's 40 ticks match the 40 ticks run between start and stop.
        assertEquals("reply CPU per instinct over 40 ticks (avg microseconds per server tick):", show.get(0));
        // The pattern accepts any decimal timing and call count, since CPU times differ from run
        // to run.
        assertTrue(show.get(1).matches("reply flee_from_player: [0-9.]+ us/tick \\([0-9.]+ ms total, \\d+ calls\\)"), show.get(1));
        host.tick(20);
        // Ticks after stop leave the stored reading unchanged.
        assertEquals(show, host.run("/torrador profile show"), "the stopped reading stays");
    }

    @Test
    void permissionLevelsGateTheNamespaceAndTheConfiguredSubcommands() throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
        // Raising configOpLevel to 3 and reloading makes the configured subcommands, simulate and
        // stress, need level 3.
        root.getAsJsonObject("globals").addProperty("configOpLevel", 3);
        Files.writeString(TestGame.configFile(), root.toString());
        assertTrue(has(host.run("/torrador reload"), "reply TorraDor reloaded"));
        try {
            host.player.standinSetPermissionLevel(2);
            assertTrue(has(host.run("/torrador perf"), "reply [TorraDor] governor"));
            // At level 2 perf still reports, but simulate does not exist for this source, so
            // parsing fails one character past "perf ".
            assertEquals(List.of("error Incorrect argument for command at position 14: ...ador perf <--[HERE]"),
                    host.run("/torrador perf simulate 0.5"));
            assertTrue(host.run("/torrador stress stop").get(0).startsWith("error Incorrect argument"));

            host.player.standinSetPermissionLevel(0);
            // At level 0 the whole torrador namespace is missing, while /dittoform still runs and
            // answers.
            assertEquals(List.of("error Unknown command at position 0: <--[HERE]"), host.run("/torrador info"));
            assertTrue(has(host.run("/dittoform"), "You need a Ditto of yours"));
        } finally {
            // Restores op level even when an assertion fails, since the host is shared with the
            // other tests.
            host.player.standinSetPermissionLevel(4);
        }
    }
}
