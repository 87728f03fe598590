package com.torrador.core;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.TestGame;
import net.minecraft.class_8111;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class LineageRaidsTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot("{\"id\": \"lineage_raid\", \"species\": [\"zubat\"], \"params\": {\"lineage\": \"bats\","
                + " \"lineageSpecies\": [\"zubat\", \"golbat\"], \"raidSpecies\": [\"zubat\", \"golbat\"], \"waveSizes\": [2, 3],"
                + " \"dailyHitThreshold\": 3, \"captureMilestone\": 2, \"waveIntervalTicks\": 20, \"spawnMin\": 6, \"spawnMax\": 10}}");
    }

    @Test
    void explore() {
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=30", 3, 3);
        host.tick(2);
        for (int i = 0; i < 4; i++) {
            zubat.method_5643(host.world.method_48963().standinOf(class_8111.standinKey("player_attack"), host.player, host.player), 1f);
            host.tick(1);
        }
        System.out.println("OUT " + host.output);
        System.out.println("HF " + com.torrador.bridge.CobblemonBridge.healthFraction(zubat) + " elig " + NextUpdateRuntime.eligible(zubat) + " clock " + NextUpdateRuntime.clock());
        try { var f = LineageRaids.class.getDeclaredField("memory"); f.setAccessible(true); Object m = f.get(null); System.out.println("MEM " + (m == null ? null : ((com.torrador.core.nextupdate.LineageMemory) m).snapshot()));
          f = LineageRaids.class.getDeclaredField("broken"); f.setAccessible(true); System.out.println("BROKEN " + f.get(null)); } catch (Exception e) { throw new RuntimeException(e); }
        host.tick(100);
        System.out.println("OUT " + host.output);
        System.out.println("ENT " + host.world.standinEntities());
    }
}
