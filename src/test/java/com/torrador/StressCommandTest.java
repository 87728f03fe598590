package com.torrador;

import static org.junit.jupiter.api.Assertions.*;

import com.torrador.core.StressTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class StressCommandTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot();
    }

    long tagged() {
        return host.world.standinEntities().stream().filter(e -> e.method_5752().contains(StressTest.TAG)).count();
    }

    @Test
    void explore() {
        System.out.println(host.run("/torrador stress start nope"));
        System.out.println(host.run("/torrador stress start all 20 5"));
        System.out.println(host.run("/torrador stress start all 20 5"));
        host.tick(110);
        System.out.println(tagged());
        host.tick(100);
        System.out.println(tagged());
        System.out.println(host.run("/torrador stress start others 12 5"));
        host.tick(110);
        System.out.println(tagged());
        System.out.println(host.run("/torrador stress stop"));
        System.out.println(tagged());
        System.out.println(host.run("/torrador stress stop"));
    }
}
