/*
 * Checks how behaviors.json is handled: first boot writes the bundled template and loads it, and
 * reload takes an edited file, warns about bad entries and refuses unreadable JSON. It also checks
 * that the toggle command rewrites the file. Each test writes the file through
 * TestGame.writeBehaviors or by hand, runs /torrador reload or toggle, and then reads the ids
 * attached to the one zubat spawned at boot. Order 1 makes the template test run before any other
 * test overwrites the file; under OrderAnnotation the tests without @Order run after it.
 */
package com.torrador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonParser;
import com.torrador.core.BehaviorTracker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Host;

/** behaviors.json: created from the template, reloaded, validated, toggled. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest {
    /**
     * A valid entry attaching flee_from_player to zubat, reused as the known-good entry alongside
     * bad ones.
     */
    static final String FLEE_ZUBAT = "{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}";
    static Host host;
    /**
     * The same zubat serves every test: reload re-attaches instincts to it, so it reflects
     * whichever config is live without being respawned.
     */
    static PokemonEntity zubat;

    @BeforeAll
    static void boot() {
        // No entries are passed, so this boot writes and loads the template itself.
        host = TestGame.boot();
        zubat = TestGame.spawn(host, "zubat level=5", 3, 3);
        host.tick(2);
    }

    static List<String> instincts() {
        return BehaviorTracker.idsFor(zubat);
    }

    @Test
    @Order(1)
    void modStartWritesTheTemplateAndLoadsIt() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/torrador/behaviors.template.json")) {
            // The file on disk must equal the bundled template resource exactly, compared as UTF-8
            // text.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Files.readString(TestGame.configFile()));
        }
        // All 113 template entries load without a problem, yet none attach, because each one
        // starts disabled.
        assertEquals(113, CIConfig.entries().size());
        assertTrue(CIConfig.problems().isEmpty(), CIConfig.problems().toString());
        // Every template entry starts disabled, so nothing is attached.
        assertTrue(instincts().isEmpty());
    }

    @Test
    void reloadAttachesAnAddedEntryAndReportsTheCount() {
        TestGame.writeBehaviors(FLEE_ZUBAT);
        List<String> out = host.run("/torrador reload");
        // The reply counts the one entry and the one zubat it re-attached to.
        assertTrue(out.contains("reply TorraDor reloaded: 1 entries, 1 Pokémon re-attached."), out.toString());
        assertEquals(List.of("flee_from_player"), instincts());
    }

    @Test
    void reloadListsBadEntriesAndLoadsTheRest() {
        // Five entries: one without an id, the number 7, an unknown id, an object where enabled
        // should be a boolean, and the valid flee entry; the first four warn and the last still
        // loads.
        TestGame.writeBehaviors("{\"species\": [\"zubat\"]}", "7", "{\"id\": \"no_such_instinct\", \"species\": [\"zubat\"]}",
                "{\"id\": \"flee_from_player\", \"species\": [\"zubat\"], \"enabled\": {}}", FLEE_ZUBAT);
        List<String> out = host.run("/torrador reload");
        String text = String.join("\n", out);
        assertTrue(text.contains("4 warnings"), text);
        // Warnings are indexed by array position, with the id in parentheses when one was read;
        // only the prefix is checked where the message text is left open.
        assertTrue(text.contains("  - behaviors[0]: "), text);
        assertTrue(text.contains("  - behaviors[1]: not an object, skipped"), text);
        assertTrue(text.contains("  - behaviors[2] (no_such_instinct): unknown instinct id"), text);
        assertTrue(text.contains("  - behaviors[3]: "), text);
        assertEquals(List.of("flee_from_player"), instincts());
    }

    @Test
    void reloadShowsAtMostEightProblemsButCountsAll() {
        String[] entries = new String[10];
        java.util.Arrays.fill(entries, "{\"id\": \"nope\", \"species\": [\"zubat\"]}");
        // Ten identical unknown-id entries: the count reports all ten while only eight are listed.
        TestGame.writeBehaviors(entries);
        List<String> out = host.run("/torrador reload");
        assertTrue(String.join("\n", out).contains("10 warnings"), out.toString());
        assertEquals(8, out.stream().filter(l -> l.contains("unknown instinct id")).count(), out.toString());
    }

    @Test
    void unreadableJsonIsRefusedAndTheLiveConfigKept() throws IOException {
        // A valid config is loaded first so that there is a live config to keep.
        TestGame.writeBehaviors(FLEE_ZUBAT);
        host.run("/torrador reload");
        // Truncated JSON that cannot parse.
        Files.writeString(TestGame.configFile(), "{\"behaviors\": [");
        List<String> out = host.run("/torrador reload");
        assertTrue(out.contains("error Could not read behaviors.json; the live config is kept (see the log)."), out.toString());
        // The live config still holds the one earlier entry, and the zubat keeps its instinct.
        assertEquals(1, CIConfig.entries().size());
        assertEquals(List.of("flee_from_player"), instincts());
    }

    @Test
    void toggleRewritesTheFileAndReattaches() throws IOException {
        // A disabled entry loads but attaches nothing.
        TestGame.writeBehaviors("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"], \"enabled\": false}");
        host.run("/torrador reload");
        assertTrue(instincts().isEmpty());

        List<String> out = host.run("/torrador toggle flee_from_player on");
        // The reply counts how many entries with that id were switched.
        assertTrue(out.contains("reply flee_from_player enabled (1 entries)."), out.toString());
        assertTrue(enabledInFile());
        assertEquals(List.of("flee_from_player"), instincts());

        host.run("/torrador toggle flee_from_player off");
        assertFalse(enabledInFile());
        assertTrue(instincts().isEmpty());
    }

    @Test
    void toggleRefusesUnknownIdsAbsentEntriesAndAnUnsavableFile() throws IOException {
        TestGame.writeBehaviors(FLEE_ZUBAT);
        host.run("/torrador reload");
        assertTrue(host.run("/torrador toggle no_such_instinct off").get(0).startsWith("error Unknown instinct"));
        // An unknown id and a known id without any entry get different errors.
        assertTrue(host.run("/torrador toggle graze off").get(0).startsWith("error graze has no entries"));
        // A section of the wrong shape makes the save refuse: file and live config stay.
        String bad = "{\"globals\": 5, \"behaviors\": [" + FLEE_ZUBAT + "]}";
        Files.writeString(TestGame.configFile(), bad);
        // With globals a number instead of an object, the toggle refuses before writing: the file
        // text stays byte for byte and the instinct stays attached.
        assertTrue(host.run("/torrador toggle flee_from_player off").get(0).startsWith("error Could not read"));
        assertEquals(bad, Files.readString(TestGame.configFile()));
        assertEquals(List.of("flee_from_player"), instincts());
    }

    /**
     * Reads behaviors[0].enabled straight from disk; it needs the first entry to carry an enabled
     * field, as the file written in the toggle test does.
     */
    static boolean enabledInFile() throws IOException {
        return JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject()
                .getAsJsonArray("behaviors").get(0).getAsJsonObject().get("enabled").getAsBoolean();
    }
}
