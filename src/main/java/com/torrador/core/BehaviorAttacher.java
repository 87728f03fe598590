/*
 * Routes server-side game events (entity join and leave, block breaks, item use, interaction,
 * attacks, deaths, server start, stop and tick) to the mod's subsystems, and attaches configured
 * behaviors to Pokemon mobs. Joining Pokemon enter PENDING, and each server tick drains up to
 * MAX_PER_TICK entries through tryAttach. Entries whose species view can't yet be resolved are
 * retried up to the configured attempt limit. scheduleReattach queues mobs to be detached and then
 * queued again. tryAttach wraps each created goal in AnimationGate, BattleGate and optionally
 * NearPlayerGate before adding it to the mob's goal selector.
 */
package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.behavior.ClimbLogGoal;
import com.torrador.behavior.FetchStickGoal;
import com.torrador.behavior.GlyphPatternGoal;
import com.torrador.behavior.HangFromLeavesGoal;
import com.torrador.behavior.LeafNestGoal;
import com.torrador.behavior.LivingProjectile;
import com.torrador.behavior.RetaliatePassive;
import com.torrador.behavior.RoostGoal;
import com.torrador.behavior.SwarmGoal;
import com.torrador.behavior.VillageGuardianGoal;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.util.Anim;
import com.torrador.util.BlockScan;
import com.torrador.util.CsData;
import com.torrador.util.DeathDrops;
import com.torrador.util.DittoFace;
import com.torrador.util.DittoForm;
import com.torrador.util.DizzyBirds;
import com.torrador.util.EndOfTick;
import com.torrador.util.GatherCalendar;
import com.torrador.util.GlyphIllusions;
import com.torrador.util.Gondola;
import com.torrador.util.MagmaShots;
import com.torrador.util.OreShots;
import com.torrador.util.PitfallTraps;
import com.torrador.util.PlaceMemory;
import com.torrador.util.PokemonEggs;
import com.torrador.util.TempBlocks;
import com.torrador.util.ThreadLeads;
import com.torrador.util.VisualState;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1355;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

public final class BehaviorAttacher {
    /**
     * Caps attach work per tick. With 100 queued mobs, 32 are handled this tick and the rest wait
     * for later ticks.
     */
    private static final int MAX_PER_TICK = 32;
    /**
     * Holds weak references, so a queued mob that is unloaded can be collected; its entry is then
     * skipped.
     */
    private static final Deque<Pending> PENDING = new ArrayDeque<>();
    /**
     * Each unknown behavior id from config is warned about once per process.
     */
    private static final Set<String> UNKNOWN_IDS_LOGGED = new HashSet<>();
    /**
     * Counts ticks toward the configured passive interval.
     */
    private static int tickCounter;
    /**
     * Counts to 20 between SuffocationGuard refreshes.
     */
    private static int busyTimer;

    private BehaviorAttacher() {}

    private static final class Pending {
        final WeakReference<class_1308> ref;
        /**
         * Counts failed tryAttach calls for this mob, checked against the configured attempt
         * limit.
         */
        int attempts;

        Pending(class_1308 mob) { this.ref = new WeakReference<>(mob); }
    }

    /**
     * Client-side joins are ignored. Item entities are handed to their trackers and return early,
     * and only Pokemon mobs continue. Loaded mobs get their repair passes, while freshly spawned
     * ones get the torrador_fresh tag instead.
     */
    public static void onEntityJoin(class_1297 entity, boolean clientSide, boolean fromDisk) {
        if (clientSide) return;
        GlyphIllusions.onJoin(entity);
        HangFromLeavesGoal.discardOrphanAnchor(entity, fromDisk);
        DittoForm.onJoin(entity, fromDisk);
        if ((entity instanceof class_1542)) {
            ThreadLeads.onItemJoin((class_1542)entity);
            DeathDrops.onItemJoin((class_1542)entity);
            return;
        }
        if (!(entity instanceof class_1308)) return;
        class_1308 mob = (class_1308)entity;
        if (!CobblemonBridge.isPokemon(mob)) return;
        LivingProjectile.repairOnJoin(mob, fromDisk);
        LineageRaids.joined(mob, fromDisk);
        // LivingProjectile and LineageRaids run before this check, so they also see
        // already-removed mobs; everything after it does not.
        if (mob.method_31481()) return;
        RetaliatePassive.repairChargeArmor(mob);
        GlyphPatternGoal.repairOnJoin(mob);
        if (fromDisk) {
            ClimbLogGoal.repairOnLoad(mob);
        }
        if (fromDisk) {
            RoostGoal.repairOnLoad(mob);
        }
        if (fromDisk) {
            Dormancy.repairOnLoad(mob);
        } else {
            mob.method_5780("torrador_fresh");
        }
        enqueue(mob);
    }

    /**
     * Ignores client levels and breaks with no player.
     */
    public static void onBlockBroken(class_1937 level, class_1657 player, class_2338 pos, class_2680 state) {
        if ((level.method_8608()) || (player == null)) return;
        BlockWatch.onBroken(level, player, pos);
        LeafSpawns.onBroken(level, player, pos, state);
    }

    /**
     * Returns the FetchStickGoal result only on a server level; otherwise returns false.
     */
    public static boolean onUseItem(class_1657 player, boolean clientSide) {
        if (clientSide) return false;
        class_1937 playerLevel = player.method_37908();
        if ((playerLevel instanceof class_3218)) { class_3218 world = (class_3218)playerLevel;
            return FetchStickGoal.tryThrow(world, player);
        }
        return false;
    }

    public static void onInteract(class_1297 target, boolean clientSide) {
        if (clientSide) return;
        if ((target instanceof class_1308)) Dormancy.onInteract((class_1308)target);
    }

    /**
     * Returns true when the hit is absorbed. It checks LandingGuard for the first damage type
     * tested, then each passive DamageAbsorber in turn. The first absorber that accepts wins, and
     * an absorber that throws is logged and skipped.
     */
    public static boolean onLivingAttack(class_1309 victim, class_1282 source) {
        if (!(victim instanceof class_1308)) return false;
        class_1308 mob = (class_1308)victim;
        if ((source.method_49708(class_8111.field_42345)) && (LandingGuard.absorbFall(mob))) {
            return true;
        }
        Dormancy.onHurt(mob);
        if (!Exclusions.excluded(mob)) {
            for (DamageAbsorber absorber : BehaviorTracker.passivesOf(mob, DamageAbsorber.class)) {
                try {
                    if (!absorber.absorbs(mob, source)) continue;
                    return true;
                } catch (Throwable t) {
                    TorraDor.LOGGER.warn("[TorraDor] fallo en un absorbedor de dano: {}", new Object[] { t.toString() });
                }
            }
        }
        if ((source.method_5529() instanceof class_1309)) {
            class_1309 attacker = (class_1309)source.method_5529();
            if (!Exclusions.excluded(mob)) {
                for (class_1352 goal : BehaviorTracker.goalsOf(mob)) {
                    // Unwraps in the reverse of the nesting tryAttach builds (NearPlayerGate
                    // outermost, then BattleGate, then AnimationGate) to reach a
                    // VillageGuardianGoal underneath. Unwrapped goals are checked as they are.
                    if ((goal instanceof NearPlayerGate)) goal = ((NearPlayerGate)goal).delegate();
                    if ((goal instanceof BattleGate)) goal = ((BattleGate)goal).delegate();
                    if ((goal instanceof AnimationGate)) goal = ((AnimationGate)goal).delegate();
                    if ((goal instanceof VillageGuardianGoal)) ((VillageGuardianGoal)goal).onStruck(attacker);
                }
            }
            // These three notifications run even for excluded mobs; only the goal and retaliation
            // loops are skipped for them.
            LineageRaids.hit(mob, attacker);
            SwarmGoal.onStruck(mob, attacker);
            Alarms.publish(mob, attacker);
            if (!Exclusions.excluded(mob)) {
                for (Retaliating retaliating : BehaviorTracker.passivesOf(mob, Retaliating.class)) {
                    try {
                        retaliating.onAttacked(mob, attacker);
                    } catch (Throwable t) {
                        TorraDor.LOGGER.warn("[TorraDor] fallo en una represalia: {}", new Object[] { t.toString() });
                    }
                }
            }
        }
        // Only protected mobs reject the two damage types tested here; for all others this returns
        // false.
        if (!SuffocationGuard.isProtected(mob)) return false;
        return (source.method_49708(class_8111.field_42340)) || (source.method_49708(class_8111.field_42345));
    }

    /**
     * The removal reason is read now, but the detach is deferred to EndOfTick.
     */
    public static void onEntityLeave(class_1297 entity) {
        if (entity.method_37908().method_8608()) return;
        if (!(entity instanceof class_1308)) return;
        class_1308 mob = (class_1308)entity;
        class_1297.class_5529 reason = entity.method_35049();
        EndOfTick.leaving(() -> {
            if ((reason != null) && (reason.method_31486())) LineageRaids.releaseForCapture(mob);
            BehaviorTracker.detach(mob);
        });
    }

    public static void onPlayerDied(class_1657 player) { DeathDrops.record(player); }

    public static void onLivingDeath(class_1309 entity) {
        if (!(entity instanceof class_1308)) return;
        class_1308 mob = (class_1308)entity;

        // Each goal's cleanup failure is logged separately, so one failing goal doesn't stop the
        // others from cleaning up.
        for (class_1352 goal : BehaviorTracker.goalsOf(mob)) {
            if ((goal instanceof CleanupAware)) try {
                    ((CleanupAware)goal).cleanup();
                } catch (Throwable t) {
                    TorraDor.LOGGER.warn("[TorraDor] fallo al limpiar un goal al morir: {}", new Object[] { t.toString() });
                }
        }
        if ((mob.method_5934()) && (BehaviorTracker.isTracked(mob))) mob.method_5932(true, false);
    }

    public static void onServerStarted(MinecraftServer server) {
        NextUpdateRuntime.started(server);
        CobblemonBridge.registerNextUpdateEvents();
        GlyphIllusions.sweep(server);
        BehaviorIcons.sweep(server);
        DebugOverlay.sweep(server);
        Gondola.sweep(server);
        HangFromLeavesGoal.sweep(server);
        // Third-party compatibility is bootstrapped only when compatAddons is enabled.
        if (CIConfig.compatAddons()) {
            TCWorldRebornCompat.bootstrap();
            FightOrFlightCompat.bootstrap();
        }
    }

    public static void onServerStopping() {
        // Every tracked mob is detached before the shared registries below are cleared, and
        // TempBlocks restores its blocks.
        for (class_1308 mob : BehaviorTracker.tracked()) {
            BehaviorTracker.detach(mob);
        }
        NextUpdateRuntime.close();
        GlyphIllusions.clear();
        BehaviorIcons.clear();
        DizzyBirds.clear();
        Dormancy.wakeAll();
        LandingGuard.clear();
        PitfallTraps.clear();
        PokemonEggs.clear();
        MagmaShots.clear();
        OreShots.clear();
        DeathDrops.clear();
        EndOfTick.clear();
        ThreadLeads.clear();
        BlockWatch.clear();
        LeafSpawns.clear();
        GatherCalendar.clear();
        LeafNestGoal.clear();
        TempBlocks.restoreAll();
        Gondola.clear();
        PlaceMemory.clear();
        SwarmGoal.clearCalls();
        PerfGovernor.reset();
        BlockEdits.clear();
        DebugOverlay.clear();
        InstinctProfiler.stop();
    }

    public static void onServerTick(MinecraftServer server) {
        // The block scan budget is reset first, so every subsystem ticked afterward starts from a
        // fresh per-tick budget.
        BlockScan.resetBudget();
        // Only these five calls are skipped when server is null; the rest of the tick still runs.
        if (server != null) {
            PerfGovernor.tick(server);
            NextUpdateRuntime.tick(server);
            PlayerIdleTracker.tick(server);
            TheftBudget.tick(server);
            PlayerDream.tick(server);
        }
        Dormancy.tick();
        LandingGuard.tick();
        EndOfTick.tick();
        ThreadLeads.tick();
        TempBlocks.tick();
        GlyphIllusions.tick();
        MagmaShots.tick();
        OreShots.tick();
        Gondola.tick();
        PitfallTraps.tick(server);
        PokemonEggs.tick();
        // Reattachments drain before the pending queue, so a mob requeued here can be attached in
        // this same tick if budget remains.
        drainReattach();
        drainPending();
        BehaviorIcons.tick();
        DizzyBirds.tick();
        DebugOverlay.tick(server);
        ForceTrigger.tick();
        VisualState.tick();
        DittoForm.tick();
        DittoFace.tick();
        if (++busyTimer >= 20) {
            busyTimer = 0;
            SuffocationGuard.refreshBusy();
        }
        // Zero or negative config values become 1, which runs passives every tick. An interval of
        // 5 runs them every fifth tick.
        int interval = Math.max(1, CIConfig.passiveTickInterval());
        if (++tickCounter >= interval) {
            tickCounter = 0;
            BehaviorTracker.tickPassives();
        }
    }

    /**
     * Appends under the PENDING lock, the same lock drainPending takes for each poll and re-add.
     */
    public static void enqueue(class_1308 mob) { synchronized (PENDING) {
            PENDING.addLast(new Pending(mob));
        }
    }

    private static final Deque<WeakReference<class_1308>> REATTACH = new ArrayDeque<>();

    public static void scheduleReattach(class_1308 mob) { synchronized (REATTACH) {
            REATTACH.addLast(new WeakReference<>(mob));
        }
    }

    /**
     * Drains the whole queue with no per-tick cap. Dead, removed or manually attached mobs are
     * skipped. The others are detached and queued again, so the real attach happens later under
     * drainPending's budget.
     */
    private static void drainReattach() {
        for (;;) {
            WeakReference<class_1308> ref;
            synchronized (REATTACH) {
                ref = REATTACH.pollFirst();
            }
            if (ref == null) return;
            class_1308 mob = ref.get();
            if ((mob == null) || (mob.method_31481()) || (!mob.method_5805())) continue;
            if (mob.method_5752().contains("torrador.manual_attachment")) continue;
            BehaviorTracker.detach(mob, true);
            enqueue(mob);
        }
    }

    /**
     * The budget is fixed from the queue size at entry. Entries re-added during the pass are
     * therefore not polled again this tick: with 5 queued that all fail, 5 are polled and 5
     * re-added at the tail.
     */
    private static void drainPending() {
        int budget;
        synchronized (PENDING) {
            budget = Math.min(MAX_PER_TICK, PENDING.size());
        }
        for (int i = 0; i < budget; i++) {
            Pending pending;
            synchronized (PENDING) {
                pending = PENDING.pollFirst();
            }
            if (pending == null) return;
            class_1308 mob = pending.ref.get();
            if ((mob == null) || (mob.method_31481()) || (!mob.method_5805())) continue;
            if (BehaviorTracker.isTracked(mob)) continue;
            if (!tryAttach(mob)) {
                // With a limit of 3, the third failure brings attempts to 3 and the entry is
                // dropped; a warning is logged only in debug mode.
                if (++pending.attempts < CIConfig.maxAttachAttempts()) {
                    synchronized (PENDING) {
                        PENDING.addLast(pending);
                    }
                } else if (CIConfig.debug()) {
                    TorraDor.LOGGER.warn("[TorraDor] se agotaron los reintentos resolviendo la especie de {}", new Object[] { mob.method_5667() });
                }
            }
        }
    }

    /**
     * Returns false only when the Pokemon view can't be resolved, which makes drainPending retry.
     * Manual attachment, an excluded boss or a missing goal selector return true, so the mob is
     * not retried.
     */
    public static boolean tryAttach(class_1308 mob) {
        if (mob.method_5752().contains("torrador.manual_attachment")) return true;
        PokemonView view = PokemonView.resolve(mob);
        if (view == null) return false;
        if ((CIConfig.excludeBosses()) && (PerfGovernor.isBossEntity(mob))) return true;
        class_1355 selector = GoalAccess.goals(mob);
        if (selector == null) return true;

        List<class_1352> added = new ArrayList<>();
        List<PassiveBehavior> passives = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        Set<String> appliedIds = new HashSet<>();
        TraitScaling traits = TraitScaling.forPokemon(view, CIConfig.entries());
        for (BehaviorEntry entry : CIConfig.entries()) {
            if (!entry.enabled) continue;
            if (!entry.matches(view)) continue;
            InstinctKind kind = InstinctKind.of(entry.id, entry.params);
            if ((!InstinctKind.enabled(kind)) || (Nuisance.blocked(entry.id)) || (traits.disables(entry.id))) continue;
            // The first enabled entry that matches and passes the filters above claims its id.
            // Later entries with the same id are skipped, even when this one's factory is missing
            // or fails.
            if (!appliedIds.add(entry.id)) continue;
            BehaviorFactory factory = Behaviors.get(entry.id);
            if (factory == null) {
                if (UNKNOWN_IDS_LOGGED.add(entry.id)) {
                    TorraDor.LOGGER.warn("[TorraDor] la config usa un comportamiento desconocido: '{}'", new Object[] { entry.id });
                }
                continue;
            }
            Params params = traits.apply(entry.id, entry.params);
            AttachContext ctx = new AttachContext(mob, view, params, entry.priority);
            try {
                factory.create(ctx);
            } catch (Throwable t) {
                TorraDor.LOGGER.error("[TorraDor] fallo creando el comportamiento '{}' para {}", new Object[] { entry.id, view.displayId(), t });
                continue;
            }
            if (!ctx.isEmpty()) {
                // A range of 0 turns off the NearPlayerGate wrapper for this entry's goals.
                double range = (params.getBoolean("nearPlayerGate", true)) ? CIConfig.activationRange() : 0.0D;

                boolean icon = params.getBoolean("icon", true);
                PerfGovernor.PerfClass perfClass = PerfGovernor.classOf(entry.id, params);
                List<String> animationNames = Anim.namesFor(entry.id, params);
                int animationRepeat = Math.max(0, params.getInt("animationRepeatTicks", 0));
                for (class_1352 goal : ctx.goals()) {
                    // No animation gate is added when no animation names are configured or the
                    // goal owns its animation.
                    class_1352 gated = (animationNames.isEmpty()) || ((goal instanceof OwnsAnimation)) ? goal : new AnimationGate(mob, goal, animationNames, animationRepeat);

                    gated = new BattleGate(mob, gated, perfClass, entry.id, icon, kind);
                    if (range > 0.0D) gated = new NearPlayerGate(mob, gated, range);
                    selector.method_6277(entry.priority, gated);
                    added.add(gated);
                }
                for (PassiveBehavior p : ctx.passives()) passives.add(new GovernedPassive(p, perfClass, entry.id, icon));
                ids.add(entry.id);
                String group = params.getString("group", "");
                // Groups keep first-seen order with no duplicates.
                if ((!group.isEmpty()) && (!groups.contains(group))) groups.add(group);
            }
        }
        // Groups are written even when empty, so a mob with no matching groups is stored with an
        // empty list.
        CsData.writeGroups(mob, groups);
        // Tracking starts only when at least one goal or passive was created.
        if ((!added.isEmpty()) || (!passives.isEmpty())) {
            BehaviorTracker.attach(mob, new BehaviorTracker.Attachment(view, added, passives, ids));
            if (CIConfig.debug()) TorraDor.LOGGER.info("[TorraDor] {} -> {}", new Object[] { view.displayId(), ids });
        }
        return true;
    }
}
