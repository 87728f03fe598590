package com.torrador;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Host;

/** Boots the stand-in host on a fresh config dir and sets up scenes. One boot per test class (JVM). */
public final class TestGame {
    private TestGame() {}

    /** Boots with the template's config, or with the template whose behaviors are the given entries. */
    public static Host boot(String... entries) {
        try {
            Path dir = Files.createTempDirectory("torrador-test");
            System.setProperty("torrador.configDir", dir.toString());
            if (entries.length > 0) writeBehaviors(entries);
            return Host.boot(null);
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path configFile() {
        return Path.of(System.getProperty("torrador.configDir"), "torrador", "behaviors.json");
    }

    /** Writes behaviors.json: the template with these entries (JSON objects) as its behaviors. */
    public static void writeBehaviors(String... entries) {
        JsonObject root = CIConfig.templateRoot();
        JsonArray behaviors = new JsonArray();
        for (String entry : entries) behaviors.add(JsonParser.parseString(entry));
        root.add("behaviors", behaviors);
        try {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Spawns a Pokémon ("zubat level=5") at x, ground level, z. */
    public static PokemonEntity spawn(Host host, String properties, double x, double z) {
        PokemonEntity pokemon = PokemonProperties.Companion.parse(properties).createEntity(host.world);
        pokemon.method_5814(x, 64, z);
        host.world.method_8649(pokemon);
        return pokemon;
    }
}
