package com.torrador;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class CommandsTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}",
                "{\"id\": \"nature_traits\", \"species\": [\"zubat\"]}");
    }

    @Test
    void explore() {
        System.out.println(host.run("/torrador info"));
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=5", 0.5, 10);
        host.tick(5);
        System.out.println(host.run("/torrador info"));
        System.out.println(host.run("/torrador trigger nature_traits"));
        System.out.println(host.run("/torrador trigger roost"));
        System.out.println(host.run("/torrador trigger flee_from_player"));
        host.tick(201);
        System.out.println(host.output.subList(host.output.size() - 5, host.output.size()));
        System.out.println(host.run("/torrador perf simulate 0.5 3"));
        System.out.println(host.run("/torrador perf"));
        System.out.println(host.run("/torrador perf simulate off"));
        System.out.println(host.run("/torrador debug"));
        System.out.println(host.run("/torrador debug"));
        System.out.println(host.run("/torrador animations"));
        System.out.println(host.run("/torrador animations nope"));
        System.out.println(host.run("/torrador marks add sleepy"));
        System.out.println(host.run("/torrador marks remove sleepy"));
        System.out.println(host.run("/torrador profile start"));
        host.tick(40);
        System.out.println(host.run("/torrador profile stop"));
        System.out.println(host.run("/torrador profile show"));
        host.player.standinSetPermissionLevel(0);
        System.out.println(host.run("/torrador info"));
        host.player.standinSetPermissionLevel(4);
    }
}
