package com.torrador;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.bridge.CobblemonBridge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class DittoFormTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
    }

    @Test
    void explore() {
        System.out.println(host.run("/dittoform"));
        PokemonEntity ditto = TestGame.spawn(host, "ditto level=5", 2, 0);
        Cobblemon.INSTANCE.getStorage().getParty(host.player).add(ditto.getPokemon());
        System.out.println(host.run("/dittoform"));
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=5", 0.5, 8);
        System.out.println(host.run("/dittoform"));
        System.out.println(CobblemonBridge.isTransformed(ditto) + " " + ditto.method_5752() + " " + ditto.method_5477().getString());
        host.tick(6000);
        System.out.println(CobblemonBridge.isTransformed(ditto) + " " + ditto.method_5752());
        System.out.println(host.run("/ci_dittoform 1"));
        System.out.println(host.run("/ci_dittoform"));
        host.player.method_36456(180);
        System.out.println(host.run("/ci_dittoform 1"));
        System.out.println(CobblemonBridge.isTransformed(ditto) + " " + ditto.method_5752());
    }
}
