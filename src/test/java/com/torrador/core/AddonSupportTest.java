/*
 * Boots a fresh host against a new temporary config directory whose file has compatAddons false.
 * Everything written to System.err is copied into a buffer and still passed on to the real stream.
 * The log must then contain the config-loaded line and lack the add-on bootstrap's name.
 */
package com.torrador.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.TestGame;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import standin.Host;

/** globals.compatAddons ("Add-on support"): read at the first server start, so this class boots with it off. */
class AddonSupportTest {

    @Test
    void switchedOffTheServerStartsWithoutTheAddonBootstraps() throws Exception {
        System.setProperty("torrador.configDir", Files.createTempDirectory("torrador-test").toString());
        TestGame.writeBehaviors();
        JsonObject root = JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
        root.getAsJsonObject("globals").addProperty("compatAddons", false);
        Files.writeString(TestGame.configFile(), root.toString());
        StringBuffer log = new StringBuffer();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            // Each byte goes to the real stderr and is appended as one char, which holds for plain
            // ASCII log text.
            @Override public void write(int b) { err.write(b); log.append((char) b); }
        }, true));

        // Booted only after the property and the file are set, not in a @BeforeAll.
        Host.boot(null);
        // Finding the config-loaded line shows the log was captured, which gives the absence check
        // below its meaning.
        assertTrue(log.toString().contains("config cargada"), log.toString());
        assertFalse(log.toString().contains("TC World Reborn"), "the TC World Reborn bootstrap ran");
    }
}
