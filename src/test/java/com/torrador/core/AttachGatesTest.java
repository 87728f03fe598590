/*
 * Boots a host with five behavior entries, then edits the globals and switches off the world kind
 * before reloading. The edited globals set name, tag and owner exclusions, a boss species and
 * theftLevel 0. Two listeners record in shared sets every Pokémon whose instinct starts or ends.
 * The sets are never cleared, so each test checks only Pokémon it spawned itself. Tests spawn
 * level 20 Pokémon at distinct spots and tick the host to let attaching and starting happen.
 */
package com.torrador.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.TestGame;
import com.torrador.api.InstinctEvents;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Which Pokémon get which instincts, and which may not start them. */
class AttachGatesTest {
    static Host host;
    /**
     * Filled by the listeners registered in boot and shared by all tests.
     */
    static final Set<class_1308> STARTED = new HashSet<>();
    static final Set<class_1308> ENDED = new HashSet<>();

    @BeforeAll
    static void boot() throws Exception {
        // watch gets startChance 1.0 and wildOnly false, so whether a zubat starts it depends on
        // the exclusion rules under test.
        host = TestGame.boot(
                "{\"id\": \"watch\", \"species\": [\"zubat\", \"tyranitar\"], \"params\": {\"startChance\": 1.0, \"wildOnly\": false}}",
                "{\"id\": \"pollinate\", \"species\": [\"zubat\"]}",
                "{\"id\": \"steal_item\", \"species\": [\"zubat\"]}",
                "{\"id\": \"flee_from_player\", \"types\": [\"rock\"]}",
                "{\"id\": \"rest\", \"eggGroups\": [\"field\"], \"excludeSpecies\": [\"rattata\"]}");
        JsonObject root = JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
        JsonObject globals = root.getAsJsonObject("globals");
        globals.addProperty("excludeNamed", true);
        globals.add("excludeEntityTags", JsonParser.parseString("[\"calm\"]"));
        globals.add("excludeOwners", JsonParser.parseString("[\"PLAYER\"]"));
        globals.add("bossSpecies", JsonParser.parseString("[\"tyranitar\"]"));
        globals.addProperty("theftLevel", 0);
        // With the world kind off and theftLevel 0, zubats keep only watch, as the second test
        // expects.
        root.getAsJsonObject("kinds").getAsJsonObject("world").addProperty("enabled", false);
        Files.writeString(TestGame.configFile(), root.toString());
        host.run("/torrador reload");
        // add returns false for a Pokémon already in the set, so || true makes the listener return
        // true either way.
        InstinctEvents.onStart(ctx -> STARTED.add(ctx.pokemon()) || true);
        InstinctEvents.onEnd(ctx -> ENDED.add(ctx.pokemon()));
    }

    static PokemonEntity spawn(String species, double x, double z) {
        return TestGame.spawn(host, species + " level=20", x, z);
    }

    @Test
    void entriesMatchByTypeAndEggGroupAndExcludeSpecies() {
        PokemonEntity larvitar = spawn("larvitar", 5, 5);
        PokemonEntity houndour = spawn("houndour", -5, 5);
        PokemonEntity rattata = spawn("rattata", 5, -5);
        host.tick(2);
        // Larvitar matches the rock type entry and houndour the field egg group. Rattata is in the
        // field egg group but excluded by species.
        assertEquals(List.of("flee_from_player"), BehaviorTracker.idsFor(larvitar));
        assertEquals(List.of("rest"), BehaviorTracker.idsFor(houndour));
        assertEquals(List.of(), BehaviorTracker.idsFor(rattata));
    }

    @Test
    void bossesAndInstinctsSwitchedOffByKindOrNuisanceDialAreNotAttached() {
        PokemonEntity tyranitar = spawn("tyranitar", -5, -5);
        PokemonEntity zubat = spawn("zubat", 6, 0);
        host.tick(2);
        // Tyranitar is a boss species, so even watch, which names it, is not attached.
        assertFalse(BehaviorTracker.isTracked(tyranitar), "bossSpecies");
        assertEquals(List.of("watch"), BehaviorTracker.idsFor(zubat), "world kind off, theftLevel 0");
    }

    @Test
    void excludedPokemonNeverStartTheirInstincts() {
        PokemonEntity free = spawn("zubat", 3, 3);
        PokemonEntity tagged = spawn("zubat", -3, 3);
        tagged.method_5780("calm");
        PokemonEntity named = spawn("zubat", 3, -3);
        named.standinSetCustomName(class_2561.method_43470("Bat"));
        PokemonEntity leashed = spawn("zubat", -3, -3);
        leashed.method_5954(host.player, true);
        PokemonEntity pastured = spawn("zubat", 4, 0);
        pastured.setTethering(new PokemonEntity.Tethering(host.player.method_5667(), new class_2338(4, 64, 0)));
        PokemonEntity owned = spawn("zubat", -4, 0);
        owned.standinSetOwner(host.player.method_5667());
        // 40 ticks give every zubat time to start watch, but only free is allowed to.
        host.tick(40);
        assertTrue(STARTED.contains(free));
        assertFalse(STARTED.contains(tagged), "excludeEntityTags");
        assertFalse(STARTED.contains(named), "excludeNamed");
        assertFalse(STARTED.contains(leashed), "skipLeashed");
        assertFalse(STARTED.contains(pastured), "skipPastured");
        assertFalse(STARTED.contains(owned), "excludeOwners, by name in any case");
        // Exclusion blocks starting, not attaching.
        assertTrue(BehaviorTracker.isTracked(owned), "excluded Pokémon keep their instincts attached");
    }

    @Test
    void leashingEndsARunningInstinct() {
        PokemonEntity zubat = spawn("zubat", 0, 4);
        host.tick(10);
        assertTrue(STARTED.contains(zubat));
        assertFalse(ENDED.contains(zubat));
        // Leashing a running instinct ends it within the next two ticks.
        zubat.method_5954(host.player, true);
        host.tick(2);
        assertTrue(ENDED.contains(zubat));
    }

    @Test
    void aPokemonThatDiesOrIsRemovedLosesItsInstincts() {
        PokemonEntity dying = spawn("zubat", 0, -4);
        PokemonEntity removed = spawn("zubat", 2, -4);
        host.tick(2);
        assertTrue(BehaviorTracker.isTracked(dying) && BehaviorTracker.isTracked(removed));
        // Removal drops tracking at once, with no tick in between.
        removed.method_31472();
        assertFalse(BehaviorTracker.isTracked(removed));
        // 1000 damage kills the zubat, and the check waits 25 ticks before expecting it untracked.
        dying.method_5643(host.world.method_48963().method_48830(), 1000f);
        host.tick(25);
        assertFalse(BehaviorTracker.isTracked(dying));
    }
}
