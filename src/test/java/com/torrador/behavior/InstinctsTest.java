/*
 * Runs every registered instinct once, driven by the pipe-separated TABLE: cases() turns each line
 * into an argument row, and attachesAndActsWithoutFault writes a one-behavior config for that id
 * and species, reloads it, spawns the Pokémon at an origin chosen by row index, and plays the
 * scene through stage in two passes, world and player setup before the instincts attach and the
 * LATE actions after. It then snapshots positions and health, ticks 300 times, and judges the row
 * on four things: the ids the tracker attached, fault lines in the captured error stream, whether
 * InstinctEvents reported a start, and the expectation tokens that check reads against the
 * snapshot, the world and the effect log. All rows share one booted host, the log buffer and the
 * started set, so boot must run first and each row removes its entities before it asserts. A
 * separate test asserts that the table names exactly the ids Behaviors reports.
 */
package com.torrador.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.torrador.TestGame;
import com.torrador.api.InstinctEvents;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.Behaviors;
import com.torrador.core.SuffocationGuard;
import com.torrador.platform.Platform;
import com.torrador.util.CrowdCalls;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8111;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import standin.Host;

/**
 * Each registered instinct id, enabled for a fitting species, attaches to a Pokémon spawned near the player and
 * acts for 300 ticks in a scene made for it, with no fault reaching the log or the tick.
 */
class InstinctsTest {
    /**
     * id | species (+ properties) | params | scene (see {@link #stage}) | expected result (see {@link #check}).
     * The mob is spawned at M, the player stands 4 blocks west of it; offsets are from M.
     */
    static final String TABLE = """
            group_fusion | zubat | {"groupSpecies":["zubat"],"sourceSpecies":"zubat","resultSpecies":"golbat"} | m:zubat@2,0 m:zubat@0,2 hit:3 | fewer:zubat
            lineage_raid | rattata | {"waveSizes":[3,4,5]} | hit:3
            molt_decoy | zubat | {} |
            burrow | diglett | {} | b:dirt@0,-1,0 | moved:mob@0.5
            flee_from_player | zubat | {} |  | away
            extinguish_fire | slowpoke | {} | b:fire@3,0,0 | is:air@3,0,0
            seek_shelter_rain | charmander | {} | rain b:stone@6,3,-1..8,3,1 | moved:mob@3
            heal_nearby_player | miltank | {} | p:-5,0 php:0.5 | healed:player
            lullaby | jigglypuff | {"chance":1} | night b:red_bed[part=field_12560]@-4,0,2 b:red_bed[part=field_12560]@-4,-1,-4 | rose:player@0.5
            dream_eat | drowzee | {} | night sleep | hurt:player
            weather_speed | magikarp | {"rainMultiplier":1.5} | rain go:40,0,0.4 | moved:mob@35
            mimic_tree | bonsly | {"startChance":1} | look | away
            tunnel | diglett | {"maxTunnelTicks":100} | b:dirt@-8,-5,-8..8,-1,8 p:-9,0 | across:mob@2 rose:mob@-3
            climb_logs | caterpie | {"chance":1,"holdTicks":400} | b:oak_log@4,0,0..4,5,0 b:oak_leaves@4,6,0 | rose:mob@4
            hang_from_leaves | burmy | {"chance":1,"snapOnSpawn":false} | b:oak_leaves@1,4,0 tag:torrador_leafborn | rose:mob@2
            roost | zubat | {"chance":1,"snapOnSpawn":false} | b:stone@-2,3,-2..2,3,2 p:-12,0 | rose:mob@1.5
            predation | zubat | {"prey":["rattata"]} | m:rattata@3,0 | fewer:rattata
            predation | zubat | {"vanillaPrey":["minecraft:creeper"]} | e:creeper@2,0 guard:creeper@2,0 e:creeper@6,0 | fewer:creeper
            aerial_hunt | zubat | {"prey":["rattata"]} | m:rattata@3,0 | fewer:rattata unhurt:mob
            grabbed_response | pikachu | {} | carried | hurt:zubat
            befriend | lillipup | {"favoriteFood":["minecraft:stick"]} | e:creeper@-6,2 throw:stick hitby:creeper@player | hurt:creeper
            crowd_beg | meowth | {"group":"beggars"} | p:-10,0 call:beggars | near
            steal_item | meowth | {"useTheftBudget":false,"fleeTicks":60} | hold:diamond | item:diamond
            fish_snatch | meowth | {"fleeTicks":60} | hold:diamond | item:diamond
            graze | wooloo | {"chance":1} | b:grass@2,0,0 b:grass_block@2,-1,0 | is:air@2,0,0
            pollinate | combee | {"chance":1} | b:farmland@2,-1,0 b:wheat@2,0,0 | not:wheat@2,0,0
            attach | shellder | {"targetSpecies":["slowpoke"]} | m:slowpoke@3,0 m:shellder@6,0 | logs:entity.slime.squish@1
            shellder_attach | shellder | {"targetSpecies":["slowpoke"]} | m:slowpoke@3,0 m:shellder@6,0 | logs:entity.slime.squish@1
            scavenge | zubat | {"foodItems":["minecraft:stick"]} | item:stick@2,0 carrion:2,0 | fewer:item
            cocoon_horde | kakuna | {} | tag:torrador_leafborn | count:kakuna@3
            ghost_fade | gastly | {} | look | log:entity.vex.ambient
            drifloon_carry | drifloon | {"minCarryTicks":400} | use | rose:player@8
            threat_response | rattata | {} | | away
            pack | poochyena | {"groupSpecies":["poochyena"]} | m:poochyena@2,0 hit:1 | log:angry_villager
            swarm | combee | {} | p:-9,0 | near
            formation | zubat | {"groupSpecies":["zubat"]} | m:zubat@8,0 m:zubat@0,8 | moved:zubat@4
            player_sleep | eevee | {"idleTicks":60} | owned | tag:torrador_dormant
            rest | slowpoke | {"chance":1,"checkIntervalTicks":20,"randomWakeChance":0} | p:-12,0 | tag:torrador_dormant
            drink | rattata | {"chance":1,"checkIntervalTicks":40} | b:water@3,0,0 | log:entity.generic.splash
            bathe | slowpoke | {"chance":1,"checkIntervalTicks":40} | b:water@2,-1,-1..3,-1,1 | log:entity.player.splash
            seek_shade | charmander | {"minTemperature":0.5} | b:stone@6,3,-1..8,3,1 | moved:mob@3
            charge | tauros | {} | p:-7,0 hit:1 | hurt:player
            follow_player | eevee | {"chance":1} | p:-10,0 | near
            defend_young | golbat | {"family":["zubat","golbat"]} | m:zubat@-2,0 | target:player
            follow_parent | zubat | {"family":["zubat","golbat"]} | m:golbat@6,0 | moved:mob@2
            mate | rattata gender=male | {"chance":1,"checkIntervalTicks":40,"offspringChance":1} | m:rattata_gender=female@4,0 | more:rattata logs:entity.villager.celebrate@1
            press_buttons | meowth | {"chance":1,"allowLevers":true} | b:lever@2,0,0 | is:lever[powered=true]@2,0,0
            press_buttons | meowth | {"chance":1,"giveUpTicks":40} | b:stone@3,0,0..3,3,0 b:oak_button@2,2,0 | logs:entity.enderman.teleport@0
            melt_snow | charmander | {"chance":1} | b:snow@1,0,0 | is:air@1,0,0
            aggro_display | poochyena | {"minIntervalTicks":20,"maxIntervalTicks":40} | target | log:wolf.growl
            pitfall | diglett | {"digStone":true} | flee | log:break
            retaliate | zubat | {} | hit:1 | log:lightning
            arrival_fx | arceus | {} |  | log:lightning
            lure | zubat | {} |  | away
            magnetize | magnemite | {"items":["minecraft:gold_ingot"],"itemPatterns":["zzz"],"shrapnel":true,"alphaTags":["torrador.alpha"]} | item:gold_ingot@2,0 tag:torrador.alpha hit:1 | log:block.chain.break
            smelt_ore | charmander | {"items":["minecraft:raw_iron"],"itemPatterns":["zzz"]} | item:raw_iron@1,0 | item:iron_ingot
            heat_shy | growlithe | {"dimensions":["minecraft:the_end"]} | dim:the_end owned p:-10,0 | near
            harass | zubat | {"startChance":1} |  | hurt:player
            kamikaze | pineco | {"ambushChance":1} |  | hurt:player
            watch | zubat | {"startChance":1} | p:-1,0 | away
            log_fort | sudowoodo | {"startChance":1} |  | not:air@-1,0,0
            leaf_nest | caterpie | {"chance":1} | b:oak_leaves[distance=1]@2,6,0 | not:air@2,5,-1
            gathering | combee | {"demoRallyX":$X,"demoRallyZ":$Z,"minGroup":1,"checkIntervalTicks":20} |  | rose:mob@2
            shell_up | shellder | {"shellTicks":400} | hit:1 | effect:resistance@mob
            living_lantern | charmander | {} | night | log:minecraft:light
            steam_vent | charmander | {"chance":1} | rain | log:campfire_cosy_smoke
            static_discharge | pikachu | {"chance":1} | p:-2,0 | hurt:player
            mark_territory | poochyena | {"chance":1} |  | target:player
            fairy_ring | flabebe | {"chance":1} | b:grass_block@-2,-1,-2..2,-1,2 | not:air@2,0,0
            frost_walker | swinub | {} | b:water@1,-1,0..2,-1,1 | log:frosted_ice
            toxic_puddle | zubat | {"chance":1} | p:-1,0 | effect:poison@player
            ignite_fire | charmander | {"chance":1} | b:campfire[lit=false]@2,0,0 | is:campfire[lit=true]@2,0,0
            scare_creepers | meowth | {} | e:creeper@3,0 | moved:creeper@6
            ice_slide | swinub | {"chance":1} | b:ice@-5,-1,-5..5,-1,5 | moved:mob@3
            moon_howl | poochyena | {"chance":1} | night | log:moon_howl
            moth_to_flame | venonat | {"chance":1} | night b:campfire@4,0,0 | moved:mob@2
            crop_watering | slowpoke | {"chance":1} | b:farmland@2,-1,0 | is:farmland[moisture=7]@2,-1,0
            snowball_play | swinub | {"chance":1} | b:snow_block@-2,-1,-2..2,-1,2 | moved:player@3
            campfire_warmth | eevee | {"chance":1} | night b:campfire@3,0,0 b:stone@5,0,0 mhp:0.5 | healed:mob log:heart
            phantom_hunter | zubat | {} | night e:phantom@3,0 | hurt:phantom
            warden_sense | zubat | {} | e:warden@6,0 | log:falling_water
            village_guardian | growlithe | {"scanIntervalTicks":600} | e:iron_golem@20,0 e:creeper@22,0 e:creeper@16,1 at:17,0,0 blast:creeper | fewer:creeper
            sheepdog_herd | lillipup | {"chance":1} | m:wooloo@2,0 m:wooloo@14,0 | moved:wooloo@3
            shared_beehive | combee | {"chance":1} | b:beehive@3,0,0 | is:beehive[honey_level=1]@3,0,0
            water_play | slowpoke | {"chance":1,"checkIntervalTicks":40,"wildOnly":false} | owned b:water@2,-1,-1..3,-1,1 | log:entity.player.splash
            petting | eevee | {} | owned p:-2,0 sneak look | log:heart
            affection_gift | eevee | {"chance":1} | owned | drops
            resource_production | miltank | {"chance":1} | | drops
            bait_feeding | rattata | {"baitItems":["stick"]} | item:stick@2,0 | noitem:stick
            treasure_scent | meowth | {"chance":1} | b:dirt@1,-1,0..2,-1,1 | drops
            barter | meowth | {"currencyItems":["minecraft:amethyst_shard"]} | throw:amethyst_shard | noitem:amethyst_shard
            fetch_stick | growlithe | {"items":["minecraft:stick"]} | p:-9,0 hold:stick look useitem | by:stick@player
            bed_companion | eevee | {"regenTicks":400} | owned sleep | effect:regeneration@player
            symbiosis | zubat | {"partners":["golbat"],"buffTicks":400} | m:golbat@3,0 | effect:speed@golbat
            natural_rivalry | zubat | {"rivals":["rattata"]} | m:rattata@4,0 | hurt:rattata
            schooling | magikarp | {"groupSpecies":["magikarp"]} | m:magikarp_level=50@14,0 | moved:magikarp@5
            magikarp_flop | magikarp | {"chance":1} | | log:entity.salmon.flop
            tree_glide | zubat | {"chance":1} | b:oak_leaves@-14,2,-14..14,2,14 b:oak_log@0,0,0..0,5,0 at:0,6,0 | moved:mob@5
            boat_escort | slowpoke | {} | b:water@-14,-1,-3..3,-1,3 p:-10,0 boat | moved:mob@4
            cleaner_symbiote | slowpoke | {} | m:golbat@3,0 hurtall:0.3 | healed:golbat
            tactical_retreat | zubat | {"retreatTicks":400} | mhp:0.3 hit:1 | effect:speed@mob
            intimidate_presence | tyranitar | {"chance":1,"weaknessTicks":400} | m:rattata@3,0 mscale:2 | effect:weakness@rattata
            alpha | zubat | {"chance":1} | | tag:torrador.alpha
            blinding_ink | shellder | {"chance":1,"blindnessTicks":400} | hit:2 | effect:blindness@player
            sap_tree | combee | {"chance":1} | b:oak_log@3,0,0..3,3,0 mhp:0.5 | healed:mob
            progressive_rage | tauros | {} | hit:3 | effect:strength@mob
            agility | zubat | {"retreatTicks":400} | mhp:0.3 hit:1 | effect:speed@mob
            glyph_pattern | unown | {"groupSpecies":["unown"],"chance":1,"ringChance":0,"wallBlocks":["minecraft:mossy_cobblestone"]} | b:mossy_cobblestone@4,0,-1..4,2,1 | moved:mob@2
            nature_traits | zubat | {} |
            ability_traits | zubat | {} |
            coraza | zubat | {} |
            mimikyu_disguise | mimikyu | {} | hit:1 | full:mob
            ditto_transform | ditto | {"chance":1} | m:zubat@3,0 | tag:ci_ditto_disguise
            wish_grant | jirachi | {} | night sneak look | effect:luck@player
            lunar_ward | lunatone | {} | night sleep | effect:regeneration@player
            """;
    /** Factories that add nothing here: config-only, trait appliers, Forge-only, unavailable. */
    static final Set<String> ADDS_NOTHING = Set.of("lineage_raid", "molt_decoy", "nature_traits", "ability_traits", "coraza");
    /** Passives that act without a start event (their effect is the world change). */
    static final Set<String> NO_START_EVENT = Set.of("weather_speed", "cocoon_horde", "ghost_fade", "melt_snow",
            "aggro_display", "pitfall", "arrival_fx", "smelt_ore", "alpha", "progressive_rage");
    /** Scene tokens played once the instincts are attached. */
    static final Set<String> LATE = Set.of("hit", "use", "carried", "throw", "call", "target", "flee", "at", "hurtall", "go", "hitby", "blast", "useitem");

    /**
     * One game serves every row, so each row must reset the world and player in stage and remove
     * its own entities afterwards, or the next row would inherit them.
     */
    static Host host;
    /**
     * Everything written to System.err after boot ends up here; a row reads only the part past the
     * length it noted before spawning, so older rows' output never counts against it.
     */
    static final StringBuffer log = new StringBuffer();
    /**
     * Filled by the start listener and never cleared, so an id counts as started if its start
     * event fired in any row so far, including an earlier row with the same id (predation and
     * press_buttons each have two rows).
     */
    static final Set<String> started = ConcurrentHashMap.newKeySet();

    /**
     * JUnit runs this once before any row; the error stream has to be wrapped before TestGame.boot
     * so that output from booting is captured as well.
     */
    @BeforeAll
    static void boot() {
        // The original stream is kept so that every byte is still printed as well as recorded.
        PrintStream err = System.err;
        // Autoflush is on; each byte is cast to a char, so only single-byte text such as the ERROR
        // and WARN markers is recorded as it was written.
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { err.write(b); log.append((char) b); }
        }, true));
        host = TestGame.boot();
        // Records the id of every instinct whose start event fires, for the check in
        // attachesAndActsWithoutFault.
        InstinctEvents.onStart(ctx -> { started.add(ctx.instinct()); return true; });
    }

    /**
     * Each stream element holds id, species, params, scene, expect and the row's 0-based position
     * in TABLE, which picks where in the world the row plays.
     */
    static Stream<Arguments> cases() {
        List<Arguments> out = new ArrayList<>();
        for (String line : TABLE.strip().split("\n")) {
            // Appending " | " guarantees at least five fields when trailing columns are empty:
            // "molt_decoy | zubat | {} |" becomes five pieces, the last two blank, and rows that
            // already have five fields simply gain an extra one that is ignored. A "|" inside the
            // params JSON would shift every later column.
            String[] c = (line + " | ").split("\\|");
            // out.size() is read before the add, so it equals this line's index.
            out.add(Arguments.of(c[0].trim(), c[1].trim(), c[2].trim(), c[3].trim(), c[4].trim(), out.size()));
        }
        return out.stream();
    }

    @Test
    void tableCoversEveryRegisteredId() {
        // Duplicate ids collapse into one entry, so a row repeated with other params neither helps
        // nor hurts coverage.
        Set<String> ids = new LinkedHashSet<>();
        cases().forEach(a -> ids.add((String) a.get()[0]));
        assertEquals(Behaviors.ids(), ids);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("cases")
    void attachesAndActsWithoutFault(String id, String species, String params, String scene, String expect, int row) {
        // Each row plays 150 blocks from the others, inside the loaded chunks.
        int ox = (row % 11) * 150 - 750, oz = (row / 11) * 150 - 750;
        // Worked example of the origin: row 23 gives ox = (23 % 11) * 150 - 750 = -600 and oz =
        // (23 / 11) * 150 - 750 = -450, and row 0 sits at (-750, -750). $X and $Z let params name
        // a point relative to the row, here six blocks east of M.
        params = params.replace("$X", String.valueOf(ox + 6)).replace("$Z", String.valueOf(oz));
        // Only the first word of the species column goes into the config ("rattata gender=male"
        // gives "rattata"); the full text, properties included, is used for the spawn below.
        // Params are pasted in as raw JSON.
        TestGame.writeBehaviors("{\"id\": \"" + id + "\", \"species\": [\"" + species.split(" ")[0] + "\"], \"params\": " + params + "}");
        // Reloading before the spawn makes this row's single-behavior config the one in force when
        // the Pokémon appears.
        host.run("/torrador reload");
        // Both marks fix where this row's output begins, so only log lines and effects produced
        // from here on are judged.
        int from = log.length(), fx = host.world.standinEffects.size();
        // The mob stands at the centre of block column (ox, oz), which is the point M that every
        // scene offset is measured from.
        PokemonEntity mon = TestGame.spawn(host, species + " level=30", ox + 0.5, oz + 0.5);
        // First pass: reset time, weather, dimension and the player, then play every token not
        // listed in LATE.
        stage(mon, scene, ox, oz, false);
        // Five ticks give the instincts time to attach before the tracker is read.
        host.tick(5);
        // The ids are copied now, before the late actions, so what is asserted is what attached at
        // spawn.
        List<String> attached = new ArrayList<>(BehaviorTracker.idsFor(mon));
        // Second pass plays only LATE tokens; hit tokens tick the game themselves, so all of that
        // happens before the baseline below.
        stage(mon, scene, ox, oz, true);
        // Baseline for the away and near expectations, taken after staging so that the player's
        // final position counts.
        double before = mon.method_5739(host.player);
        // Taken after both passes, so entities spawned by the scene are in it and damage from hit
        // tokens is already part of their recorded health.
        Map<class_1297, double[]> was = snapshot();
        host.tick(300);
        // First line of this row's output that carries ERROR, WARN or Exception, leaving out the
        // two messages that contain "molt_decoy unavailable" and "Coraza requires"; null when
        // there is none.
        String fault = log.substring(from).lines().filter(l -> l.contains(" ERROR ") || l.contains(" WARN ") || l.contains("Exception"))
                .filter(l -> !l.contains("molt_decoy unavailable") && !l.contains("Coraza requires")).findFirst().orElse(null);
        // Expectations are read before the cleanup below, since they look at entities that the
        // cleanup removes.
        String unmet = check(expect, mon, before, was, ox, oz, host.world.standinEffects.subList(fx, host.world.standinEffects.size()));
        // Every entity but the player gets method_31472, the same call the blast token uses to
        // make an entity gone; because this comes before the asserts, a failing row still leaves
        // an empty world for the next one.
        for (class_1297 e : host.world.method_27909()) if (e != host.player) e.method_31472();
        host.tick(2);

        // Rows in ADDS_NOTHING must attach nothing; every other row must attach exactly its own id
        // and no other.
        assertEquals(ADDS_NOTHING.contains(id) ? List.of() : List.of(id), attached);
        assertNull(fault);
        // Passive instincts in NO_START_EVENT are judged only by their world change, so they are
        // not required to fire a start event.
        if (!ADDS_NOTHING.contains(id) && !NO_START_EVENT.contains(id)) assertTrue(started.contains(id), id + " never started");
        assertNull(unmet, "expected " + unmet);
    }

    /** Position and health (-1 if not living) of each entity in the world. */
    static Map<class_1297, double[]> snapshot() {
        // Index 3 holds health, or -1 for entities that are not class_1309; check reads index 3
        // only for class_1309 entities.
        Map<class_1297, double[]> out = new HashMap<>();
        for (class_1297 e : host.world.method_27909()) {
            out.put(e, new double[] {e.method_23317(), e.method_23318(), e.method_23321(), e instanceof class_1309 l ? l.method_6032() : -1});
        }
        return out;
    }

    /** "player", "mob" (the instinct's Pokémon), a species name or an entity type id. */
    static List<class_1297> who(String name, PokemonEntity mon) {
        // "player" and "mob" always give exactly one entity; any other name gives every match,
        // which can be an empty list.
        if (name.equals("player")) return List.of(host.player);
        if (name.equals("mob")) return List.of(mon);
        List<class_1297> out = new ArrayList<>();
        // Scans every entity in the world, so helpers the scene spawned are found as well as the
        // mob itself.
        for (class_1297 e : host.world.method_27909()) if (is(e, name)) out.add(e);
        return out;
    }

    static boolean is(class_1297 e, String name) {
        // Pokémon match on species name, ignoring case, so "zubat" finds every Zubat, the mob
        // included; other entities match when their type is the one registered under the name,
        // such as "creeper".
        return e instanceof PokemonEntity p ? p.getPokemon().getSpecies().getName().equalsIgnoreCase(name)
                : e.method_5864() == class_7923.field_41177.method_10223(new class_2960(name));
    }

    /**
     * Returns the first expectation the world does not meet, or null. Who-tokens: see {@link #who}; entities that
     * came after the snapshot count from full health and from where they stand.
     */
    static String check(String expect, PokemonEntity mon, double before, Map<class_1297, double[]> was, int ox, int oz, List<String> effects) {
        // An empty expect column splits to a single empty token, which the "" case accepts, so
        // rows with no expectation pass on this part.
        for (String token : expect.split("\\s+")) {
            // Splitting on the first colon only keeps ids intact: "log:minecraft:light" gives
            // kv[1] = "minecraft:light". The part after the colon is then split on "@", so
            // "moved:mob@3" gives at = ["mob", "3"].
            String[] kv = token.split(":", 2), at = kv.length > 1 ? kv[1].split("@") : new String[0];
            String arg = kv.length > 1 ? kv[1] : "";
            boolean met = switch (kv[0]) {
                case "" -> true;
                // The mob's method_5739 value against the player must grow by more than 2 from the
                // baseline, and for near shrink by more than 2; a change of exactly 2 meets
                // neither.
                case "away" -> mon.method_5739(host.player) > before + 2;
                case "near" -> mon.method_5739(host.player) < before - 2;
                // Any effect line from this row that contains the text counts, so "log:heart" also
                // matches longer names that hold it.
                case "log" -> effects.stream().anyMatch(l -> l.contains(kv[1]));
                // Compares the whole block state, properties included:
                // is:lever[powered=true]@2,0,0 fails on an unpowered lever.
                case "is" -> host.world.method_8320(pos(at[1], ox, oz)) == block(at[0]);
                // Looks at item entities in the mob's box grown by 8, wherever they came from.
                case "drops" -> !host.world.method_18467(class_1542.class, mon.method_5829().method_1014(8)).isEmpty();
                case "item" -> host.world.method_18467(class_1542.class, mon.method_5829().method_1014(8)).stream()
                        .anyMatch(i -> i.method_6983().method_7909() == item(kv[1]));
                // Met when no item of that kind is left near the mob, for example after bait or
                // currency was taken.
                case "noitem" -> host.world.method_18467(class_1542.class, mon.method_5829().method_1014(8)).stream()
                        .noneMatch(i -> i.method_6983().method_7909() == item(kv[1]));
                case "not" -> host.world.method_8320(pos(at[1], ox, oz)) != block(at[0]);
                // hurt:player, healed:mob, unhurt:mob: some such entity's health went down / up, or none went down
                case "hurt", "healed", "unhurt" -> {
                    // The sign of the health change decides: a Zubat recorded at 10 and now at 8
                    // gives signum(-2) = -1, which counts as hurt; an entity missing from the
                    // snapshot is measured from method_6063.
                    boolean any = who(arg, mon).stream().anyMatch(e -> e instanceof class_1309 l
                            && Math.signum(l.method_6032() - (was.containsKey(e) ? was.get(e)[3] : l.method_6063())) == (kv[0].equals("healed") ? 1 : -1));
                    // For hurt and healed the token is met when some entity matched; for unhurt it
                    // is met only when none went down.
                    yield kv[0].equals("unhurt") != any;
                }
                // effect:poison@player: some such entity has the status effect
                case "effect" -> who(at[1], mon).stream().anyMatch(e -> e instanceof class_1309 l
                        && l.method_6026().stream().anyMatch(i -> i.method_5579().toString().equals("minecraft:" + at[0])));
                // moved:mob@3 / rose:mob@2 / across:mob@2: some such entity is n blocks from where it stood / n blocks
                // higher / n blocks away along the ground
                case "moved", "rose", "across" -> who(at[0], mon).stream().anyMatch(e -> {
                    // An entity that was not in the snapshot is measured from where it stands now,
                    // so it has moved and risen by zero.
                    double[] w = was.getOrDefault(e, new double[] {e.method_23317(), e.method_23318(), e.method_23321()});
                    double n = Double.parseDouble(at[1]);
                    return switch (kv[0]) {
                        // A negative n sets a floor instead: rose:mob@-3 is met as long as the mob
                        // ended no more than three blocks below its start.
                        case "rose" -> e.method_23318() - w[1] >= n;
                        case "across" -> Math.hypot(e.method_23317() - w[0], e.method_23321() - w[2]) >= n;
                        // The method_5649 value is compared with n * n, so moved:mob@3 needs at
                        // least 9.
                        default -> e.method_5649(w[0], w[1], w[2]) >= n * n;
                    };
                });
                // With no "@" the tag is looked for on the mob, so tag:torrador_dormant checks the
                // instinct's own Pokémon.
                case "tag" -> who(at.length > 1 ? at[1] : "mob", mon).stream().anyMatch(e -> e.method_5752().contains(at[0]));
                // more:zubat / fewer:rattata: the count of such entities went up / down
                case "more", "fewer" -> {
                    // The past count comes from the snapshot keys, so entities that appeared and
                    // vanished during the 300 ticks are not counted either way.
                    long now = who(arg, mon).size(), then = was.keySet().stream().filter(e -> is(e, arg)).count();
                    yield kv[0].equals("more") ? now > then : now < then;
                }
                // target:player: the mob's target is such an entity
                case "target" -> who(arg, mon).stream().anyMatch(e -> e == mon.method_5968());
                // count:kakuna@3: at least n such entities are in the world
                case "count" -> who(at[0], mon).size() >= Integer.parseInt(at[1]);
                // logs:entity.slime.squish@1: exactly n effect-log lines hold the text
                case "logs" -> effects.stream().filter(l -> l.contains(at[0])).count() == Long.parseLong(at[1]);
                // by:stick@player: an item of that kind lies within 2.5 blocks of some such entity
                case "by" -> who(at[1], mon).stream().anyMatch(e -> host.world.method_18467(class_1542.class, e.method_5829().method_1014(2.5)).stream()
                        .anyMatch(i -> i.method_6983().method_7909() == item(at[0])));
                // full:mob: some such entity is at full health
                case "full" -> who(arg, mon).stream().anyMatch(e -> e instanceof class_1309 l && l.method_6032() >= l.method_6063());
                // An unknown token throws, so a misspelt expectation fails the row instead of
                // being silently counted as met.
                default -> throw new IllegalArgumentException(token);
            };
            // Tokens are checked left to right and the first one that fails is reported; later
            // tokens are not evaluated.
            if (!met) return token;
        }
        return null;
    }

    /** Sets the scene around the mob at M = (ox, 64, oz): the world and player first, the actions once attached. */
    static void stage(PokemonEntity mon, String scene, int ox, int oz, boolean attached) {
        // The reset runs only in the first pass so that late actions cannot undo the scene set up
        // before attachment.
        if (!attached) {
            // 1000 is the baseline time; the night token moves it to 18000 through the same call.
            host.world.method_29199(1000);
            host.world.standinSetWeather(false, false);
            host.world.standinSetDimension(class_1937.field_25179);
            // Undoes a mount left by an earlier row's boat token, since the player is shared
            // between rows.
            if (host.player.method_5765()) host.player.method_5848();
            // x = ox - 3.5 puts the player 4 blocks west of the mob at ox + 0.5, as the table
            // header describes.
            host.player.method_5814(ox - 3.5, 64, oz + 0.5);
            host.player.method_6033(host.player.method_6063());
            // The list is copied first because effects are removed while it is being walked.
            for (class_1293 e : new ArrayList<>(host.player.method_6026())) host.player.method_6016(e.method_5579());  // none left from earlier rows
            host.player.method_6122(class_1268.field_5808, class_1799.field_8037);
            host.player.standinWakeUp();
            host.player.method_5660(false);
        }
        for (String token : scene.split("\\s+")) {
            // Phase is decided by the key before the colon: hit:3 runs only in the second pass and
            // b:... only in the first. The empty token from a blank scene is skipped.
            if (token.isEmpty() || LATE.contains(token.split(":")[0]) != attached) continue;
            String[] kv = token.split(":", 2);
            String arg = kv.length > 1 ? kv[1] : "";
            // Tokens without "@" leave at as a single element, so only cases that need a position
            // read at[1].
            String[] at = arg.split("@");
            switch (kv[0]) {
                case "night" -> host.world.method_29199(18000);
                case "rain" -> host.world.standinSetWeather(true, false);
                // Offsets are from M's centre at y 64: p:-5,0 places the player at ox - 4.5.
                case "p" -> { double[] d = nums(arg); host.player.method_5814(ox + 0.5 + d[0], 64, oz + 0.5 + d[1]); }
                // The argument is a fraction of method_6063, so php:0.5 leaves the player at half.
                case "php" -> host.player.method_6033(host.player.method_6063() * Float.parseFloat(arg));
                case "hold" -> host.player.method_6122(class_1268.field_5808, new class_1799(item(arg)));
                case "sneak" -> host.player.method_5660(true);
                case "sleep" -> host.player.standinSleep(host.player.method_24515());
                // Yaw is the atan2 angle of the offset to the mob minus 90 degrees: a mob due east
                // (dx = 4, dz = 0) gives -90. Pitch is fixed at 15.
                case "look" -> {
                    double dx = mon.method_23317() - host.player.method_23317(), dz = mon.method_23321() - host.player.method_23321();
                    host.player.method_36456((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
                    host.player.method_36457(15.0F);
                }
                case "boat" -> {
                    class_1297 boat = class_1299.standinBoat.method_5883(host.world);
                    // The boat spawns under the player's x and z at y 63.5, and the player rides
                    // it; the first-pass reset at the next row dismounts.
                    boat.method_5814(host.player.method_23317(), 63.5, host.player.method_23321());
                    host.world.method_8649(boat);
                    host.player.method_5873(boat, true);
                }
                case "owned" -> mon.standinSetOwner(host.player.method_5667());
                case "tag" -> mon.method_5780(arg);
                case "mhp" -> mon.method_6033(mon.method_6063() * Float.parseFloat(arg));
                case "mscale" -> mon.getPokemon().setScaleModifier(Float.parseFloat(arg));
                // "a..b" fills the box between two offsets, both ends included:
                // b:stone@6,3,-1..8,3,1 places 3 × 1 × 3 = 9 blocks. A single offset is used as
                // both ends, giving one block.
                case "b" -> {
                    String[] range = at[1].split("\\.\\.");
                    for (class_2338 p : class_2338.method_10097(pos(range[0], ox, oz), pos(range[range.length - 1], ox, oz))) {
                        host.world.method_8652(p, block(at[0]), 3);
                    }
                }
                case "m" -> {
                    double[] d = nums(at[1]);
                    // Underscores become spaces so properties can ride in one token:
                    // "rattata_gender=female" spawns "rattata gender=female level=20".
                    TestGame.spawn(host, at[0].replace('_', ' ') + " level=20", ox + 0.5 + d[0], oz + 0.5 + d[1]);
                }
                case "e" -> {
                    double[] d = nums(at[1]);
                    // The type is looked up by its registered id, so "creeper" and "iron_golem"
                    // work as given.
                    class_1297 e = class_7923.field_41177.method_10223(new class_2960(at[0])).method_5883(host.world);
                    e.method_5814(ox + 0.5 + d[0], 64, oz + 0.5 + d[1]);
                    host.world.method_8649(e);
                }
                case "guard" -> {  // guard:creeper@2,0: such an entity standing there is protected, as a burrowing mob is
                    // Only entities already spawned can be found, so a guard token must come after
                    // the e token it refers to; anything within 1 block horizontally of the offset
                    // is passed to SuffocationGuard.protect.
                    double[] d = nums(at[1]);
                    for (class_1297 e : who(at[0], mon)) {
                        // The cast to class_1308 fails with an exception for a matched entity of
                        // another kind.
                        if (Math.hypot(e.method_23317() - ox - 0.5 - d[0], e.method_23321() - oz - 0.5 - d[1]) < 1) SuffocationGuard.protect((class_1308) e);
                    }
                }
                case "item" -> {
                    double[] d = nums(at[1]);
                    // Items are dropped at y 64 at the given offset from M.
                    host.world.method_8649(new class_1542(host.world, ox + 0.5 + d[0], 64, oz + 0.5 + d[1], new class_1799(item(at[0]))));
                }
                case "carrion" -> {  // CobbleStrike offers carrion here
                    double[] d = nums(arg);
                    // The carrion entry carries its own until stamp from cobbleStrike; x, y and z
                    // go into that same entry.
                    class_2487 c = cobbleStrike(mon, "carrion", new class_2487());
                    c.method_10549("x", ox + 0.5 + d[0]);
                    c.method_10549("y", 64);
                    c.method_10549("z", oz + 0.5 + d[1]);
                }
                case "flee" -> {  // CobbleStrike makes it flee from the player, running east
                    // With no key, the returned tag is the whole cobblestrike record, so reaction
                    // and threat sit at its top level.
                    class_2487 cs = cobbleStrike(mon, null, null);
                    cs.method_10582("reaction", "FLEE");
                    cs.method_25927("threat", host.player.method_5667());
                    // The target ox + 14.5 is 14 blocks east of M, at speed 2.0.
                    mon.method_5942().method_6337(ox + 14.5, 64, oz + 0.5, 2.0);
                }
                case "hit" -> {
                    // Each hit deals 2.0 from the player and then ticks 10 times, so hit:3 takes
                    // 30 ticks before the snapshot and the 300-tick window start.
                    for (int i = 0; i < Integer.parseInt(arg); i++) {
                        mon.method_5643(host.world.method_48963().method_48812(host.player), 2.0F);
                        host.tick(10);
                    }
                }
                // The hit-result argument is passed as null.
                case "use" -> UseEntityCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808, mon, null);
                case "carried" -> {  // a hunter carries it off and climbs, and hovers there
                    PokemonEntity carrier = TestGame.spawn(host, "zubat level=40", ox + 0.5, oz + 0.5);
                    // The carrier targets the mob and the mob rides it; two ticks pass before the
                    // carrier is moved to y 70, six blocks above M.
                    carrier.method_5875(true);
                    carrier.method_5980(mon);
                    mon.method_5873(carrier, true);
                    host.tick(2);
                    carrier.method_5814(ox + 0.5, 70, oz + 0.5);
                }
                // The player tosses a fresh stack of the item rather than the held one.
                case "throw" -> host.player.method_7328(new class_1799(item(arg)), false);
                case "call" -> CrowdCalls.raise(host.player, arg, host.world.method_8510(), 600, 4);
                case "target" -> mon.method_5980(host.player);
                // Unlike the other offsets this one takes three numbers, the middle one added to y
                // 64: at:0,6,0 lifts the mob to y 70, just above a log column placed at
                // 0,0,0..0,5,0.
                case "at" -> { double[] d = nums(arg); mon.method_5814(ox + 0.5 + d[0], 64 + d[1], oz + 0.5 + d[2]); }
                case "useitem" -> UseItemCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808);
                case "hurtall" -> {
                    for (class_1297 e : host.world.method_27909()) {
                        // Only other Pokémon are scaled to the given fraction of method_6063; the
                        // mob itself and vanilla mobs keep their health.
                        if (e != mon && e instanceof PokemonEntity other) other.method_6033(other.method_6063() * Float.parseFloat(arg));
                    }
                }
                case "go" -> {  // go:dx,dz,speed sends it walking there
                    double[] d = nums(arg);
                    // The third number is the speed, so go:40,0,0.4 walks the mob 40 blocks east
                    // slowly.
                    mon.method_5942().method_6337(ox + 0.5 + d[0], 64, oz + 0.5 + d[1], d[2]);
                }
                case "dim" -> host.world.standinSetDimension(class_5321.method_29179(class_7924.field_41223, new class_2960(arg)));
                case "hitby" -> {  // hitby:creeper / hitby:creeper@player: the nearest such entity strikes the mob (or <who>)
                    // With "@who" the first entity that name matches is struck instead of the mob;
                    // both sides are cast to class_1309.
                    class_1309 victim = (class_1309) (at.length > 1 ? who(at[1], mon).get(0) : mon);
                    // The attacker is the match with the least method_5858 value to the victim,
                    // and the step throws when nothing matches.
                    class_1309 by = (class_1309) who(at[0], mon).stream().min(Comparator.comparingDouble(victim::method_5858)).orElseThrow();
                    victim.method_5643(host.world.method_48963().method_48812(by), 2.0F);
                }
                case "blast" -> {  // blast:creeper: the nearest such entity blows up by the mob, hurting it, and is gone
                    class_1297 by = who(arg, mon).stream().min(Comparator.comparingDouble(mon::method_5858)).orElseThrow();
                    // The mob takes 4.0 from the explosion source, then the attacker is removed.
                    mon.method_5643(host.world.method_48963().standinOf(class_8111.standinKey("explosion"), by, by), 4.0F);
                    by.method_31472();
                }
                // An unknown scene token throws, failing the row with the token in the message.
                default -> throw new IllegalArgumentException(token);
            }
        }
    }

    /** The CobbleStrike data of the mob, valid for 1000 ticks (or its {@code key} entry, set to {@code entry}). */
    static class_2487 cobbleStrike(PokemonEntity mon, String key, class_2487 entry) {
        // Without an entry the new record itself is returned for the caller to fill; with one, the
        // until stamp goes on the entry and the entry is stored under key.
        class_2487 cs = new class_2487(), out = entry == null ? cs : entry;
        // The stamp is the current method_8510 value plus 1000, which covers the 300-tick run.
        out.method_10544("until", host.world.method_8510() + 1000);
        if (key != null) cs.method_10566(key, entry);
        // The record is stored as "cobblestrike" in the mob's persistent data.
        Platform.persistentData(mon).method_10566("cobblestrike", cs);
        return out;
    }

    /** "oak_leaves" or "campfire[lit=false]". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static class_2680 block(String spec) {
        // Splitting on brackets and "=" gives "campfire[lit=false]" as ["campfire", "lit",
        // "false"]; fewer than three parts means the default state.
        String[] name = spec.split("[\\[\\]=]");
        class_2680 state = class_7923.field_41175.method_10223(new class_2960(name[0])).method_9564();
        if (name.length < 3) return state;
        for (class_2769 p : state.method_28501()) {
            if (!p.method_11899().equals(name[1])) continue;
            // A value matches when its toString equals the text, so the spec must spell the value
            // exactly as it prints.
            for (Object v : p.method_11898()) if (v.toString().equals(name[2])) return state.method_11657(p, (Comparable) v);
        }
        // Reached when the property or value name is not found, so a bad spec fails loudly instead
        // of falling back to the default state.
        throw new IllegalArgumentException(spec);
    }

    static class_1792 item(String id) {
        return class_7923.field_41178.method_10223(new class_2960(id));
    }

    static class_2338 pos(String csv, int ox, int oz) {
        double[] d = nums(csv);
        // Offsets are truncated to ints around block column (ox, oz) at y 64: "0,-1,0" names (ox,
        // 63, oz), the block under the mob.
        return new class_2338(ox + (int) d[0], 64 + (int) d[1], oz + (int) d[2]);
    }

    static double[] nums(String csv) {
        // Parts are not trimmed, so a space inside a coordinate list makes the parse throw.
        String[] p = csv.split(",");
        double[] out = new double[p.length];
        for (int i = 0; i < p.length; i++) out[i] = Double.parseDouble(p[i]);
        return out;
    }
}
