/*
 * Opens the config screen in single player and drives it the way a player would. Each helper draws
 * a whole frame into a new class_332, finds a drawn text and clicks one pixel inside its top-left
 * corner. Tests then check the texts drawn, which screen is open, and the contents of
 * behaviors.json and client.json on disk. Before each test the behaviors file is rewritten with
 * one flee_from_player entry for zubat and reloaded, and client.json is deleted. editFile changes
 * the behaviors file before /ciconfig reads it.
 */
package com.torrador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.TestGame;
import com.torrador.core.BehaviorTracker;
import com.torrador.fabric.client.ModMenuIntegration;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Host;

/** The config screen in single player: it edits behaviors.json and client.json directly. */
class ConfigScreenTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
        host.client.standinResize(640, 1200); // tall enough that every row of a page is on screen
    }

    @BeforeEach
    void freshConfig() throws IOException {
        // Every test starts from one reloaded instinct and no client.json left over from an
        // earlier test.
        TestGame.writeBehaviors("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}");
        host.run("/torrador reload");
        Files.deleteIfExists(CIClientConfig.file());
    }

    @Test
    void ciconfigOpensPagesFromUserFileAndTemplate() throws IOException {
        // Sets one value and removes another, so the General page must show both a user value and
        // a template value.
        editFile(root -> {
            root.getAsJsonObject("globals").addProperty("activationRange", 100);
            root.getAsJsonObject("globals").remove("iconTicks"); // template: 40 ticks
        });
        host.run("/ciconfig");
        assertInstanceOf(CIConfigScreen.class, host.client.standinScreen());

        click("General");
        List<String> general = texts(0, 0);
        assertTrue(general.contains("100 blocks"), "user value");
        // The template's 40 ticks are drawn in seconds: 40 / 20 = 2, hence "2 s".
        assertTrue(general.contains("2 s"), "template value where the file has none");
        click("Instincts");
        // The file holds one enabled entry, which is drawn as "1 of 1 instincts active".
        assertTrue(texts(0, 0).containsAll(List.of("Flee From Player", "1 of 1 instincts active")));
        click("Cancel");
        // Cancel with nothing changed closes the screen at once, with no confirmation screen.
        assertNull(host.client.standinScreen());
    }

    @Test
    void textWhereANumberBelongsDrawsTheTemplateValue() throws IOException {
        editFile(root -> root.getAsJsonObject("globals").addProperty("iconTicks", "abc")); // template: 40 ticks
        host.run("/ciconfig");
        click("General");
        // A string where a number belongs falls back to the template's 40 ticks, again drawn as 2
        // s.
        assertTrue(texts(0, 0).contains("2 s"));
        click("Cancel");
    }

    @Test
    void changedSettingAndSwitchedOffInstinctAreSavedAndReattached() throws IOException {
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=5", 3, 3);
        host.tick(5);
        // The zubat must carry the instinct first, so the empty list after saving shows the
        // behaviors were re-attached.
        assertEquals(List.of("flee_from_player"), BehaviorTracker.idsFor(zubat));

        host.run("/ciconfig");
        click("General");
        // The toggle flips skipLeashed, which the saved file then holds as false.
        click("Leave leashed Pokémon alone");
        click("Instincts");
        // Switches off the only entry, which is saved with enabled false.
        click("All off");
        click("Save");

        assertNull(host.client.standinScreen());
        JsonObject saved = readFile();
        assertFalse(saved.getAsJsonObject("globals").get("skipLeashed").getAsBoolean());
        assertFalse(saved.getAsJsonArray("behaviors").get(0).getAsJsonObject().get("enabled").getAsBoolean());
        // No ticks run between Save and this check, so re-attaching happens during the save
        // itself.
        assertTrue(BehaviorTracker.idsFor(zubat).isEmpty(), "re-attached without the switched-off instinct");
    }

    @Test
    void clientPageShowsDefaultsAndSavesClientJsonOnly() throws IOException {
        // client.json holds only animations false. The saved file must keep that value while the
        // toggle changes bodyEffects.
        Files.writeString(CIClientConfig.file(), "{\"animations\": false}");
        // Read before saving, so the last assertion can show the behaviors file is left exactly as
        // it was.
        String behaviors = Files.readString(TestGame.configFile());
        host.run("/ciconfig");
        click("Client");
        class_332.StandinText row = find(draw(0, 0), "Hanging pose");
        // Drawing with the mouse one pixel inside the row's text adds its hover text, which
        // includes the default.
        assertTrue(texts(row.x() + 1, row.y() + 1).contains("Default: ON"), "hover shows the default");
        click("Body effects");
        // Ctrl+S saves and closes the screen just as Save does.
        host.client.standinKeyPressed(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);

        assertNull(host.client.standinScreen());
        JsonObject client = JsonParser.parseString(Files.readString(CIClientConfig.file())).getAsJsonObject();
        assertFalse(client.get("animations").getAsBoolean(), "kept from client.json");
        assertFalse(client.get("bodyEffects").getAsBoolean());
        assertFalse(CIClientConfig.bodyEffects(), "applied at once");
        assertEquals(behaviors, Files.readString(TestGame.configFile()));
    }

    @Test
    void cancelWithChangesAsksBeforeDiscarding() throws IOException {
        String before = Files.readString(TestGame.configFile());
        host.run("/ciconfig");
        // Kept so the test can check that answering no returns to this very screen instance.
        CIConfigScreen screen = (CIConfigScreen) host.client.standinScreen();
        // A toggle click marks the screen as changed, so Cancel now asks before discarding.
        click("Activation icon");
        click("Cancel");
        class_410 ask = assertInstanceOf(class_410.class, host.client.standinScreen());

        // false keeps editing: the same screen comes back and shows "Unsaved changes".
        ask.standinAnswer(false);
        assertSame(screen, host.client.standinScreen());
        assertTrue(texts(0, 0).contains("Unsaved changes"));
        click("Cancel");
        ((class_410) host.client.standinScreen()).standinAnswer(true);
        assertNull(host.client.standinScreen());
        // After discarding, the behaviors file matches what it held before the screen opened.
        assertEquals(before, Files.readString(TestGame.configFile()));
    }

    @Test
    void resetRestoresPageFromTemplate() throws IOException {
        // 7 differs from the template. Reset brings back the template's 20 ticks, and Save writes
        // that value.
        editFile(root -> root.getAsJsonObject("globals").addProperty("perceptionIntervalTicks", 7));
        host.run("/ciconfig");
        click("Performance");
        assertTrue(texts(0, 0).contains("7 ticks"));
        click("Reset");
        assertTrue(texts(0, 0).contains("20 ticks"));
        click("Save");
        assertEquals(20, readFile().getAsJsonObject("globals").get("perceptionIntervalTicks").getAsInt());
    }

    @Test
    void modMenuOpensTheScreenOverItsParent() {
        // An anonymous screen serves as the parent that closing the config screen must restore.
        class_437 parent = new class_437(class_2561.method_43470("Mods")) {};
        host.client.method_1507(parent);
        host.client.method_1507(new ModMenuIntegration().getModConfigScreenFactory().create(parent));
        assertInstanceOf(CIConfigScreen.class, host.client.standinScreen());
        click("Cancel");
        assertSame(parent, host.client.standinScreen());
        // Clears the screen so the parent is not left open for later tests.
        host.client.method_1507(null);
    }

    // ---- driving the screen like a player: draw a frame, then click where a text was drawn ----

    static class_332 draw(int mouseX, int mouseY) {
        // A fresh class_332 per call means the texts reflect only the screen's current state. The
        // mouse position decides which hover texts are drawn.
        class_332 g = new class_332();
        host.client.standinScreen().method_25394(g, mouseX, mouseY, 0);
        return g;
    }

    static List<String> texts(int mouseX, int mouseY) {
        return draw(mouseX, mouseY).standinTexts.stream().map(class_332.StandinText::text).toList();
    }

    static class_332.StandinText find(class_332 g, String text) {
        // Takes the first text equal to the one asked for. If none matches, the error carries the
        // frame's dump, showing what was drawn.
        return g.standinTexts.stream().filter(t -> t.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("not on screen: " + text + "\n" + g.standinDump()));
    }

    static void click(String text) {
        class_332.StandinText t = find(draw(0, 0), text);
        // Clicks one pixel inside the text's top-left corner, using a frame drawn with the mouse
        // at (0, 0).
        host.client.standinScreen().method_25402(t.x() + 1, t.y() + 1, 0);
    }

    static JsonObject readFile() throws IOException {
        return JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
    }

    /**
     * Reads, edits and writes the behaviors file. root.toString() writes compact JSON, so the
     * file's formatting is not kept.
     */
    static void editFile(Consumer<JsonObject> edit) throws IOException {
        JsonObject root = readFile();
        edit.accept(root);
        Files.writeString(TestGame.configFile(), root.toString());
    }
}
