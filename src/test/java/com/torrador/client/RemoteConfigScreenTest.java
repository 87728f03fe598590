/*
 * Runs the config screen as a remote client. Each exchange with the server shows a waiting text
 * first and completes only after a host tick. The helpers draw a frame and click a text one pixel
 * inside its corner. Before each test the behaviors file gets one flee_from_player entry and is
 * reloaded, and the player is given permission level 4. Two tests lower that to 0 to reach the
 * read-only and refused paths.
 */
package com.torrador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonParser;
import com.torrador.TestGame;
import com.torrador.core.BehaviorTracker;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_332;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The config screen on a server: it reads and saves the server's file through ConfigPacket. */
class RemoteConfigScreenTest {
    static Host host;

    @BeforeAll
    static void boot() {
        // Set before boot, so the host starts with the client joined remotely, as the first test
        // checks.
        System.setProperty("torrador.remote", "true");
        host = TestGame.boot();
        host.client.standinResize(640, 1200);
    }

    @BeforeEach
    void freshConfig() {
        TestGame.writeBehaviors("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}");
        host.run("/torrador reload");
        // Level 4 lets the player edit and save, as the first test shows.
        host.player.standinSetPermissionLevel(4);
    }

    @Test
    void opEditsServerConfigAndServerAppliesIt() throws IOException {
        assertNull(host.client.method_1576(), "joined as a remote client");
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=5", 3, 3);
        host.tick(5);
        assertEquals(List.of("flee_from_player"), BehaviorTracker.idsFor(zubat));

        host.run("/ciconfig");
        assertInstanceOf(CIConfigScreen.class, host.client.standinScreen());
        // The server's reply has not arrived before the tick, so the screen shows its waiting
        // text.
        assertTrue(texts().contains("Asking the server for its settings..."));
        host.tick(1);
        assertTrue(texts().contains("Server settings: your changes apply to everyone"));

        click("General");
        click("Leave leashed Pokémon alone");
        click("Instincts");
        click("All off");
        click("Save");
        // Save sends the changes and keeps the screen open until the server answers on the next
        // tick.
        assertTrue(texts().contains("Saving on the server..."), "waits for the server's verdict");
        host.tick(1);

        assertNull(host.client.standinScreen(), "closed on the server's ok");
        String saved = Files.readString(TestGame.configFile());
        assertFalse(JsonParser.parseString(saved).getAsJsonObject()
                .getAsJsonObject("globals").get("skipLeashed").getAsBoolean());
        // The server re-attached behaviors itself after writing its file.
        assertTrue(BehaviorTracker.idsFor(zubat).isEmpty(), "the server re-attached without it");
    }

    @Test
    void playerWithoutOpLevelSeesItReadOnlyAndCannotSave() throws IOException {
        String before = Files.readString(TestGame.configFile());
        // At level 0 the settings arrive marked read only.
        host.player.standinSetPermissionLevel(0);
        host.run("/ciconfig");
        host.tick(1);
        assertTrue(texts().contains("Server settings: read only (operators can edit)"));

        click("Activation icon");
        // The client refuses the save itself, so the message shows without a tick and the file is
        // untouched.
        click("Save");
        assertTrue(texts().contains("Only operators can save."));
        assertEquals(before, Files.readString(TestGame.configFile()));
        // A refused save leaves the screen open, so it is closed here.
        host.client.method_1507(null);
    }

    @Test
    void serverRefusesSaveWithOpRequired() throws IOException {
        String before = Files.readString(TestGame.configFile());
        host.run("/ciconfig");
        host.tick(1);
        host.player.standinSetPermissionLevel(0); // lost op after the screen was opened

        click("Activation icon");
        click("Save");
        // This time the client believed it could save. The server checks the level itself, and its
        // refusal arrives after the tick.
        host.tick(1);
        assertTrue(texts().contains("Only operators can save."));
        assertEquals(before, Files.readString(TestGame.configFile()));
        host.client.method_1507(null);
    }

    static List<String> texts() {
        class_332 g = new class_332();
        host.client.standinScreen().method_25394(g, 0, 0, 0);
        return g.standinTexts.stream().map(class_332.StandinText::text).toList();
    }

    static void click(String text) {
        class_332 g = new class_332();
        host.client.standinScreen().method_25394(g, 0, 0, 0);
        class_332.StandinText t = g.standinTexts.stream().filter(s -> s.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("not on screen: " + text + "\n" + g.standinDump()));
        // Clicks one pixel inside the text's top-left corner.
        host.client.standinScreen().method_25402(t.x() + 1, t.y() + 1, 0);
    }
}
