package com.torrador.behavior;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.TestGame;
import com.torrador.core.Behaviors;
import com.torrador.core.BehaviorTracker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class InstinctsTest {
    static Host host;

    @BeforeAll
    static void boot() { host = TestGame.boot("{\"id\": \"flee_from_player\", \"species\": [\"zubat\"]}"); }

    @Test
    void explore() throws Exception {
        PrintStream realErr = System.err;
        StringBuilder report = new StringBuilder();
        int i = 0;
        java.util.Set<String> started = new java.util.HashSet<>();
        com.torrador.api.InstinctEvents.onStart(c -> { started.add(c.instinct()); return true; });
        for (String id : new ArrayList<>(Behaviors.ids())) {
            i++;
            double x = (i % 11) * 150 - 750, z = (i / 11) * 150 - 750;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            PrintStream tee = new PrintStream(buf, true);
            System.setErr(tee);
            String result;
            try {
                TestGame.writeBehaviors("{\"id\": \"" + id + "\", \"species\": [\"zubat\"]}");
                host.run("/torrador reload");
                host.world.method_29199(1000);
                host.world.standinSetWeather(false, false);
                host.player.method_5814(x + 0.5, 64, z + 0.5);
                PokemonEntity mon = TestGame.spawn(host, "zubat level=20", x + 4, z + 2);
                int fx0 = host.world.standinEffects.size();
                double px = x + 4, pz = z + 2;
                host.tick(5);
                List<String> ids = BehaviorTracker.idsFor(mon);
                host.tick(200);
                host.world.method_29199(18000);
                host.world.standinSetWeather(true, true);
                host.tick(100);
                mon.method_31472();
                host.tick(2);
                result = "attached=" + ids + " started=" + started.contains(id) + " fx=" + (host.world.standinEffects.size() - fx0) + " moved=" + (int) Math.hypot(mon.method_23317() - px, mon.method_23321() - pz);
            } catch (Throwable t) {
                java.io.StringWriter sw = new java.io.StringWriter();
                t.printStackTrace(new PrintWriterX(sw));
                result = "THROWN " + sw.toString().lines().limit(12).reduce("", (a, b) -> a + "\n    " + b);
            } finally {
                System.setErr(realErr);
            }
            String log = buf.toString().lines().filter(l -> l.contains("WARN") || l.contains("ERROR") || l.startsWith("\tat ") || l.contains("Exception"))
                    .limit(15).reduce("", (a, b) -> a + "\n    " + b);
            report.append("== ").append(id).append(' ').append(result).append(log).append('\n');
        }
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/t/tinstincts/explore.txt"), report.toString());
    }

    static final class PrintWriterX extends java.io.PrintWriter { PrintWriterX(java.io.Writer w) { super(w); } }
}
