/*
 * Registers the mod's chat commands on a Brigadier dispatcher and implements each handler as a
 * static method. The trees are: two dittoform entries, and an admin /torrador tree whose
 * subcommands cover config reload and toggling, performance diagnostics and simulation, stress
 * tests, forced triggers, a debug overlay, animation listings, state markers and a per-instinct
 * profiler. Each handler reads its arguments from the context and calls into core classes such as
 * CIConfig, PerfGovernor, AmbientQuota, StressTest, BehaviorTracker and InstinctProfiler. It
 * replies through say with text built by tr. Handlers return 0 when they refuse and a positive
 * count or 1 when they act. The info, trigger and marks handlers share target to pick which
 * Pokemon near the source they work on.
 */
package com.torrador;

import com.torrador.behavior.CorazaPassive;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.AmbientQuota;
import com.torrador.core.BattleGate;
import com.torrador.core.BehaviorEntry;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.Behaviors;
import com.torrador.core.ConfigReload;
import com.torrador.core.ConfigValidator;
import com.torrador.core.DebugOverlay;
import com.torrador.core.Dormancy;
import com.torrador.core.ForceTrigger;
import com.torrador.core.InstinctKind;
import com.torrador.core.InstinctProfiler;
import com.torrador.core.NearPlayerGate;
import com.torrador.core.Params;
import com.torrador.core.PerfGovernor;
import com.torrador.core.PokemonView;
import com.torrador.core.StressTest;
import com.torrador.util.Anim;
import com.torrador.util.DittoForm;
import com.torrador.util.StateMarks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CICommands {
    /**
     * Half-size of the search box in target, the upper bound on ray length there, and, squared to
     * 256, the starting best distance, so the nearest-mob pick stays within 16 blocks.
     */
    private static final double INFO_RADIUS = 16.0;
    /**
     * Length of the window given to ForceTrigger.arm. The chat texts call it 10 s, which is 200
     * ticks at the standard 20 ticks per second, so both must change together.
     */
    private static final int TRIGGER_TICKS = 200;
    /**
     * Only this many validation problems go to chat; the header still reports the full count.
     */
    private static final int MAX_PROBLEMS_IN_CHAT = 8;
    /**
     * Prefix that tr prepends to every key: tr("perf.line", ...) looks up
     * "commands.torrador.perf.line". Some handlers spell out the full key literally instead, so
     * renaming it means updating both styles.
     */
    private static final String K = "commands.torrador.";

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private CICommands() {
    }

    /**
     * Copies Behaviors.ids into a TreeSet, so suggestions are sorted and free of duplicates.
     * Because it is rebuilt on every request, ids added by a reload appear without re-registering.
     */
    private static final SuggestionProvider<class_2168> INSTINCTS = (ctx,
            builder) -> class_2172.method_9265(new TreeSet<>(Behaviors.ids()), builder);

    /**
     * Must be called with the dispatcher before any command can run. Every /torrador branch
     * inherits the root's level-2 requirement. The perf simulate, stress and toggle branches add a
     * second requires check against CIConfig.configOpLevel(). That value is read inside the
     * lambda, so a changed config level applies on the next check.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /dittoform and /ci_dittoform are top-level and need no permission
        // (the /torrador namespace stays admin-only).
        dispatcher.register(class_2170.method_9247("dittoform")
                .executes(ctx -> dittoForm(ctx, 0))
                .then(class_2170.method_9244("slot", IntegerArgumentType.integer(0, 6))
                        .executes(ctx -> dittoForm(ctx, IntegerArgumentType.getInteger(ctx, "slot")))));
        // Unlike /dittoform, this tree has no executes at its root, so the slot argument is
        // mandatory here.
        dispatcher.register(class_2170.method_9247("ci_dittoform")
                .then(class_2170.method_9244("slot", IntegerArgumentType.integer(0, 6))
                        .executes(ctx -> dittoForm(ctx, IntegerArgumentType.getInteger(ctx, "slot")))));

        // Subcommands without their own requires (info, perf, trigger, debug, animations, marks,
        // profile) are open to anyone who passes the level-2 check on this node.
        dispatcher.register(class_2170.method_9247("torrador")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("reload").executes(CICommands::reload))
                .then(class_2170.method_9247("info").executes(CICommands::info))
                // Diagnostics: `perf` reports governor decisions; `perf simulate`
                // overrides the measured headroom/players so the adaptive
                // throttle can be exercised (`off` returns to measured values).
                .then(class_2170.method_9247("perf").executes(CICommands::perf)
                        .then(class_2170.method_9247("simulate")
                                .requires(source -> source.method_9259(CIConfig.configOpLevel()))
                                .then(class_2170.method_9247("off").executes(ctx -> simulate(ctx, -1.0, -1)))
                                .then(class_2170.method_9244("headroom", DoubleArgumentType.doubleArg(0, 1))
                                        .executes(ctx -> simulate(ctx, DoubleArgumentType.getDouble(ctx, "headroom"), -1))
                                        .then(class_2170.method_9244("players", IntegerArgumentType.integer(0, 1000))
                                                .executes(ctx -> simulate(ctx,
                                                        DoubleArgumentType.getDouble(ctx, "headroom"),
                                                        IntegerArgumentType.getInteger(ctx, "players")))))))
                .then(class_2170.method_9247("stress")
                        .requires(source -> source.method_9259(CIConfig.configOpLevel()))
                        .then(class_2170.method_9247("start")
                                .then(class_2170.method_9244("scenario", StringArgumentType.word())
                                        .suggests(SCENARIOS)
                                        .executes(ctx -> stressStart(ctx, 100, 60))
                                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 400))
                                                .executes(ctx -> stressStart(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "count"), 60))
                                                .then(class_2170.method_9244("seconds",
                                                        IntegerArgumentType.integer(5, 600))
                                                        .executes(ctx -> stressStart(ctx,
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                IntegerArgumentType.getInteger(ctx, "seconds")))))))
                        .then(class_2170.method_9247("stop").executes(CICommands::stressStop)))
                .then(class_2170.method_9247("toggle")
                        .requires(source -> source.method_9259(CIConfig.configOpLevel()))
                        .then(class_2170.method_9244("instinct", StringArgumentType.word())
                                .suggests(INSTINCTS)
                                .executes(ctx -> toggle(ctx, null))
                                .then(class_2170.method_9247("on").executes(ctx -> toggle(ctx, true)))
                                .then(class_2170.method_9247("off").executes(ctx -> toggle(ctx, false)))))
                .then(class_2170.method_9247("trigger")
                        .then(class_2170.method_9244("instinct", StringArgumentType.word())
                                .suggests(INSTINCTS)
                                .executes(CICommands::trigger)))
                .then(class_2170.method_9247("debug").executes(CICommands::debug))
                // What would play, per instinct, for this install.
                .then(class_2170.method_9247("animations")
                        .executes(ctx -> animations(ctx, null))
                        .then(class_2170.method_9244("instinct", StringArgumentType.word())
                                .suggests(INSTINCTS)
                                .executes(ctx -> animations(ctx, StringArgumentType.getString(ctx, "instinct")))))
                // Manual state markers on the targeted Pokemon.
                .then(class_2170.method_9247("marks")
                        .executes(ctx -> marks(ctx, null, null))
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("marker", StringArgumentType.word())
                                        .executes(ctx -> marks(ctx, true, StringArgumentType.getString(ctx, "marker")))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("marker", StringArgumentType.word())
                                        .executes(ctx -> marks(ctx, false, StringArgumentType.getString(ctx, "marker"))))))
                // Which instinct eats the CPU budget.
                .then(class_2170.method_9247("profile")
                        .then(class_2170.method_9247("start").executes(CICommands::profileStart))
                        .then(class_2170.method_9247("stop").executes(CICommands::profileStop))
                        .then(class_2170.method_9247("show").executes(CICommands::profileShow))));
    }

    /**
     * The slot is 0 when /dittoform is typed bare, and 0 to 6 otherwise. The command result is 1
     * only when DittoForm.use reports success.
     */
    private static int dittoForm(CommandContext<class_2168> ctx, int slot) {
        class_3222 player = ctx.getSource().method_44023();
        // A non-player source yields null here, and the command stops before DittoForm is touched.
        if (player == null) {
            ctx.getSource().method_9213(class_2561.method_48321("torrador.dittoform.player_only",
                    "Only a player can use /dittoform."));
            return 0;
        }
        return DittoForm.use(player, slot) ? 1 : 0;
    }

    /**
     * Builds a component from the prefixed key, the English fallback text and the %s arguments,
     * which fill the placeholders in order.
     */
    private static class_2561 tr(String key, String fallback, Object... args) {
        return class_2561.method_48322(K + key, fallback, args);
    }

    /**
     * The message is captured in a supplier with false as the second argument. reload and toggle
     * call method_9226 directly with true instead.
     */
    private static void say(class_2168 source, class_2561 message) {
        source.method_9226(() -> message, false);
    }

    /** Governor state, the last minute's load and held-back starts, and the ambient budget. */
    private static int perf(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // The governor flag comes from CIConfig, while every other value is read live from
        // PerfGovernor and Dormancy at the moment the command runs.
        say(source, tr("perf.line",
                "[TorraDor] governor %s | load %s | TPS %s | watched bosses %s | heavy running %s/%s | dormant %s",
                CIConfig.perfEnabled() ? "on" : "off",
                PerfGovernor.load().name(),
                String.format(Locale.ROOT, "%.1f", PerfGovernor.tps()),
                PerfGovernor.bossZones(),
                PerfGovernor.activeHeavy(),
                CIConfig.maxActiveHeavy(),
                Dormancy.count()));
        // What the trailing minute cost and what was held back from firing.
        long[] blocked = PerfGovernor.lastWindow();
        // Seconds spent in the normal, throttled and critical states during the trailing minute,
        // in slots 0, 1 and 2.
        int[] secs = PerfGovernor.lastLoadSeconds();
        say(source, tr("perf.window",
                "[TorraDor] last minute: normal %ss, throttled %ss, critical %ss | starts held back: boss %s, critical(near) %s, critical(far) %s, throttled(far) %s, cap(player) %s, cap(server) %s",
                secs[0], secs[1], secs[2], blocked[0], blocked[1], blocked[2], blocked[3], blocked[4], blocked[5]));
        // This snapshot feeds only the ambient line; headroomLine reads its own limits afterwards.
        AmbientQuota.Limits limits = AmbientQuota.limits();
        // Running count per kind against its per-player cap (kinds without a cap are skipped).
        StringBuilder caps = new StringBuilder();
        // For example, a kind with a cap of 3 and 2 running adds " | running <key> 2/3" to the
        // line.
        for (InstinctKind kind : InstinctKind.values()) {
            int cap = InstinctKind.maxActivePerPlayer(kind);
            if (cap > 0) {
                caps.append(" | running ").append(kind.key()).append(' ')
                        .append(PerfGovernor.activeOfKind(kind)).append('/').append(cap);
            }
        }
        say(source, tr("perf.kinds",
                "[TorraDor] ambient: hanging %s in %s areas (busiest %s/%s, target %s) | kind caps held back %s starts%s",
                AmbientQuota.total(), AmbientQuota.areas(), AmbientQuota.busiestArea(),
                limits.maxPerArea(), limits.targetPerArea(), blocked[6], caps.toString()));
        // This line comes last and is shared with simulate, so both commands report the same
        // headroom view.
        say(source, headroomLine());
        return 1;
    }

    /**
     * Reads fresh limits on each call. The SIMULATED tag marks output taken while an override from
     * simulate is active.
     */
    private static class_2561 headroomLine() {
        AmbientQuota.Limits now = AmbientQuota.limits();
        return tr("perf.headroom",
                "[TorraDor] headroom %s (smoothed %s ms/tick, %s players%s) -> ambient scale %s: target %s, max %s per area, %s per player, fill %s",
                fmt2(PerfGovernor.headroom()), fmt2(PerfGovernor.msptSmoothed()),
                PerfGovernor.players(), PerfGovernor.simulating() ? ", SIMULATED" : "",
                fmt2(AmbientQuota.scale()), now.targetPerArea(), now.maxPerArea(),
                now.maxPerPlayer(), fmt2(now.fillChance()));
    }

    /**
     * Locale.ROOT keeps the decimal point as '.' whatever the server locale is: 0.5 becomes
     * "0.50".
     */
    private static String fmt2(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Overrides the measured headroom and player count (-1, -1 turns the override off). */
    private static int simulate(CommandContext<class_2168> ctx, double headroom, int players) {
        PerfGovernor.simulate(headroom, players);
        AmbientQuota.refresh();
        say(ctx.getSource(), headroomLine());
        return 1;
    }

    /**
     * Offers scenario keys in the enum's declaration order, unsorted unlike INSTINCTS. It is
     * declared below register, but static fields are set when the class loads, before register can
     * run.
     */
    private static final SuggestionProvider<class_2168> SCENARIOS = (ctx,
            builder) -> class_2172
                    .method_9264(Arrays.stream(StressTest.Scenario.values()).map(StressTest.Scenario::key),
                            builder);

    /**
     * Without the optional arguments the defaults from register apply: 100 Pokemon and 60 seconds.
     */
    private static int stressStart(CommandContext<class_2168> ctx, int count, int seconds) {
        class_2168 source = ctx.getSource();
        StressTest.Scenario scenario = StressTest.Scenario.parse(StringArgumentType.getString(ctx, "scenario"));
        // Parse returns null for an unrecognised word, so the command refuses before anything is
        // spawned.
        if (scenario == null) {
            source.method_9213(tr("stress.scenario", "Unknown scenario (cocoons, leafborn, others, all, grove)."));
            return 0;
        }
        // A non-player source, such as the console, passes a null player to StressTest.start.
        class_3222 player = source.method_9228() instanceof class_3222 sp ? sp : null;
        // StressTest.start returns a refusal message, or null when the run began. Only the null
        // case leads to the started text.
        class_2561 refused = StressTest.start(source.method_9225(), class_2338.method_49638(source.method_9222()),
                player, scenario, count, seconds);
        if (refused != null) {
            source.method_9213(refused);
            return 0;
        }
        say(source, tr("stress.started",
                "Stress test started: %s, up to %s Pokemon around you, %s s of measurement after 5 s of baseline. It removes everything it creates. Stay near the spot (loaded chunks).",
                scenario.key(), Math.min(count, 400), seconds));
        return 1;
    }

    /**
     * The running flag is read before stop, because stop ends the run. The "removed" line is sent
     * only when no run was active, which is when the call just clears leftover test Pokemon. The
     * result is always 1.
     */
    private static int stressStop(CommandContext<class_2168> ctx) {
        boolean wasRunning = StressTest.running();
        int removed = StressTest.stop(ctx.getSource().method_9211());
        if (!wasRunning) {
            say(ctx.getSource(), tr("stress.cleared", "Removed %s Pokemon created by the test.", removed));
        }
        return 1;
    }

    /**
     * If CIConfig.load fails, nothing is reattached and the command returns 0. On success,
     * behaviours are reattached across the server, the ok message goes to other operators too, and
     * validation warnings follow. The result is the entry count, so a valid but empty config also
     * returns 0.
     */
    private static int reload(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        if (!CIConfig.load()) {
            source.method_9213(class_2561.method_43471("commands.torrador.reload.fail"));
            return 0;
        }
        int reattached = ConfigReload.reattachAll(source.method_9211());
        int entries = CIConfig.entries().size();
        source.method_9226(
                () -> class_2561.method_43469("commands.torrador.reload.ok", entries, reattached), true);
        reportProblems(source);
        return entries;
    }

    /** Shows the first validation problems in chat; the full list is in the log. */
    private static void reportProblems(class_2168 source) {
        // With no problems, nothing is printed, not even the header.
        List<ConfigValidator.Problem> problems = CIConfig.problems();
        if (problems.isEmpty()) {
            return;
        }
        // The header states the full count. With 12 problems it says 12, while the loop below
        // prints only the first 8.
        say(source, tr("validate.header", "behaviors.json: %s warnings (all of them are in the log):", problems.size())
                .method_27661().method_27692(class_124.field_1065));
        for (int i = 0; i < Math.min(MAX_PROBLEMS_IN_CHAT, problems.size()); i++) {
            class_2561 line = class_2561.method_43470("  - ")
                    .method_10852(problems.get(i).component()).method_27692(class_124.field_1054);
            say(source, line);
        }
    }

    /**
     * When no Pokemon is targeted, info sends the none message and returns 0.
     */
    private static int info(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        class_1308 mob = target(source);
        if (mob == null) {
            source.method_9213(class_2561.method_43471("commands.torrador.info.none"));
            return 0;
        }
        PokemonView view = PokemonView.resolve(mob);
        // An unresolved view shows "?" for species. Types also show "?" when the list is empty.
        String species = view == null ? "?" : String.join(", ", view.ids());
        String types = view == null || view.types().isEmpty() ? "?" : String.join(", ", view.types());
        say(source, class_2561.method_43469("commands.torrador.info.header", species, types));

        // Ids come from what BehaviorTracker currently has attached to this mob, not from the
        // config file.
        List<String> ids = BehaviorTracker.idsFor(mob);
        if (ids.isEmpty()) {
            say(source, class_2561.method_43471("commands.torrador.info.empty"));
        } else {
            for (String id : ids) {
                say(source, class_2561.method_43470("  - " + id));
            }
        }
        return 1;
    }

    /**
     * Steps in order: check that the id is registered, read the user's behaviors.json, collect its
     * entries for that id, choose the new state, apply the Coraza guard, write "enabled" to every
     * match, save, then reattach. Any failed read or save reuses the reload failure text, and
     * nothing is reattached. The result is the number of entries changed.
     */
    private static int toggle(CommandContext<class_2168> ctx, Boolean forced) {
        class_2168 source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "instinct");
        if (Behaviors.get(id) == null) {
            source.method_9213(tr("unknown", "Unknown instinct: %s", id));
            return 0;
        }
        JsonObject root;
        try {
            root = CIConfig.readUserRoot();
        } catch (Exception e) {
            source.method_9213(
                    class_2561.method_43471("commands.torrador.reload.fail"));
            return 0;
        }
        List<JsonObject> matches = new ArrayList<>();
        // Only objects with an "id" inside the top-level "behaviors" array are considered. A
        // registered id with no such entry is reported as coming from elsewhere.
        if (root.has("behaviors") && root.get("behaviors").isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray("behaviors")) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")
                        && id.equals(e.getAsJsonObject().get("id").getAsString())) {
                    matches.add(e.getAsJsonObject());
                }
            }
        }
        if (matches.isEmpty()) {
            source.method_9213(tr("toggle.none",
                    "%s has no entries in behaviors.json (it may come from a compat pack).", id));
            return 0;
        }
        // Without on/off: disable if any entry is enabled (a missing "enabled" counts as enabled), else enable.
        boolean target = forced != null ? forced
                : matches.stream().noneMatch(o -> !o.has("enabled") || o.get("enabled").getAsBoolean());
        // The guard applies only when enabling, so Coraza can still be switched off anywhere. It
        // runs before any entry is modified, so a refusal leaves the file untouched.
        if (target && "coraza".equals(id) && !CorazaPassive.supported()) {
            source.method_9213(
                    class_2561.method_43470("Coraza is only available on Forge/NeoForge."));
            return 0;
        }
        // Every match gets the same value, so entries that disagreed before end up uniform.
        for (JsonObject o : matches) {
            o.addProperty("enabled", target);
        }
        if (!CIConfig.saveRoot(root)) {
            source.method_9213(class_2561.method_43471("commands.torrador.reload.fail"));
            return 0;
        }
        // Reattaching after the save puts the new state into effect on loaded mobs. The count it
        // returns is not used here, unlike in reload.
        ConfigReload.reattachAll(source.method_9211());
        source.method_9226(() -> tr(target ? "toggle.on" : "toggle.off",
                target ? "%s enabled (%s entries)." : "%s disabled (%s entries).",
                id, matches.size()), true);
        return matches.size();
    }

    /**
     * The refusals come in order: no target, the instinct is not attached to this mob, then the
     * instinct is not a goal. Only after all three pass is ForceTrigger armed.
     */
    private static int trigger(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "instinct");
        class_1308 mob = target(source);
        if (mob == null) {
            source.method_9213(
                    class_2561.method_43471("commands.torrador.info.none"));
            return 0;
        }
        if (!BehaviorTracker.idsFor(mob).contains(id)) {
            source.method_9213(tr("trigger.missing", "This Pokemon does not have %s (it has: %s).",
                    id, String.join(", ", BehaviorTracker.idsFor(mob))));
            return 0;
        }
        // Only instincts implemented as a BattleGate goal (possibly wrapped
        // in a NearPlayerGate) can be forced.
        boolean isGoal = false;
        // Only one NearPlayerGate layer is unwrapped before the BattleGate test. The loop keeps
        // going after a match, which does not change the result.
        for (class_1352 goal : BehaviorTracker.goalsOf(mob)) {
            class_1352 inner = goal instanceof NearPlayerGate near
                    ? near.delegate()
                    : goal;
            if (inner instanceof BattleGate gate && gate.instinct().equals(id)) {
                isGoal = true;
            }
        }
        if (!isGoal) {
            source.method_9213(tr("trigger.passive",
                    "%s is a passive or reactive instinct: it cannot be forced, it reacts on its own.", id));
            return 0;
        }
        // The display name is captured now, so the delayed callback reports the name as it was
        // when armed.
        String name = mob.method_5477().getString();
        // Reports back to the command source once the instinct starts or the window runs out.
        ForceTrigger.arm(mob, id, TRIGGER_TICKS, (pokemon, started) -> say(source, started
                ? tr("trigger.started", "%s started on %s.", id, name)
                        .method_27661().method_27692(class_124.field_1060)
                : tr("trigger.failed",
                        "%s did not start on %s in 10 s: its own conditions were not met (target, water, tree...).",
                        id, name)
                        .method_27661().method_27692(class_124.field_1065)));
        say(source, tr("trigger.armed", "Trying %s on %s for 10 s...", id, name));
        return 1;
    }

    /**
     * Only a player entity can hold the overlay. DebugOverlay.toggle returns the new state, which
     * picks the on or off text.
     */
    private static int debug(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        if (source.method_9228() instanceof class_3222 player) {
            boolean on = DebugOverlay.toggle(player);
            say(source, on
                    ? tr("debug.on", "Instinct overlay on (green = running).")
                    : tr("debug.off", "Instinct overlay off."));
            return 1;
        }
        source.method_9213(tr("player_only", "Only a player can use this."));
        return 0;
    }

    /** Lists the animation names each instinct asks for, from its configured entries or else its defaults. */
    private static int animations(CommandContext<class_2168> ctx, String only) {
        class_2168 source = ctx.getSource();
        Map<String, Set<String>> byId = new LinkedHashMap<>();
        for (String id : new TreeSet<>(Behaviors.ids())) {
            if (only != null && !only.equals(id)) {
                continue;
            }
            byId.put(id, new LinkedHashSet<>());
        }
        // Entries whose id is not in the map, whether filtered out or unregistered, are skipped
        // because get returns null.
        for (BehaviorEntry entry : CIConfig.entries()) {
            Set<String> names = byId.get(entry.id);
            if (names != null) {
                names.addAll(Anim.namesFor(entry.id, entry.params));
            }
        }
        if (byId.isEmpty()) {
            source.method_9213(tr("unknown", "Unknown instinct: %s", only));
            return 0;
        }
        say(source, tr("animations.header", "Animations each instinct asks the poser for (first one found plays):"));
        for (Map.Entry<String, Set<String>> e : byId.entrySet()) {
            // With no configured entries, the defaults for empty params are shown. The
            // LinkedHashSet keeps their order.
            Set<String> names = e.getValue().isEmpty()
                    ? new LinkedHashSet<>(Anim.namesFor(e.getKey(), Params.EMPTY))
                    : e.getValue();
            say(source, class_2561.method_43470(e.getKey() + ": ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(String.join(", ", names))
                            .method_27692(class_124.field_1068)));
        }
        return byId.size();
    }

    /** Optionally adds or removes a marker on the targeted Pokemon, then shows its form, markers and aspects. */
    private static int marks(CommandContext<class_2168> ctx, Boolean set, String marker) {
        class_2168 source = ctx.getSource();
        class_1308 mob = target(source);
        if (mob == null) {
            // The literal 16 in this text is separate from INFO_RADIUS, so changing the radius
            // does not change this message.
            source.method_9213(tr("marks.none", "No Pokemon within %s blocks.", 16));
            return 0;
        }
        if (set != null) {
            if (set) {
                StateMarks.mark(mob, marker);
            } else {
                StateMarks.unmark(mob, marker);
            }
        }
        // The array is read positionally: slot 0 is shown as the Pokemon aspects and slot 1 as the
        // entity aspects.
        Set<String>[] aspects = CobblemonBridge.readAspects(mob);
        say(source, tr("marks.line",
                "[TorraDor] %s | form %s | markers %s | pokemon aspects %s | entity aspects %s%s",
                mob.method_5476().getString(),
                CobblemonBridge.formName(mob),
                StateMarks.all(mob),
                aspects[0], aspects[1],
                CobblemonBridge.aspectsUnavailable()
                        ? " | ASPECT PROVIDER UNAVAILABLE" : ""));
        return StateMarks.all(mob).size();
    }

    private static int profileStart(CommandContext<class_2168> ctx) {
        // The source level's current time is handed to the profiler so that InstinctProfiler.ticks
        // can measure the span later; stop passes the same kind of value.
        InstinctProfiler.start(ctx.getSource().method_9225().method_8510());
        say(ctx.getSource(), tr("profile.started", "Profiling instincts. Use /torrador profile show in a minute."));
        return 1;
    }

    private static int profileStop(CommandContext<class_2168> ctx) {
        InstinctProfiler.stop(ctx.getSource().method_9225().method_8510());
        // Stopping keeps the collected rows, so show still works afterwards.
        say(ctx.getSource(), tr("profile.stopped", "Profiling stopped (results kept for show)."));
        return 1;
    }

    private static int profileShow(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        // Rows are printed in the order snapshot returns them, and only the first 12 are shown;
        // the result counts all rows.
        List<InstinctProfiler.Row> rows = InstinctProfiler.snapshot();
        if (rows.isEmpty()) {
            source.method_9213(tr("profile.empty", "No data: start it with /torrador profile start."));
            return 0;
        }
        // Ticks are counted from the profiling start to the stop, or to the current world time while it runs.
        long ticks = InstinctProfiler.ticks(source.method_9225().method_8510());
        say(source, tr("profile.header", "CPU per instinct over %s ticks (avg microseconds per server tick):", ticks));
        for (int i = 0; i < Math.min(12, rows.size()); i++) {
            InstinctProfiler.Row row = rows.get(i);
            // Example: 5,000,000 ns over 1,200 ticks gives 5,000,000 / 1000 / 1200 = 4.2 us/tick,
            // and the next line gives 5.0 ms total.
            String perTick = String.format(Locale.ROOT, "%.1f", row.nanos() / 1000.0 / ticks);
            String total = String.format(Locale.ROOT, "%.1f", row.nanos() / 1_000_000.0);
            say(source, tr("profile.row", "%s: %s us/tick (%s ms total, %s calls)",
                    row.instinct(), perTick, total, row.calls()));
        }
        return rows.size();
    }

    /** Mob under the crosshair if one is close to the viewing direction; otherwise the nearest one around. */
    private static class_1308 target(class_2168 s) {
        class_3218 level = s.method_9225();
        class_1297 viewer = s.method_9228();
        class_1308 screen = null;
        double bestDot = 0.97;
        class_1308 proximity = null;
        double bestDist = INFO_RADIUS * INFO_RADIUS;
        // Candidates come from a box around the source position grown by INFO_RADIUS, kept only if
        // they pass method_5805 and CobblemonBridge.isPokemon.
        for (class_1308 mob : level.method_8390(class_1308.class,
                new class_238(s.method_9222(), s.method_9222()).method_1014(INFO_RADIUS),
                m -> m.method_5805() && CobblemonBridge.isPokemon(m))) {
            // This is compared with the squared radius, so the box corners beyond 16 blocks never
            // win the proximity pick.
            double distance = mob.method_5707(s.method_9222());
            if (distance <= bestDist) {
                bestDist = distance;
                proximity = mob;
            }
            if (viewer != null) {
                class_243 toMob = mob.method_19538().method_1031(0, mob.method_17682() * 0.5, 0)
                        .method_1020(viewer.method_33571());
                double length = toMob.method_1033();
                // The short-length guard avoids dividing by a near-zero length. The continue skips
                // only the aim test, since proximity was already updated above.
                if (length < 0.001 || length > INFO_RADIUS) {
                    continue;
                }
                double dot = toMob.method_1021(1.0 / length).method_1026(viewer.method_5720());
                // For example, a mob at dot 0.98 becomes the aimed pick over one at 0.975, while a
                // mob at 0.96 can only ever win as the nearest.
                if (dot > bestDot) {
                    bestDot = dot;
                    screen = mob;
                }
            }
        }
        return screen != null ? screen : proximity;
    }
}
