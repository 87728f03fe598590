/*
 * Boots five lineage_raid entries, one lineage for each test, so hit counts, capture counts and
 * raids from one test do not disturb another on the shared host. Hits are dealt as damage with a
 * player_attack source built by hitBy, captures are emitted straight on POKEMON_CAPTURED, and the
 * world then runs through "tick N" commands. A raid start is counted from command output lines
 * containing "pack approaching", and its members are found by the torrador_raid_member tag and
 * their species. The policy gives a threshold of 3 daily hits, a milestone of 2 captures, waves of
 * 2 and then 3 Pokémon 20 ticks apart, and a raid that lasts 100 ticks.
 */
package com.torrador.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrador.TestGame;
import com.torrador.bridge.CobblemonBridge;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1680;
import net.minecraft.class_8111;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Hits and captures of a lineage by the player start raids whose waves spawn near the player. */
class LineageRaidsTest {
    static Host host;

    @BeforeAll
    static void boot() {
        // The trailing ", " lets lineage() put the policy in front of the "lineage" key; an empty
        // policy leaves the JSON valid. The wave sizes [2, 3] give the totals the tests assert: 2
        // after the first wave and 5 after the second.
        String policy = "\"waveSizes\": [2, 3], \"dailyHitThreshold\": 3, \"captureMilestone\": 2, \"waveIntervalTicks\": 20,"
                + " \"durationTicks\": 100, \"cooldownTicks\": 0, \"globalRaidCap\": 4, \"playerRaidCap\": 4, ";
        host = TestGame.boot(lineage("bats", policy, "zubat", "golbat"), lineage("rocks", "", "larvitar", "pupitar"),
                lineage("dogs", "", "houndour"), lineage("cats", "", "meowth"), lineage("moles", "", "diglett"));
    }

    /** A lineage_raid entry (its selector is moot: the instinct attaches nothing); policy comes from the first. */
    static String lineage(String name, String policy, String... species) {
        // For "zubat", "golbat" this gives ["zubat", "golbat"]; the same list serves as both
        // lineageSpecies and raidSpecies, so a raid spawns the lineage's own species.
        String list = "[\"" + String.join("\", \"", species) + "\"]";
        return "{\"id\": \"lineage_raid\", \"species\": [\"arceus\"], \"params\": {" + policy + "\"lineage\": \"" + name
                + "\", \"lineageSpecies\": " + list + ", \"raidSpecies\": " + list + ", \"spawnMin\": 6, \"spawnMax\": 10}}";
    }

    static class_1282 hitBy(class_1297 attacker) {
        // The attacker is passed as both the direct and the causing entity; hitBy(rattata) builds
        // the same kind of source, so in the non-player case only the attacker differs.
        return host.world.method_48963().standinOf(class_8111.standinKey("player_attack"), attacker, attacker);
    }

    static void capture(String species, class_1297 ball) {
        // Emits the event directly, with a Pokémon created from parsed properties; the ball may be
        // null, as two of the tests pass.
        CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(
                PokemonProperties.Companion.parse(species).create(), host.player, ball));
    }

    static List<PokemonEntity> members(String species) {
        return host.world.standinEntities().stream().filter(e -> e instanceof PokemonEntity p && !p.method_31481()
                && p.method_5752().contains("torrador_raid_member") && CobblemonBridge.speciesIds(p).contains(species))
                .map(e -> (PokemonEntity) e).toList();
    }

    static long approaching(List<String> lines) {
        // The tests read one matching line as one raid starting.
        return lines.stream().filter(l -> l.contains("pack approaching")).count();
    }

    /** Switches the spawn instinct kind (lineage_raid's) on or off in the config file and reloads it. */
    static void setSpawnKind(boolean enabled) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
        root.getAsJsonObject("kinds").getAsJsonObject("spawn").addProperty("enabled", enabled);
        Files.writeString(TestGame.configFile(), root.toString());
        host.run("/torrador reload");
    }

    @Test
    void playerHitsReachingTheDailyThresholdStartARaidInWavesNearThePlayer() {
        PokemonEntity zubat = TestGame.spawn(host, "zubat level=30", 3, 3);
        host.tick(1);
        for (int i = 0; i < 2; i++) {
            zubat.method_5643(hitBy(host.player), 1f);
            // Each counted hit gets its own tick, because hits within one tick count only once.
            host.tick(1);
        }
        assertEquals(0, approaching(host.run("tick 5")), "two hits are below the threshold");
        zubat.method_5643(hitBy(host.player), 1f);
        // The third hit reaches the threshold of 3, and a first wave of 2 follows within 3 ticks.
        assertEquals(1, approaching(host.run("tick 3")));
        assertEquals(2, members("zubat").size(), "first wave");
        // 25 ticks is more than the 20-tick wave interval, so the second wave of 3 brings the
        // total to 5.
        host.tick(25);
        assertEquals(5, members("zubat").size(), "second wave after the interval");
        for (PokemonEntity m : members("zubat")) assertTrue(m.method_5739(host.player) <= 11, "spawned near the player");
    }

    @Test
    void hitsByOthersWithoutDamageOrInOneTickDoNotCount() {
        PokemonEntity larvitar = TestGame.spawn(host, "larvitar level=30", -3, 3);
        PokemonEntity rattata = TestGame.spawn(host, "rattata level=30", -3, -3);
        host.tick(1);
        for (int i = 0; i < 3; i++) {
            // rattata belongs to no configured lineage; it serves only as an attacker that is not
            // a player.
            larvitar.method_5643(hitBy(rattata), 1f);
            host.tick(1);
        }
        assertEquals(0, approaching(host.run("tick 3")), "hits by a non-player");
        for (int i = 0; i < 3; i++) {
            larvitar.method_5643(hitBy(host.player), 0f);
            host.tick(1);
        }
        assertEquals(0, approaching(host.run("tick 3")), "hits that deal no damage");
        // No tick between these hits, so together they count as one hit.
        for (int i = 0; i < 3; i++) larvitar.method_5643(hitBy(host.player), 1f);
        assertEquals(0, approaching(host.run("tick 3")), "hits within one tick count once");
    }

    @Test
    void hitsDoNotCountWhileSpawnInstinctsAreSwitchedOff() throws Exception {
        // The finally block switches the spawn kind back on, so later tests on the shared config
        // are not affected even if the assertion fails.
        setSpawnKind(false);
        try {
            PokemonEntity diglett = TestGame.spawn(host, "diglett level=30", 3, -3);
            host.tick(1);
            for (int i = 0; i < 3; i++) {
                diglett.method_5643(hitBy(host.player), 1f);
                host.tick(1);
            }
            assertEquals(0, approaching(host.run("tick 3")));
        } finally {
            setSpawnKind(true);
        }
    }

    @Test
    void capturesReachingTheMilestoneStartARaidAndARepeatedCaptureCountsOnce() {
        class_1297 ball = new class_1680(host.world, host.player);
        capture("larvitar", ball);
        // The same ball entity again, so this capture counts once along with the first; pupitar,
        // with a new ball, is the second distinct capture of the lineage and reaches the milestone
        // of 2.
        capture("larvitar", ball);
        assertEquals(0, approaching(host.run("tick 3")));
        capture("pupitar", new class_1680(host.world, host.player));
        assertEquals(1, approaching(host.run("tick 3")));
        assertEquals(2, members("larvitar").size());
    }

    @Test
    void raidEndsRemovingItsMembersButNotOneHitByABall() {
        // Two captures with a null ball count separately and reach the milestone.
        capture("houndour", null);
        capture("houndour", null);
        // 30 ticks covers the first wave and the second one 20 ticks later, giving 5 members.
        host.tick(30);
        List<PokemonEntity> members = members("houndour");
        assertEquals(5, members.size());
        CobblemonEvents.THROWN_POKEBALL_HIT.emit(new ThrownPokeballHitEvent(new class_1680(host.world, host.player), members.get(0)));
        // With the 30 ticks already run, 90 more make 120 ticks, past the raid's 100-tick
        // duration.
        host.tick(90);
        assertTrue(members.subList(1, 5).stream().allMatch(PokemonEntity::method_31481), "members removed at the end");
        assertFalse(members.get(0).method_31481(), "the released one stays");
    }

    @Test
    void raidStateSurvivesSavingAndReopeningTheWorld() {
        capture("meowth", null);
        capture("meowth", null);
        host.tick(3);
        List<PokemonEntity> firstWave = members("meowth");
        assertEquals(2, firstWave.size());
        // Stops the host and reopens the world while the raid is between its first and second
        // waves.
        host.stop();
        host.reopen();
        // No new approach line after the reopen, yet the second wave still arrives and the first
        // wave is still found among the members.
        assertEquals(0, approaching(host.run("tick 30")), "the raid goes on, it does not start again");
        assertEquals(5, members("meowth").size());
        assertTrue(members("meowth").containsAll(firstWave));
    }
}
