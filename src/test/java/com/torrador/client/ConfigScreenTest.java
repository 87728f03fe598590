package com.torrador.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrador.TestGame;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class ConfigScreenTest {
    static Host host;

    @BeforeAll
    static void boot() {
        host = TestGame.boot("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}");
    }

    @Test
    void explore() {
        System.out.println(host.run("/ciconfig"));
        class_437 s = host.client.standinScreen();
        System.out.println("screen " + s);
        class_332 g = new class_332();
        s.method_25394(g, 0, 0, 0);
        System.out.println(g.standinDump());
    }
}
