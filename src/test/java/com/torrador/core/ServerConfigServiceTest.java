/*
 * Drives the config service through RemoteConfig, the client's side of it: request then takeSync,
 * or save then takeResult, and checks the answers, the config file and the applied values. A
 * single flee_from_player entry for a spawned zubat starts disabled with priority 3. Before each
 * test the behaviors file is rewritten to ENTRY and reloaded, so a save made by one test is gone
 * before the next. A save delta carries globals by key, kinds by dotted path, and enabled items
 * that name an entry by index and id.
 */
package com.torrador.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.CIConfig;
import com.torrador.TestGame;
import com.torrador.client.RemoteConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The config screen's server side, reached as the client reaches it: ConfigPacket over the CONFIG channel. */
class ServerConfigServiceTest {
    /**
     * enabled false lets the save test show that the behavior becomes attached; priority 3 is a
     * field the slim sync must leave out.
     */
    static final String ENTRY = "{\"id\": \"flee_from_player\", \"species\": [\"zubat\"], \"enabled\": false, \"priority\": 3}";
    static Host host;
    static PokemonEntity zubat;

    @BeforeAll
    static void boot() {
        host = TestGame.boot(ENTRY);
        zubat = TestGame.spawn(host, "zubat level=5", 3, 3);
        host.tick(2);
    }

    @BeforeEach
    void reset() {
        TestGame.writeBehaviors(ENTRY);
        host.run("/torrador reload");
    }

    static RemoteConfig.Result save(String delta) {
        // A null from takeResult means no answer arrived; the helper fails the test there, so
        // callers always get a result.
        RemoteConfig.save(delta);
        RemoteConfig.Result result = RemoteConfig.takeResult();
        assertNotNull(result, "no answer to the save");
        return result;
    }

    static JsonObject file() throws IOException {
        return JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
    }

    @Test
    void requestIsAnsweredWithTheSlimConfig() {
        RemoteConfig.request();
        RemoteConfig.Sync sync = RemoteConfig.takeSync();
        assertNotNull(sync);
        assertTrue(sync.canEdit());
        // The sync reports configOpLevel 2 and canEdit true for this player.
        assertEquals(2, sync.root().getAsJsonObject("globals").get("configOpLevel").getAsInt());
        JsonObject entry = sync.root().getAsJsonArray("behaviors").get(0).getAsJsonObject();
        assertEquals("flee_from_player", entry.get("id").getAsString());
        assertFalse(entry.has("priority"), "only the screen's fields travel");
    }

    @Test
    void opSaveIsWrittenAppliedAndReattached() throws IOException {
        // The dotted key ambient.hang.maxPerArea ends up nested as kinds.ambient.hang.maxPerArea
        // in the file, and the item with index 0, id flee_from_player and e true switches that
        // entry on, which attaches it to the zubat.
        RemoteConfig.Result result = save("{\"globals\": {\"iconTicks\": 80}, \"kinds\": {\"ambient.hang.maxPerArea\": 7},"
                + " \"enabled\": [{\"i\": 0, \"id\": \"flee_from_player\", \"e\": true}]}");
        assertEquals(new RemoteConfig.Result(true, ""), result);
        JsonObject file = file();
        assertEquals(80, file.getAsJsonObject("globals").get("iconTicks").getAsInt());
        assertEquals(7, file.getAsJsonObject("kinds").getAsJsonObject("ambient").getAsJsonObject("hang").get("maxPerArea").getAsInt());
        assertEquals(80, CIConfig.iconTicks());
        assertEquals(List.of("flee_from_player"), BehaviorTracker.idsFor(zubat));
    }

    @Test
    void saveWritesOnlyTemplateKeysAndNeverTheOpLevel() throws IOException {
        String before = Files.readString(TestGame.configFile());
        // Every change here must be dropped: configOpLevel, a key the template lacks (madeUp,
        // ambient.nope), an object where iconTicks holds a number, an underscore key, ambient.hang
        // (a section, not a value), an id that does not match index 0, and index 5, which is past
        // the single entry.
        RemoteConfig.Result result = save("{\"globals\": {\"configOpLevel\": 0, \"madeUp\": 1, \"iconTicks\": {}},"
                + " \"kinds\": {\"ambient.nope\": 1, \"ambient._x\": 1, \"ambient.hang\": 1},"
                + " \"enabled\": [{\"i\": 0, \"id\": \"graze\", \"e\": true}, {\"i\": 5, \"id\": \"flee_from_player\", \"e\": true}]}");
        // Nothing allowed changed: answered ok, file untouched.
        assertEquals(new RemoteConfig.Result(true, ""), result);
        // The file is compared as text, so it must stay byte for byte the same.
        assertEquals(before, Files.readString(TestGame.configFile()));
        assertEquals(2, CIConfig.configOpLevel());
    }

    @Test
    void malformedOrOversizedSavesAreRefused() throws IOException {
        String before = Files.readString(TestGame.configFile());
        // Unparseable JSON gets "invalid", and a delta holding a 30,000-character string gets
        // "too_big"; neither one writes anything.
        assertEquals(new RemoteConfig.Result(false, "invalid"), save("[1, 2"));
        assertEquals(new RemoteConfig.Result(false, "too_big"),
                save("{\"globals\": {\"profile\": \"" + "x".repeat(30_000) + "\"}}"));
        assertEquals(before, Files.readString(TestGame.configFile()));
    }
}
