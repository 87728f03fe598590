/*
 * Checks the instinct start and end events around instincts the mod runs, using listeners
 * registered once at boot: a throwing one, a vetoing one and a recording one for start, and a
 * throwing one and a recording one for end. The Fabric START and END callbacks record after them,
 * and START can also veto. Static flags switch the veto and throwing behaviour, and reset clears
 * them and the record before each test. Outcomes are read both from the record and from the world:
 * how far a zubat fled from the player, or whether a campfire changed.
 */
package com.torrador.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.TestGame;
import com.torrador.fabric.api.InstinctCallbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2741;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * The instinct start/end API around the instincts the mod runs: listeners may veto a start (then nobody after them
 * is asked), hear the end, and a throwing one is skipped; Fabric's callbacks come last and may veto too.
 */
class InstinctEventsTest {
    static Host host;
    /**
     * The instinct id the second start listener vetoes; an empty string vetoes none.
     */
    static volatile String veto = "";
    static volatile boolean fabricVeto, throwing;
    /** What the listeners behind the first two heard, in order. */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        host = TestGame.boot("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}",
                "{\"id\": \"ignite_fire\", \"species\": [\"charmander\"], \"params\": {\"chance\": 1}}");
        // Registered first; when throwing is set it fails on every start, and the test expects the
        // start to go ahead anyway.
        InstinctEvents.onStart(ctx -> {
            if (throwing) throw new IllegalStateException("broken listener");
            return true;
        });
        InstinctEvents.onStart(ctx -> !ctx.instinct().equals(veto));
        // List.add returns true, so this recorder always allows the start.
        InstinctEvents.onStart(ctx -> heard.add("start " + ctx.instinct() + " " + ctx.kind()));
        InstinctEvents.onEnd(ctx -> {
            if (throwing) throw new IllegalStateException("broken listener");
        });
        InstinctEvents.onEnd(ctx -> heard.add("end " + ctx.instinct() + " " + ctx.kind()));
        // The record is added before the veto is checked, so a vetoed start is still heard here.
        InstinctCallbacks.START.register((mob, id, kind) -> heard.add("fabric start " + id) && !fabricVeto);
        InstinctCallbacks.END.register((mob, id, kind) -> heard.add("fabric end " + id));
    }

    @BeforeEach
    void reset() {
        veto = "";
        fabricVeto = false;
        throwing = false;
        heard.clear();
    }

    /** A zubat 3 blocks from the player at (x, 0) flees for 200 ticks; returns how far from the player it ends. */
    static double fleeFromPlayer(int x) {
        host.player.method_5814(x, 64, 0.5);
        // The zubat starts 3 blocks away: staying under 4 means it never fled, and ending beyond 8
        // means it did.
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=10", x + 3, 0.5);
        host.tick(200);
        double distance = zubat.method_5739(host.player);
        // Removed afterwards, with two ticks to process it, so it does not run into the next
        // test's events.
        zubat.method_31472();
        host.tick(2);
        return distance;
    }

    @Test
    void vetoKeepsTheInstinctFromStartingAndAsksNobodyAfter() {
        veto = "flee_from_player";
        assertTrue(fleeFromPlayer(200) < 4);
        // The second listener refused the start, so the third listener and the Fabric callbacks
        // never ran and the record stays empty.
        assertEquals(List.of(), heard);
    }

    @Test
    void allowedInstinctRunsPastThrowingListenersAndItsEndIsHeard() {
        throwing = true;
        assertTrue(fleeFromPlayer(400) > 8);
        // Only the first four entries are checked, since later starts may follow in the 200 ticks.
        assertEquals(List.of("start flee_from_player GOAL", "fabric start flee_from_player",
                "end flee_from_player GOAL", "fabric end flee_from_player"), heard.subList(0, 4));
    }

    @Test
    void fabricStartCallbackVetoesAfterTheListeners() {
        fabricVeto = true;
        assertTrue(fleeFromPlayer(600) < 4);
        assertTrue(heard.contains("fabric start flee_from_player"));
        // A start refused by Fabric never ran, so no end is heard anywhere.
        assertFalse(heard.stream().anyMatch(h -> h.startsWith("end") || h.startsWith("fabric end")));
    }

    @Test
    void vetoedActionLeavesTheWorldAloneAndAnAllowedOneEnds() {
        class_2338 campfire = new class_2338(-300, 64, 2);
        // The campfire is placed with that state property false; the test checks it stays false
        // while ignite_fire is vetoed and turns true once allowed.
        host.world.method_8501(campfire, class_2246.field_17350.method_9564().method_11657(class_2741.field_12548, false));
        host.player.method_5814(-303, 64, 0.5);
        PokemonEntity charmander = TestGame.spawn(host, "charmander level=10", -300.5, 0.5);
        veto = "ignite_fire";
        host.tick(100);
        assertFalse(host.world.method_8320(campfire).method_11654(class_2741.field_12548));

        veto = "";
        host.tick(300);
        assertTrue(host.world.method_8320(campfire).method_11654(class_2741.field_12548));
        // Action instincts report kind ACTION, and their end is heard by both the listener and
        // Fabric.
        assertTrue(heard.containsAll(List.of("start ignite_fire ACTION", "end ignite_fire ACTION", "fabric end ignite_fire")));
        charmander.method_31472();
    }
}
