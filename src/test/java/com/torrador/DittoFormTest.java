/*
 * Checks that a Ditto in the player's party copies the Pokémon the player aims at, and reverts
 * when the form runs out, when aimed at nothing again, or when a battle starts. scene places the
 * player and a zubat 8 blocks ahead; ownDitto spawns a Ditto and adds its Pokémon to the party,
 * which is what makes it the player's. The tests stand at x 0, 300 and 600 so that one test's
 * Dittos stay out of another's search. Results are read from the actionbar lines the commands
 * return.
 */
package com.torrador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.util.DittoForm;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2168;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** /dittoform and /ci_dittoform: the player's own Ditto copies the Pokémon in sight, then reverts. */
class DittoFormTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
    }

    /** Puts the player at (x, 64, 0.5) looking along +z, with a Zubat 8 blocks ahead; returns the Zubat. */
    static PokemonEntity scene(double x) {
        host.player.method_5814(x, 64, 0.5);
        host.player.method_36456(0);
        // The zubat at z 8.5 is 8 blocks ahead of the player at z 0.5.
        return TestGame.spawn(host, "zubat level=5", x, 8.5);
    }

    static PokemonEntity ownDitto(double x) {
        PokemonEntity ditto = TestGame.spawn(host, "ditto level=5", x, 0.5);
        // Adding the Pokémon to the party makes the Ditto count as owned; the wild Ditto in the
        // first test skips this step and is ignored.
        Cobblemon.INSTANCE.getStorage().getParty(host.player).add(ditto.getPokemon());
        return ditto;
    }

    @Test
    void ownDittoCopiesTheAimedPokemonAndRevertsWhenTheFormRunsOut() {
        scene(0.5);
        TestGame.spawn(host, "ditto level=5", 2.5, 0.5); // wild: not the player's
        assertEquals(List.of("actionbar Player: You need a Ditto of yours out of its ball."), host.run("/dittoform"));

        PokemonEntity ditto = ownDitto(-1.5);
        assertTrue(host.run("/dittoform").contains("actionbar Player: Your Ditto transformed!"));
        // The copied species is held in the Ditto's mock effect.
        assertEquals("Zubat", ditto.getEffects().getMockEffect().getMock().getSpecies().getName());
        assertTrue(ditto.method_5752().contains(DittoForm.TAG));

        // At 5980 ticks the form still holds; 30 ticks later, past 6000 in total, it has ended and
        // the tag has been removed.
        host.tick(6000 - 20);
        assertTrue(CobblemonBridge.isTransformed(ditto));
        host.tick(30);
        assertFalse(CobblemonBridge.isTransformed(ditto));
        assertFalse(ditto.method_5752().contains(DittoForm.TAG));
    }

    @Test
    void slotPicksAmongSeveralDittosAndAimingAtNothingReverts() {
        scene(300.5); // far beyond the 96-block search around the other test's Ditto
        PokemonEntity first = ownDitto(298.5);
        PokemonEntity second = ownDitto(302.5);
        // With two owned Dittos out and no slot given, the command asks for a choice instead of
        // picking one.
        assertEquals(List.of("actionbar Player: Several Dittos are out: select the one you want in your party."),
                host.run("/dittoform"));
        // /ci_dittoform requires the slot argument.
        assertTrue(host.run("/ci_dittoform").get(0).startsWith("error Unknown or incomplete command"));

        // The command takes the 1-based party slot that slotOf returns.
        int secondSlot = slotOf(second);
        assertTrue(host.run("/ci_dittoform " + secondSlot).contains("actionbar Player: Your Ditto transformed!"));
        assertTrue(CobblemonBridge.isTransformed(second));
        assertFalse(CobblemonBridge.isTransformed(first));

        host.player.method_36456(180); // looking away from the Zubat
        // Using the command on a transformed Ditto while aiming at nothing reverts it; the
        // untransformed one only gets the aim hint.
        assertTrue(host.run("/ci_dittoform " + secondSlot).contains("actionbar Player: Your Ditto goes back to normal."));
        assertFalse(CobblemonBridge.isTransformed(second));
        assertEquals(List.of("actionbar Player: Aim at a Pokémon to copy."), host.run("/dittoform " + slotOf(first)));
    }

    @Test
    void aBattleRefusesTheFormAndEndsOneInPlace() {
        scene(600.5);
        PokemonEntity ditto = ownDitto(598.5);
        // Any battle id marks the Ditto busy, so it refuses to transform.
        ditto.setBattleId(UUID.randomUUID());
        assertEquals(List.of("actionbar Player: Your Ditto is busy right now."), host.run("/dittoform"));
        ditto.setBattleId(null);
        host.run("/dittoform");
        assertTrue(CobblemonBridge.isTransformed(ditto));
        // A battle starting while the Ditto is transformed ends the form within 10 ticks.
        ditto.setBattleId(UUID.randomUUID());
        host.tick(10);
        assertFalse(CobblemonBridge.isTransformed(ditto));

        class_2168 console = class_2168.standinConsole(host.server);
        host.commands.standinExecute(console, "/dittoform");
        // A console source is refused, and its replies are collected on the source itself.
        assertEquals(List.of("error Only a player can use /dittoform."), console.standinReplies);
    }

    /** The 1-based party slot of this Ditto. */
    static int slotOf(PokemonEntity ditto) {
        // Compares by identity across the six party slots; a Ditto outside the party fails the
        // test.
        for (int i = 0; i < 6; i++) {
            if (Cobblemon.INSTANCE.getStorage().getParty(host.player).get(i) == ditto.getPokemon()) return i + 1;
        }
        throw new AssertionError("not in the party");
    }
}
