/*
 * Keeps a registry of behavior factories keyed by string id and fills it with the built-in
 * entries. Each factory receives a context and attaches goals, passives or both to a mob through
 * ctx.addGoal and ctx.addPassive, taking its settings from ctx.params(). Many factories first ask
 * ctx.pathfinder() for a class_1314 and add nothing when it returns null, while others build
 * directly from ctx.mob(). registerBuiltins has to run before get or ids can see the built-ins,
 * and its emptiness check means it only loads them into an empty registry. All state is static and
 * shared by every caller.
 */
package com.torrador.core;

import com.torrador.TorraDor;
import com.torrador.behavior.AerialHuntGoal;
import com.torrador.behavior.AffectionGiftGoal;
import com.torrador.behavior.AggroDisplayPassive;
import com.torrador.behavior.AlphaPassive;
import com.torrador.behavior.ArrivalFxPassive;
import com.torrador.behavior.AttachGoal;
import com.torrador.behavior.BaitFeedingGoal;
import com.torrador.behavior.BarterGoal;
import com.torrador.behavior.BedCompanionGoal;
import com.torrador.behavior.BefriendGoal;
import com.torrador.behavior.BlindingInkPassive;
import com.torrador.behavior.BoatEscortGoal;
import com.torrador.behavior.BurrowGoal;
import com.torrador.behavior.CampfireWarmthGoal;
import com.torrador.behavior.ChargeGoal;
import com.torrador.behavior.CleanerSymbioteGoal;
import com.torrador.behavior.ClimbLogGoal;
import com.torrador.behavior.CocoonHordePassive;
import com.torrador.behavior.CorazaPassive;
import com.torrador.behavior.CropWateringGoal;
import com.torrador.behavior.CrowdBegGoal;
import com.torrador.behavior.DefendYoungGoal;
import com.torrador.behavior.DittoTransformPassive;
import com.torrador.behavior.DreamEaterGoal;
import com.torrador.behavior.DriftloonCarryGoal;
import com.torrador.behavior.ExtinguishFireGoal;
import com.torrador.behavior.FairyRingPassive;
import com.torrador.behavior.FetchStickGoal;
import com.torrador.behavior.FleeFromPlayerGoal;
import com.torrador.behavior.FollowParentGoal;
import com.torrador.behavior.FollowPlayerGoal;
import com.torrador.behavior.FormationGoal;
import com.torrador.behavior.FrostWalkerPassive;
import com.torrador.behavior.GatheringGoal;
import com.torrador.behavior.GhostFadeBehavior;
import com.torrador.behavior.GlyphPatternGoal;
import com.torrador.behavior.GrabbedResponseGoal;
import com.torrador.behavior.GrazeGoal;
import com.torrador.behavior.GroupFusionGoal;
import com.torrador.behavior.HangFromLeavesGoal;
import com.torrador.behavior.HarassGoal;
import com.torrador.behavior.HealNearbyPlayerGoal;
import com.torrador.behavior.HeatShyBehavior;
import com.torrador.behavior.IceSlideGoal;
import com.torrador.behavior.IgniteFirePassive;
import com.torrador.behavior.IntimidatePresencePassive;
import com.torrador.behavior.KamikazeGoal;
import com.torrador.behavior.LeafNestGoal;
import com.torrador.behavior.LivingLanternPassive;
import com.torrador.behavior.LogFortGoal;
import com.torrador.behavior.LullabyGoal;
import com.torrador.behavior.LunarWardGoal;
import com.torrador.behavior.LureGoal;
import com.torrador.behavior.MagikarpFlopGoal;
import com.torrador.behavior.MagnetizeGoal;
import com.torrador.behavior.MarkTerritoryPassive;
import com.torrador.behavior.MateGoal;
import com.torrador.behavior.MeltSnowPassive;
import com.torrador.behavior.MimicTreeGoal;
import com.torrador.behavior.MimikyuDisguisePassive;
import com.torrador.behavior.MimikyuHideGoal;
import com.torrador.behavior.MoonHowlGoal;
import com.torrador.behavior.MothToFlameGoal;
import com.torrador.behavior.NaturalRivalryGoal;
import com.torrador.behavior.PackGoal;
import com.torrador.behavior.PettingGoal;
import com.torrador.behavior.PhantomHunterGoal;
import com.torrador.behavior.PitfallTrapPassive;
import com.torrador.behavior.PlayerSleepGoal;
import com.torrador.behavior.PollinateGoal;
import com.torrador.behavior.PredationGoal;
import com.torrador.behavior.PressButtonGoal;
import com.torrador.behavior.ProgressiveRagePassive;
import com.torrador.behavior.ResourceProductionPassive;
import com.torrador.behavior.RestGoal;
import com.torrador.behavior.RetaliatePassive;
import com.torrador.behavior.RoostGoal;
import com.torrador.behavior.SapTreeGoal;
import com.torrador.behavior.ScareCreepersPassive;
import com.torrador.behavior.ScavengeGoal;
import com.torrador.behavior.SeekShelterFromRainGoal;
import com.torrador.behavior.SharedBeehiveGoal;
import com.torrador.behavior.SheepdogHerdGoal;
import com.torrador.behavior.ShellUpGoal;
import com.torrador.behavior.SmeltOrePassive;
import com.torrador.behavior.SnowballPlayGoal;
import com.torrador.behavior.StaticDischargePassive;
import com.torrador.behavior.StealItemGoal;
import com.torrador.behavior.SteamVentPassive;
import com.torrador.behavior.SwarmGoal;
import com.torrador.behavior.SymbiosisGoal;
import com.torrador.behavior.TacticalRetreatGoal;
import com.torrador.behavior.ThreatResponseGoal;
import com.torrador.behavior.ToxicPuddlePassive;
import com.torrador.behavior.TreasureScentGoal;
import com.torrador.behavior.TreeGlideGoal;
import com.torrador.behavior.TunnelGoal;
import com.torrador.behavior.VillageGuardianGoal;
import com.torrador.behavior.WardenSenseGoal;
import com.torrador.behavior.WatchGoal;
import com.torrador.behavior.WaterVisitGoal;
import com.torrador.behavior.WeatherSpeedPassive;
import com.torrador.behavior.WishGrantGoal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1314;

/** Registro de comportamientos por id. */
public final class Behaviors {

    /**
     * Maps id to factory. LinkedHashMap keeps the order of the register calls, so ids() and the
     * final log line list entries in that order. A duplicate id never replaces the first factory.
     */
    private static final Map<String, BehaviorFactory> REGISTRY = new LinkedHashMap<>();
    /**
     * The molt_decoy factory sets this so its warning is logged at most once per run, however many
     * entries use that id. Nothing resets it.
     */
    private static boolean decoyUnavailableLogged = false;

    /**
     * Private constructor, so the class is never instantiated and is used only through its static
     * members.
     */
    private Behaviors() {
    }

    /**
     * The first registration of an id wins. putIfAbsent returns the existing factory when the id
     * is already taken, so a second register("pack", ...) keeps the original and only logs a
     * warning.
     */
    public static void register(String id, BehaviorFactory factory) {
        // A non-null return means the id was already present and the new factory was discarded.
        if (REGISTRY.putIfAbsent(id, factory) != null) {
            TorraDor.LOGGER.warn("[TorraDor] comportamiento duplicado en el registro: '{}'", id);
        }
    }

    /**
     * Returns null for an id that was never registered, so callers must handle a missing factory.
     */
    public static BehaviorFactory get(String id) {
        return REGISTRY.get(id);
    }

    /**
     * Returns a read-only view in registration order, not a snapshot. Ids registered later show up
     * in it, and trying to modify it throws UnsupportedOperationException.
     */
    public static Set<String> ids() {
        return Collections.unmodifiableSet(REGISTRY.keySet());
    }

    /** Carga los comportamientos incorporados al juego. Idempotente. */
    public static void registerBuiltins() {
        // Idempotence rests on the map being empty, so a second call returns here. Any earlier
        // register call also makes the map non-empty, and then none of the built-ins are loaded,
        // so this has to run before any other entry is registered.
        if (!REGISTRY.isEmpty()) {
            return;
        }

        // --- Fusión y linaje ---
        register("group_fusion", ctx -> {
            // One GroupFusionGoal instance is added as both a goal and a passive, so the two roles
            // share its state and do not work on separate copies.
            GroupFusionGoal fusion = new GroupFusionGoal(ctx.mob(), ctx.params());
            ctx.addGoal(fusion);
            ctx.addPassive(fusion);
        });
        // Esta clave no agrega goals ni pasivos.
        register("lineage_raid", ctx -> { });
        // No agrega nada; solo avisa una vez de que no está disponible.
        register("molt_decoy", ctx -> {
            // The flag is checked and set before logging, so only the first molt_decoy entry logs
            // and later ones run an empty body. This factory never adds a goal or a passive.
            if (!decoyUnavailableLogged) {
                decoyUnavailableLogged = true;
                TorraDor.LOGGER.warn("[TorraDor] molt_decoy unavailable: PRE capture/battle and all loot/XP paths are not accredited; no source or decoy is mutated.");
            }
        });

        // --- Movimiento ---
        register("burrow", ctx -> ctx.addGoal(new BurrowGoal(ctx.mob(), ctx.view(), ctx.params())));

        // --- Autoconservación ---
        register("flee_from_player", ctx -> {
            // Most factories below repeat this pattern. pathfinder() yields a class_1314 or null,
            // and null skips the entry silently, with no goal and no log line. The predation and
            // aerial_hunt checks differ because they warn.
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new FleeFromPlayerGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("extinguish_fire", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new ExtinguishFireGoal(mob, ctx.params()));
            }
        });
        register("seek_shelter_rain", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new SeekShelterFromRainGoal(mob, ctx.params()));
            }
        });
        register("heal_nearby_player", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new HealNearbyPlayerGoal(mob, ctx.params()));
            }
        });

        // --- Presencia ---
        register("lullaby", ctx -> ctx.addGoal(new LullabyGoal(ctx.mob(), ctx.view(), ctx.params())));
        // lullaby, dream_eat and the other factories that build from ctx.mob() skip the pathfinder
        // check, so they add their goal even when pathfinder() would return null.
        register("dream_eat", ctx -> ctx.addGoal(new DreamEaterGoal(ctx.mob(), ctx.view(), ctx.params())));
        // Passive-only factories like this one build from params alone and never consult
        // pathfinder(), so they attach to any mob the context supplies.
        register("weather_speed", ctx -> ctx.addPassive(new WeatherSpeedPassive(ctx.params())));
        register("mimic_tree", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new MimicTreeGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("tunnel", ctx -> ctx.addGoal(new TunnelGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("climb_logs", ctx -> ctx.addGoal(new ClimbLogGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("hang_from_leaves", ctx -> ctx.addGoal(new HangFromLeavesGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("roost", ctx -> ctx.addGoal(new RoostGoal(ctx.mob(), ctx.view(), ctx.params())));

        // --- Caza ---
        register("predation", ctx -> {
            // The set from getStringSet("prey") is the one passed to PredationGoal. The check
            // below treats an empty set the same as a missing key.
            Set<String> prey = ctx.params().getStringSet("prey");
            // The entry is dropped only when both keys are empty. For example, with prey absent
            // and vanillaPrey ["zombie"] the check passes, and the goal is built with an empty
            // prey set plus params that still carry vanillaPrey.
            if (prey.isEmpty() && ctx.params().getStringList("vanillaPrey").isEmpty()) {
                TorraDor.LOGGER.warn("[TorraDor] una entrada 'predation' no define 'prey'; se ignora.");
                return;
            }
            // The params are passed in whole next to the extracted prey set, so the goal receives
            // every other key as well.
            ctx.addGoal(new PredationGoal(ctx.mob(), ctx.view(), ctx.params(), prey));
        });
        register("aerial_hunt", ctx -> {
            // Unlike predation, only prey is checked here. A non-empty vanillaPrey list does not
            // keep the entry when prey is empty, so such an entry is logged and skipped.
            Set<String> prey = ctx.params().getStringSet("prey");
            if (prey.isEmpty()) {
                TorraDor.LOGGER.warn("[TorraDor] una entrada 'aerial_hunt' no define 'prey'; se ignora.");
                return;
            }
            ctx.addGoal(new AerialHuntGoal(ctx.mob(), ctx.view(), ctx.params(), prey));
        });
        register("grabbed_response", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new GrabbedResponseGoal(mob, ctx.params()));
            }
        });
        register("befriend", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new BefriendGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("crowd_beg", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new CrowdBegGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("steal_item", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new StealItemGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("fish_snatch", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                // This is the same StealItemGoal class as steal_item, built through the
                // constructor with an extra true argument. The two ids set up one goal type in
                // different ways.
                ctx.addGoal(new com.torrador.behavior.StealItemGoal(mob, ctx.view(), ctx.params(), true));
            }
        });
        register("graze", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new GrazeGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("pollinate", ctx -> ctx.addGoal(new PollinateGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("attach", ctx -> ctx.addGoal(new AttachGoal(ctx.mob(), ctx.view(), ctx.params())));
        // Same factory body as attach, so both ids produce an identical AttachGoal, each from its
        // own params.
        register("shellder_attach", ctx -> ctx.addGoal(new AttachGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("scavenge", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new ScavengeGoal(mob, ctx.view(), ctx.params()));
            }
        });

        // --- "Únicos de minecraft" ---
        register("cocoon_horde", ctx -> ctx.addPassive(new CocoonHordePassive(ctx.params())));
        register("ghost_fade", ctx -> ctx.addPassive(new GhostFadeBehavior(ctx.params())));
        register("drifloon_carry", ctx -> ctx.addGoal(new DriftloonCarryGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("threat_response", ctx -> {
            // Con respuesta "fight" no se agrega ningún goal.
            if ("fight".equalsIgnoreCase(ctx.params().getString("response", "flee"))) {
                return;
            }
            // Reached when response is anything other than "fight" in any letter case. With the
            // default "flee" or a value such as "hide", the goal is added if a pathfinder exists.
            // "FIGHT" returns above.
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new ThreatResponseGoal(mob, ctx.view(), ctx.params()));
            }
        });

        // --- Social ---
        register("pack", ctx -> {
            // The base PackGoal is always added. The cohesion goal below is an extra.
            ctx.addGoal(new PackGoal(ctx.mob(), ctx.view(), ctx.params()));
            // cohesionRange defaults to 0.0, so a missing key or a value of 0 or less adds one
            // goal. A value of 4.0 adds both PackGoal and PackGoal.Cohesion.
            if (ctx.params().getDouble("cohesionRange", 0.0) > 0.0) {
                // The cohesion goal gets the same mob, view and params as the base goal, so both
                // read one configuration.
                ctx.addGoal(new PackGoal.Cohesion(ctx.mob(), ctx.view(), ctx.params()));
            }
        });
        // Group membership comes from the groupSpecies string set, passed alongside the full
        // params. formation below reads the same key.
        register("swarm", ctx -> ctx.addGoal(new SwarmGoal(
                ctx.mob(), ctx.view(), ctx.params(), ctx.params().getStringSet("groupSpecies"))));
        register("formation", ctx -> ctx.addGoal(new FormationGoal(
                ctx.mob(), ctx.view(), ctx.params(), ctx.params().getStringSet("groupSpecies"))));
        register("player_sleep", ctx -> ctx.addGoal(new PlayerSleepGoal(ctx.mob(), ctx.view(), ctx.params())));

        // --- Ambiente ---
        register("rest", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new RestGoal(mob, ctx.view(), ctx.params()));
            }
        });
        // drink and bathe share WaterVisitGoal and differ only in the Mode argument. water_play
        // further down builds the same BATHE goal under another id.
        register("drink", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new WaterVisitGoal(mob, ctx.view(), ctx.params(), WaterVisitGoal.Mode.DRINK));
            }
        });
        register("bathe", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new WaterVisitGoal(mob, ctx.view(), ctx.params(), WaterVisitGoal.Mode.BATHE));
            }
        });
        register("seek_shade", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                // Reuses SeekShelterFromRainGoal through its three-argument form with "heat", so
                // seek_shade and seek_shelter_rain are one goal class with two settings.
                ctx.addGoal(new SeekShelterFromRainGoal(mob, ctx.params(), "heat"));
            }
        });

        // --- Reflexiva ---
        register("charge", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new ChargeGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("follow_player", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new FollowPlayerGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("defend_young", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new DefendYoungGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("follow_parent", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new FollowParentGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("mate", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new MateGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("press_buttons", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new PressButtonGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("melt_snow", ctx -> ctx.addPassive(new MeltSnowPassive(ctx.params())));
        register("aggro_display", ctx -> ctx.addPassive(new AggroDisplayPassive(ctx.params())));

        // --- Comportamientos del servidor ---
        register("pitfall", ctx -> ctx.addPassive(new PitfallTrapPassive(ctx.params())));
        register("retaliate", ctx -> ctx.addPassive(new RetaliatePassive(ctx.params())));
        register("arrival_fx", ctx -> ctx.addPassive(new ArrivalFxPassive(ctx.params())));
        register("lure", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new LureGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("magnetize", ctx -> ctx.addGoal(new MagnetizeGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("smelt_ore", ctx -> ctx.addPassive(new SmeltOrePassive(ctx.params())));
        register("heat_shy", ctx -> {
            // The passive is added before the pathfinder check. A mob without a class_1314 still
            // gets HeatShyBehavior but not the Stick goal.
            ctx.addPassive(new HeatShyBehavior(ctx.params()));
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                // Stick is built from the mob and params only, without the view that most goals
                // here receive.
                ctx.addGoal(new HeatShyBehavior.Stick(mob, ctx.params()));
            }
        });
        register("harass", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new HarassGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("kamikaze", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new KamikazeGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("watch", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new WatchGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("log_fort", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new LogFortGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("leaf_nest", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new LeafNestGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("gathering", ctx -> ctx.addGoal(new GatheringGoal(ctx.mob(), ctx.view(), ctx.params())));
        register("shell_up", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new ShellUpGoal(mob, ctx.view(), ctx.params()));
            }
        });

        // --- Rutas con valor del servidor ---
        register("living_lantern", ctx -> ctx.addPassive(new LivingLanternPassive(ctx.params())));
        register("steam_vent", ctx -> ctx.addPassive(new SteamVentPassive(ctx.params())));
        register("static_discharge", ctx -> ctx.addPassive(new StaticDischargePassive(ctx.params())));

        // --- Simulación ecológica ---
        register("mark_territory", ctx -> ctx.addPassive(new MarkTerritoryPassive(ctx.params())));
        register("fairy_ring", ctx -> ctx.addPassive(new FairyRingPassive(ctx.params())));
        register("frost_walker", ctx -> ctx.addPassive(new FrostWalkerPassive(ctx.params())));
        register("toxic_puddle", ctx -> ctx.addPassive(new ToxicPuddlePassive(ctx.params())));
        register("ignite_fire", ctx -> ctx.addPassive(new IgniteFirePassive(ctx.params())));
        register("scare_creepers", ctx -> ctx.addPassive(new ScareCreepersPassive(ctx.params())));

        // --- Rutas ---
        register("ice_slide", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new IceSlideGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("moon_howl", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new MoonHowlGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("moth_to_flame", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new MothToFlameGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("crop_watering", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new CropWateringGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("snowball_play", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new SnowballPlayGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("campfire_warmth", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new CampfireWarmthGoal(mob, ctx.view(), ctx.params()));
            }
        });

        // --- Presencia: conductas activas restantes ---
        register("phantom_hunter", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new PhantomHunterGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("warden_sense", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new WardenSenseGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("village_guardian", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new VillageGuardianGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("sheepdog_herd", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new SheepdogHerdGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("shared_beehive", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new SharedBeehiveGoal(mob, ctx.view(), ctx.params()));
            }
        });

        // --- Juego con el dueño ---
        register("water_play", ctx -> {
            // Built exactly like bathe, Mode.BATHE included, so the two ids differ only in the
            // params they are given.
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new WaterVisitGoal(mob, ctx.view(), ctx.params(), WaterVisitGoal.Mode.BATHE));
            }
        });
        register("petting", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new PettingGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("affection_gift", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new AffectionGiftGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("resource_production", ctx -> ctx.addPassive(new ResourceProductionPassive(ctx.params())));

        // --- Interacción con objetos y jugadores ---
        register("bait_feeding", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new BaitFeedingGoal(mob, ctx.view(), ctx.params()));
        });
        register("treasure_scent", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new TreasureScentGoal(mob, ctx.view(), ctx.params()));
        });
        register("barter", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new BarterGoal(mob, ctx.view(), ctx.params()));
        });
        register("fetch_stick", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new FetchStickGoal(mob, ctx.view(), ctx.params()));
        });
        register("bed_companion", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new BedCompanionGoal(mob, ctx.view(), ctx.params()));
        });

        // --- Nicho, movimiento propio y combate situacional ---
        register("symbiosis", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new SymbiosisGoal(mob, ctx.view(), ctx.params()));
        });
        register("natural_rivalry", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new NaturalRivalryGoal(mob, ctx.view(), ctx.params()));
        });
        // Adds only PackGoal.Cohesion, without the base PackGoal. It skips the cohesionRange check
        // that pack applies, so schooling gets the cohesion goal whatever that value is.
        register("schooling", ctx -> ctx.addGoal(new PackGoal.Cohesion(ctx.mob(), ctx.view(), ctx.params())));
        register("magikarp_flop", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new MagikarpFlopGoal(mob, ctx.view(), ctx.params()));
        });
        register("tree_glide", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new TreeGlideGoal(mob, ctx.view(), ctx.params()));
        });

        // --- Escolta, limpieza, retirada e intimidación ---
        register("boat_escort", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new BoatEscortGoal(mob, ctx.view(), ctx.params()));
        });
        register("cleaner_symbiote", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new CleanerSymbioteGoal(mob, ctx.view(), ctx.params()));
        });
        register("tactical_retreat", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new TacticalRetreatGoal(mob, ctx.view(), ctx.params()));
        });
        register("intimidate_presence", ctx -> ctx.addPassive(new IntimidatePresencePassive(ctx.params())));

        // --- Combate y patrones ---
        register("alpha", ctx -> ctx.addPassive(new AlphaPassive(ctx.params())));
        register("blinding_ink", ctx -> ctx.addPassive(new BlindingInkPassive(ctx.params())));
        register("sap_tree", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                ctx.addGoal(new SapTreeGoal(mob, ctx.view(), ctx.params()));
            }
        });
        register("progressive_rage", ctx -> ctx.addPassive(new ProgressiveRagePassive(ctx.params())));
        register("agility", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) {
                // Same class as tactical_retreat, selected by the extra "agility" argument.
                ctx.addGoal(new TacticalRetreatGoal(mob, ctx.view(), ctx.params(), "agility"));
            }
        });
        register("glyph_pattern", ctx -> ctx.addGoal(new GlyphPatternGoal(ctx.mob(), ctx.view(), ctx.params())));

        // --- Aplicadores de rasgos: sin goals ni pasivos aquí ---
        register("nature_traits", ctx -> { });
        // Like nature_traits, this is registered with an empty body, so get returns a factory for
        // this id that attaches nothing.
        register("ability_traits", ctx -> { });

        // --- Comportamientos con APIs de combate/transformación vanilla ---
        register("coraza", ctx -> {
            // supported() chooses the branch. When it is false, the warning is logged every time
            // an entry runs, unlike molt_decoy's single warning, and no passive is added. When it
            // is true, the passive also receives ctx.view(), which most passives do not.
            if (CorazaPassive.supported()) {
                ctx.addPassive(new CorazaPassive(ctx.view(), ctx.params()));
            } else {
                TorraDor.LOGGER.warn("[TorraDor] Coraza requires Forge/NeoForge damage events; unavailable on Fabric.");
            }
        });
        register("mimikyu_disguise", ctx -> {
            class_1314 mob = ctx.pathfinder();
            // Returns before anything is built, so with a null pathfinder the mob gets neither the
            // disguise passive nor the hide goal.
            if (mob == null) return;
            // This single disguise instance is registered as a passive and also handed to
            // MimikyuHideGoal, so the goal and the passive share its state.
            MimikyuDisguisePassive disguise = new MimikyuDisguisePassive(ctx.view(), ctx.params());
            ctx.addPassive(disguise);
            ctx.addGoal(new MimikyuHideGoal(mob, disguise, ctx.params()));
        });
        // Passive-only, so no pathfinder check applies.
        register("ditto_transform", ctx -> ctx.addPassive(new DittoTransformPassive(ctx.params())));
        register("wish_grant", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new WishGrantGoal(mob, ctx.view(), ctx.params()));
        });
        register("lunar_ward", ctx -> {
            class_1314 mob = ctx.pathfinder();
            if (mob != null) ctx.addGoal(new LunarWardGoal(mob, ctx.view(), ctx.params()));
        });

        // Logs the count and the ids in registration order. It runs only on the call that actually
        // loaded the built-ins, because repeated calls return at the emptiness check.
        TorraDor.LOGGER.info("[TorraDor] {} comportamientos registrados: {}",
                REGISTRY.size(), REGISTRY.keySet());
    }
}
