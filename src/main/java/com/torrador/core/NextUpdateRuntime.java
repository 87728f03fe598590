/*
 * Holds static per-server state shared by timed modules: a clock read from the server's world,
 * UUID lookup of loaded mobs, a common eligibility test, weakly held sequences and a lazily built
 * FusionCoordinator. tick first resets everything if the server instance changed, then expires
 * fusions, ticks and prunes sequences, and ticks living projectiles and then lineage raids, all
 * with one clock value. close tears these down in turn, stripping fusion tags from tracked mobs
 * and letting LineageRaids save its snapshot before the server reference is dropped.
 */
package com.torrador.core;

import com.torrador.behavior.LivingProjectile;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.nextupdate.FusionCoordinator;
import com.torrador.util.Riding;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Server-lifetime scheduler shared by the next-update modules. */
public final class NextUpdateRuntime {
    private static MinecraftServer server;
    private static FusionCoordinator fusion;
    /**
     * Weak references let a sequence drop out once nothing else holds it; collected ones are
     * pruned after each tick and never have close called.
     */
    private static final List<WeakReference<Sequence>> sequences = new ArrayList<>();
    private NextUpdateRuntime() {}

    public interface Sequence extends AutoCloseable { void tick(long tick); @Override void close(); }

    /**
     * Returns 0 when no server is set.
     */
    public static long clock() { return server == null ? 0L : server.method_30002().method_8510(); }
    /**
     * Searches every level and returns the first class_1308 with this UUID that method_31481 does
     * not flag; null when none is found or no server is set.
     */
    public static class_1308 mob(UUID id) {
        if (server == null) return null;
        for (class_3218 level : server.method_3738()) {
            class_1297 e = level.method_14190(id);
            if (e instanceof class_1308 m && !m.method_31481()) return m;
        }
        return null;
    }
    /**
     * Null-safe; the mob must pass every check, including not owned, not busy riding, not
     * rest-blocked, not battling and not excluded.
     */
    public static boolean eligible(class_1308 m) {
        return m != null && m.method_5805() && !m.method_31481() && CobblemonBridge.isPokemon(m)
                && !CobblemonBridge.isOwned(m) && !Riding.isBusy(m) && !RestGate.blocked(m)
                && !CobblemonBridge.isBattling(m) && !Exclusions.excluded(m);
    }
    public static void started(MinecraftServer value) { close(); server = value; }
    public static void register(Sequence sequence) { sequences.add(new WeakReference<>(sequence)); }
    /**
     * The timeout is used only by the call that creates the coordinator; later calls get the
     * existing one whatever timeout they pass.
     */
    public static FusionCoordinator fusion(long timeout) {
        if (fusion == null) fusion = new FusionCoordinator(
                new FusionCoordinator.Policy(3, timeout), new FusionPort());
        return fusion;
    }

    public static void tick(MinecraftServer value) {
        if (server != value) started(value);
        long now = clock();
        if (fusion != null) fusion.expire(now);
        // Iterating a copy lets a sequence register another during its own tick without disturbing
        // this loop; the new one first runs on the next tick.
        for (WeakReference<Sequence> ref : List.copyOf(sequences)) {
            Sequence s = ref.get(); if (s != null) s.tick(now);
        }
        sequences.removeIf(ref -> ref.get() == null);
        LivingProjectile.tickRuntime(now);
        LineageRaids.tick(value);
    }

    public static void close() {
        for (WeakReference<Sequence> ref : List.copyOf(sequences)) {
            Sequence s = ref.get(); if (s != null) s.close();
        }
        sequences.clear();
        // Fusion tags are stripped only if a coordinator existed, and only from mobs that
        // BehaviorTracker tracks.
        if (fusion != null) for (class_1308 m : BehaviorTracker.tracked())
            m.method_5752().removeIf(t -> t.startsWith("ci_fusion_"));
        fusion = null;
        LivingProjectile.closeRuntime();
        LineageRaids.close();
        server = null;
    }

    private static final class FusionPort implements FusionCoordinator.Port {
        /**
         * One tag per ticket marks its participants; evolveAndConfirm and consume refuse mobs
         * without it, and release acts only when it can be taken off.
         */
        private String tag(FusionCoordinator.Ticket t) { return "ci_fusion_" + t.id(); }
        @Override public FusionCoordinator.Actor inspect(UUID id) {
            class_1308 m = mob(id); if (m == null) return null;
            // Picks the alphabetically first species id without a colon, or the empty string if
            // every id contains one.
            String species = CobblemonBridge.speciesIds(m).stream().sorted()
                    .filter(x -> !x.contains(":")).findFirst().orElse("");
            return new FusionCoordinator.Actor(id, m.method_37908().method_27983().method_29177().toString(),
                    species, eligible(m));
        }
        @Override public void gatheringStarted(FusionCoordinator.View v) {
            for (UUID id : v.participants()) { class_1308 m = mob(id); if (m != null) m.method_5780(tag(v.ticket())); }
        }
        @Override public FusionCoordinator.Evolution evolveAndConfirm(FusionCoordinator.View v) {
            class_1308 leader = mob(v.leader());
            if (!eligible(leader) || !leader.method_5752().contains(tag(v.ticket())))
                return FusionCoordinator.Evolution.REJECTED;
            if (!CobblemonBridge.triggerEvolutionTo(leader, v.targetSpecies(), false))
                return FusionCoordinator.Evolution.REJECTED;
            Set<String> after = CobblemonBridge.speciesIds(leader);
            // CONFIRMED when the leader's species ids then include the normalised target;
            // otherwise UNCERTAIN, even though the trigger returned true.
            return after.contains(CobblemonBridge.normalise(v.targetSpecies()))
                    ? FusionCoordinator.Evolution.CONFIRMED : FusionCoordinator.Evolution.UNCERTAIN;
        }
        @Override public FusionCoordinator.Consumption consume(FusionCoordinator.View v, UUID id) {
            class_1308 m = mob(id);
            if (!eligible(m) || !m.method_5752().contains(tag(v.ticket())))
                return FusionCoordinator.Consumption.REFUSED;
            BehaviorTracker.detach(m); m.method_31472();
            return FusionCoordinator.Consumption.CONFIRMED;
        }
        @Override public void release(UUID id, FusionCoordinator.Ticket t) {
            class_1308 m = mob(id);
            // method_6340 runs only when method_5738 returns true for this ticket's tag.
            if (m != null && m.method_5738(tag(t))) m.method_5942().method_6340();
        }
    }
}
