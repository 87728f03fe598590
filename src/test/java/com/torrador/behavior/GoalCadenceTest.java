package com.torrador.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.TestGame;
import com.torrador.core.Dormancy;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.Host;

/**
 * A mob gets its full goal update when server tick + entity id is even, so two mobs spawned together see ages of
 * opposite parity; goals that act every Nth age act for both. Sleeping Pokémon wake when their owner moves about.
 */
class GoalCadenceTest {
    static Host host;
    static int spot;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
    }

    /** Enables the instinct at night and returns a fresh M (x), the player standing 4 blocks west of it. */
    static int scene(String id, String species, String params) {
        TestGame.writeBehaviors("{\"id\": \"" + id + "\", \"species\": [\"" + species + "\"], \"params\": " + params + "}");
        host.run("/torrador reload");
        int ox = 200 * ++spot;
        host.world.method_29199(18000);
        host.player.method_5814(ox - 3.5, 64, 0.5);
        return ox;
    }

    @ParameterizedTest(name = "{0}")
    @ValueSource(strings = {"campfire_warmth", "moth_to_flame", "petting", "warden_sense"})
    void actsForMobsOfEitherUpdateParity(String id) {
        String species = switch (id) { case "moth_to_flame" -> "venonat"; case "warden_sense" -> "zubat"; default -> "eevee"; };
        int ox = scene(id, species, id.equals("moth_to_flame") ? "{\"chance\":1,\"stayTicks\":300}" : "{\"chance\":1}");
        if (id.equals("campfire_warmth") || id.equals("moth_to_flame")) {
            host.world.method_8652(new class_2338(ox, 64, 4), InstinctsTest.block("campfire"), 3);
            // Stone on the seat behind the fire: the stand-in walks straight, through the fire to it.
            host.world.method_8652(new class_2338(ox, 64, 6), InstinctsTest.block("stone"), 3);
        }
        if (id.equals("warden_sense")) {
            class_1297 warden = class_1299.standinWarden.method_5883(host.world);
            warden.method_5814(ox + 6.5, 64, 0.5);
            host.world.method_8649(warden);
        }
        // Side by side, spawned on the same tick: consecutive ids, so opposite update parity.
        List<PokemonEntity> pair = List.of(TestGame.spawn(host, species + " level=30", ox + 0.5, -0.5),
                TestGame.spawn(host, species + " level=30", ox + 0.5, 1.5));
        assertEquals(1, (pair.get(0).method_5628() + pair.get(1).method_5628()) % 2);
        for (PokemonEntity mon : pair) mon.method_6033(mon.method_6063() / 2);
        if (id.equals("petting")) {  // the owner crouches 2 blocks west of them, looking east at them
            for (PokemonEntity mon : pair) mon.standinSetOwner(host.player.method_5667());
            host.player.method_5814(ox - 1.5, 64, 0.5);
            host.player.method_5660(true);
            host.player.method_36456(-90.0F);
            host.player.method_36457(15.0F);
        }
        int fx = host.world.standinEffects.size();
        double[] travel = new double[2];
        for (int t = 0; t < 300; t++) {
            double[][] was = {xz(pair.get(0)), xz(pair.get(1))};
            host.tick(1);
            // Once at the light (60 ticks in), moving on means circling it.
            for (int i = 0; i < 2 && t >= 60; i++) travel[i] += Math.hypot(xz(pair.get(i))[0] - was[i][0], xz(pair.get(i))[1] - was[i][1]);
        }
        host.player.method_5660(false);
        List<String> effects = host.world.standinEffects.subList(fx, host.world.standinEffects.size());
        for (int i = 0; i < 2; i++) {
            PokemonEntity mon = pair.get(i);
            boolean shown = switch (id) {
                case "campfire_warmth" -> mon.method_6032() > mon.method_6063() / 2;
                case "moth_to_flame" -> travel[i] > 0.5;
                case "petting" -> particleAbove(effects, "heart", mon);
                default -> particleAbove(effects, "falling_water", mon);
            };
            assertTrue(shown, id + " did nothing for the mob with id " + mon.method_5628());
        }
    }

    static double[] xz(class_1297 e) {
        return new double[] {e.method_23317(), e.method_23321()};
    }

    /** Whether the effect log holds that particle in the mob's block column. */
    static boolean particleAbove(List<String> effects, String particle, class_1297 mob) {
        String column = (int) Math.floor(mob.method_23317()) + ",";
        String end = "," + (int) Math.floor(mob.method_23321());
        return effects.stream().anyMatch(l -> l.startsWith("particle minecraft:" + particle + " ")
                && l.substring(l.indexOf(" at ") + 4).startsWith(column) && l.endsWith(end));
    }

    @Test
    void sleepingPokemonWakeWhenTheOwnerMovesAbout() {
        int ox = scene("player_sleep", "eevee", "{\"idleTicks\":60}");
        PokemonEntity mon = TestGame.spawn(host, "eevee level=30", ox + 0.5, 0.5);
        mon.standinSetOwner(host.player.method_5667());
        host.tick(100);
        assertTrue(Dormancy.isDormant(mon), "never fell asleep");
        // The owner walks 16 blocks east, into the next chunk, and stays within range.
        host.player.method_5814(ox + 12.5, 64, 0.5);
        host.tick(20);
        assertFalse(Dormancy.isDormant(mon), "still asleep");
    }
}
