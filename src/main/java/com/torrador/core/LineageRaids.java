/*
 * Connects combat and capture events to a lineage memory and a raid scheduler, and carries out the
 * scheduler's world actions through the Port. Hits and captures on species listed by an enabled
 * lineage_raid entry are recorded per player and lineage. Raid mobs spawned through the Port carry
 * a raid id and a lease token in persistent data, and a mob counts as a live member only while
 * both match a scheduler lease. All state is static and is built lazily by ensure for the current
 * server; close saves a snapshot into RaidState, and the next ensure restores it.
 */
package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.behavior.PackGoal;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.nextupdate.LineageMemory;
import com.torrador.core.nextupdate.RaidScheduler;
import com.torrador.platform.Platform;
import com.torrador.util.EndOfTick;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Adapter between durable lineage memory and server-owned raid membership. */
public final class LineageRaids {
    private static MinecraftServer server;
    private static RaidScheduler raids;
    private static LineageMemory memory;
    private static RaidState state;
    private static Params policy;
    /**
     * Set when building the scheduler throws; ensure then refuses at once until close clears it,
     * so a bad config is logged once rather than on every tick.
     */
    private static boolean broken;
    /**
     * Persistent-data keys for a spawned member's raid id and lease token; releaseForCapture and
     * joined act only when both keys are present.
     */
    private static final String RAID = "ci_raid_id";
    private static final String LEASE = "ci_raid_lease";

    /**
     * Only enabled lineage_raid entries of an enabled kind take part in lookups by lineage or species.
     */
    private static List<BehaviorEntry> entries() {
        return CIConfig.entries().stream().filter(e -> e.id.equals("lineage_raid") && e.enabled && InstinctKind.enabled(InstinctKind.of(e.id, e.params))).toList();
    }
    private static BehaviorEntry lineage(String id) {
        return entries().stream().filter(e -> e.params.getString("lineage", "").equals(id)).findFirst().orElse(null);
    }
    private static BehaviorEntry species(Set<String> ids) {
        return entries().stream().filter(e -> !Collections.disjoint(e.params.getStringSet("lineageSpecies"), ids)).findFirst().orElse(null);
    }

    /**
     * Returns true once a scheduler exists for value. A different server first triggers close,
     * which saves the old snapshot. With no enabled lineage_raid entry nothing is built, and later
     * calls try again.
     */
    private static boolean ensure(MinecraftServer value) {
        if (broken) return false;
        if (server != null && server != value) close();
        if (raids != null) return true;
        List<BehaviorEntry> enabled = entries();
        if (enabled.isEmpty()) return false;
        try {
            server = value;
            // Scheduler-wide caps and timings come from the first enabled lineage_raid entry in
            // config order.
            policy = enabled.get(0).params;
            memory = new LineageMemory(new LineageMemory.Policy(policy.getInt("captureMilestone", 50),
                    policy.getBoolean("repeatCaptureMilestone", false) ? LineageMemory.CaptureMode.REPEATED : LineageMemory.CaptureMode.ONCE,
                    policy.getInt("dailyHitThreshold", 15), policy.getInt("captureReceiptWindow", 128)));
            // waveSizes has no default: an absent or empty array throws, and so does a non-numeric
            // element, which marks the module broken.
            List<Integer> waves = new ArrayList<>();
            JsonArray raw = policy.raw().getAsJsonArray("waveSizes");
            if (raw != null) for (JsonElement n : raw) waves.add(n.getAsInt());
            if (waves.isEmpty()) throw new IllegalArgumentException("waveSizes required");
            raids = new RaidScheduler(new RaidScheduler.Policy(policy.getInt("globalRaidCap", 2), policy.getInt("playerRaidCap", 1),
                    policy.getInt("globalMemberCap", 48), policy.getInt("playerMemberCap", 24),
                    policy.getInt("raidMemberCap", 24), waves, policy.getInt("waveIntervalTicks", 35),
                    policy.getInt("durationTicks", 1200), policy.getInt("cooldownTicks", 24000), 1, 1, 8, 2), memory, new Port());
            // A snapshot saved by an earlier close is restored first, and RaidState then gets a
            // supplier so it can read the scheduler's current snapshot.
            state = RaidState.get(server);
            if (state.saved != null) raids.restore(state.saved);
            state.live = raids::snapshot;
            return true;
        } catch (RuntimeException e) {
            broken = true;
            raids = null;
            TorraDor.LOGGER.error("[TorraDor] Raid state kept intact; module unavailable", e);
            return false;
        }
    }

    /**
     * Counts a hit only when the attacker is a class_3222, the victim is eligible and not already
     * a raid member, and one of its species ids appears in some entry's lineageSpecies; the first
     * such entry in config order names the lineage.
     */
    public static void hit(class_1308 victim, class_1309 attacker) {
        if (!(attacker instanceof class_3222 player) || !NextUpdateRuntime.eligible(victim)
                || Platform.persistentData(victim).method_25928(RAID)) return;
        BehaviorEntry e = species(CobblemonBridge.speciesIds(victim));
        if (e == null || !ensure(player.field_13995)) return;
        // Health is sampled now and compared after the tick, so hits that leave health unchanged
        // are not recorded.
        double before = CobblemonBridge.healthFraction(victim);
        String dim = victim.method_37908().method_27983().method_29177().toString();
        // Only counts the hit if the victim actually lost health by the end of the tick.
        EndOfTick.run(() -> { if (raids == null || !NextUpdateRuntime.eligible(victim) || CobblemonBridge.healthFraction(victim) >= before) return;
            // The day bucket is floorDiv(clock, 24000): a hit at clock 50,000 goes to day 2, and
            // one at 47,999 goes to day 1.
            long now = NextUpdateRuntime.clock();
            memory.recordAcceptedHit(new LineageMemory.Key(player.method_5667(), e.params.getString("lineage", "")),
                    dim, Math.floorDiv(now, 24_000L), now); state.method_80(); });
    }

    public static void captured(class_3222 player, String species, UUID receipt) {
        // Species is normalised so it matches the normalised lineageSpecies sets, by its full id
        // ("cobblemon:larvitar", as the capture event gives it) or by its path, as hits do.
        BehaviorEntry e = species(CobblemonBridge.normaliseAll(List.of(species, species.substring(species.indexOf(':') + 1))));
        if (e == null || !ensure(player.field_13995)) return;
        memory.recordCapture(new LineageMemory.Key(player.method_5667(), e.params.getString("lineage", "")),
                receipt, player.method_37908().method_27983().method_29177().toString(), NextUpdateRuntime.clock());
        state.method_80();
    }

    public static void releaseForCapture(class_1308 mob) {
        class_2487 n = Platform.persistentData(mob);
        if (!n.method_25928(RAID) || !n.method_25928(LEASE)) return;
        // Both keys are removed before releaseMember, so owns no longer matches and a later
        // inspect reports RELEASED, even when the scheduler or state is not built yet.
        UUID raid = n.method_25926(RAID); UUID token = n.method_25926(LEASE); n.method_10551(LEASE); n.method_10551(RAID);
        if (raids != null) raids.releaseMember(raid, new RaidScheduler.MemberLease(mob.method_5667(), token));
        if (state != null) state.method_80();
    }

    /** Clears raid ownership of a mob loaded from disk when it is owned or no longer a known raid member. */
    public static void joined(class_1308 mob, boolean disk) {
        // Only mobs loaded from disk are checked.
        if (!disk) return;
        class_2487 n = Platform.persistentData(mob);
        if (!n.method_25928(RAID) || !n.method_25928(LEASE)) return;
        if (CobblemonBridge.isOwned(mob)) { releaseForCapture(mob); return; }
        if (!ensure(mob.method_5682())) return;
        UUID raid = n.method_25926(RAID); UUID token = n.method_25926(LEASE);
        // A lease is known only when a raid with this id lists a member with both this entity UUID
        // and this token; a raid with this id whose member entry holds a different token still
        // counts as unknown.
        boolean known = raids.snapshot().raids().stream().filter(r -> r.id().equals(raid))
                .flatMap(r -> r.members().stream())
                .anyMatch(m -> m.entity().equals(mob.method_5667()) && m.token().equals(token));
        // Unknown leaseholders are detached from BehaviorTracker and passed to method_31472, the
        // same step cleanup takes before reporting REMOVED.
        if (!known) { BehaviorTracker.detach(mob); mob.method_31472(); }
    }

    static void tick(MinecraftServer value) {
        // Construction is tried again each tick until an enabled entry exists or the module is
        // marked broken.
        if (raids == null) ensure(value);
        if (raids == null) return;
        RaidScheduler.TickResult result = raids.tick(NextUpdateRuntime.clock());
        // method_80 is called on the state only while a raid exists or this tick started or
        // cleaned one, so idle ticks leave the state untouched.
        if (raids.raidCount() > 0 || result.started() > 0 || result.cleaned() > 0) state.method_80();
        for (String error : result.errors())
            TorraDor.LOGGER.warn("[TorraDor] Raid deferred: {}", error);
    }

    static void close() {
        // The snapshot is taken before the fields are cleared and broken is reset, so the next
        // ensure rebuilds from config and restores this snapshot.
        if (state != null && raids != null) { state.saved = raids.snapshot(); state.live = null; state.method_80(); }
        server = null; raids = null; memory = null; state = null; policy = null; broken = false;
    }

    /**
     * Callbacks the scheduler uses to reach the world. Each callback that looks up the triggering
     * player by UUID treats an offline player as a refusal or an empty result.
     */
    private static final class Port implements RaidScheduler.Port {
        @Override public RaidScheduler.Player player(UUID id) {
            class_3222 p = server.method_3760().method_14602(id);
            // The first flag is always true; the other two come from the player's own state
            // checks, and the last field is the dimension id string.
            return p == null ? null : new RaidScheduler.Player(true, p.method_5805(), !p.method_7337() && !p.method_7325(), p.method_37908().method_27983().method_29177().toString());
        }
        /**
         * Starting needs the player online, the trigger's lineage still named by an enabled entry,
         * PerfGovernor at NORMAL load, the method_8311 check at the player's position, and
         * safeArea.
         */
        @Override public boolean mayStart(LineageMemory.Trigger t, RaidScheduler.Player p) {
            class_3222 player = server.method_3760().method_14602(t.id().key().player());
            return player != null && lineage(t.id().key().lineage()) != null && PerfGovernor.load() == PerfGovernor.Load.NORMAL
                    && player.method_51469().method_8311(player.method_24515())
                    && safeArea(player);
        }
        /**
         * True when method_21730 returns a chunk for the player's chunk coordinates; spawn applies
         * the same null test to each candidate column.
         */
        private boolean safeArea(class_3222 p) {
            return p.method_51469().method_14178().method_21730(p.method_31476().field_9181, p.method_31476().field_9180) != null;
        }
        @Override public boolean begin(RaidScheduler.View raid) {
            class_3222 p = server.method_3760().method_14602(raid.trigger().id().key().player());
            if (p == null) return false;
            // Sends the translatable message to the player; returns false only when the player is
            // offline.
            p.method_43496(class_2561.method_43471("torrador.raid.approaching")); return true;
        }
        /**
         * Same gates as mayStart except the method_8311 position check.
         */
        @Override public boolean maySpawn(RaidScheduler.View raid) {
            class_3222 p = server.method_3760().method_14602(raid.trigger().id().key().player());
            return p != null && lineage(raid.trigger().id().key().lineage()) != null && PerfGovernor.load() == PerfGovernor.Load.NORMAL && safeArea(p);
        }
        @Override public Optional<UUID> spawn(RaidScheduler.SpawnRequest request) {
            class_3222 p = server.method_3760().method_14602(request.raid().trigger().id().key().player());
            BehaviorEntry entry = lineage(request.raid().trigger().id().key().lineage());
            if (p == null || entry == null) return Optional.empty();
            Params balance = entry.params; List<String> stages = balance.getStringList("raidSpecies"); if (stages.isEmpty()) return Optional.empty();
            int commander = balance.getInt("commanders", 1);
            int total = policy.getInt("raidMemberCap", 24);
            // Ordinals from raidMemberCap minus commanders upward get the last stage; the others
            // cycle by ordinal mod 10. With cap 24 and one commander, ordinals 0-6 and 10-16 get
            // stage 0, 7-9 and 17-19 get stage 1, and 23 gets the last stage. With a single stage,
            // every member uses it.
            String species = request.ordinal() >= total - commander ? stages.get(stages.size() - 1)
                    : stages.get(request.ordinal() % 10 < 7 ? 0 : Math.min(1, stages.size() - 1));
            class_3218 level = p.method_51469();
            // Up to four random points on a ring around the player between spawnMin and spawnMax
            // blocks (20 to 28 by default) are tried; a missing chunk or a failed check moves to
            // the next attempt, and four failures return empty.
            for (int attempt = 0; attempt < 4; attempt++) {
                double angle = level.field_9229.method_43058() * Math.PI * 2.0;
                double radius = balance.getDouble("spawnMin", 20.0) + level.field_9229.method_43058()
                        * (balance.getDouble("spawnMax", 28.0) - balance.getDouble("spawnMin", 20.0));
                int x = (int) Math.floor(p.method_23317() + Math.cos(angle) * radius), z = (int) Math.floor(p.method_23321() + Math.sin(angle) * radius);
                // floorDiv and & 15 stay correct for negative coordinates: x = -1 gives chunk -1
                // and local column 15.
                class_2818 chunk = level.method_14178().method_21730(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
                if (chunk == null) continue;
                // y is one above the heightmap value for that column.
                int y = chunk.method_12005(class_2902.class_2903.field_13203, x & 15, z & 15) + 1;
                class_2338 pos = new class_2338(x, y, z);
                // The spot must pass the world-border check, the block below must pass the
                // fluid-state check, and the spot and the block above must both pass the
                // block-state check.
                if (!level.method_8621().method_11952(pos) || !level.method_8316(pos.method_10074()).method_15769()
                        || !level.method_8320(pos).method_26215() || !level.method_8320(pos.method_10084()).method_26215()) continue;
                // The callback throws when a boss is near or protection forbids the spot;
                // otherwise it writes the raid id and lease token that owns and joined later
                // compare, plus two entity tags.
                class_1308 m = CobblemonBridge.spawnWildPrepared(level, species, balance.getInt("level", 35), x + 0.5, y, z + 0.5, p, actor -> {
                    if (PerfGovernor.bossNear(actor) || !Platform.protectionAllows(level, actor, pos, level.method_8320(pos)))
                        throw new IllegalStateException("Protected raid position");
                    class_2487 n = Platform.persistentData(actor);
                    n.method_25927(RAID, request.raid().id()); n.method_25927(LEASE, request.leaseToken());
                    actor.method_5780("torrador_raid_member"); actor.method_5780("torrador_horde");
                });
                // The member is leased to the player through PackGoal, and its UUID goes back to
                // the scheduler.
                if (m != null) { PackGoal.lease(m, p); return Optional.of(m.method_5667()); }
            }
            return Optional.empty();
        }
        /**
         * UNLOADED when no level holds the mob, MISSING when method_5805 fails, OWNED_LIVE while
         * owns holds, and RELEASED otherwise.
         */
        @Override public RaidScheduler.MemberState inspect(UUID raid, RaidScheduler.MemberLease lease) {
            class_1308 m = NextUpdateRuntime.mob(lease.entity());
            if (m == null) return RaidScheduler.MemberState.UNLOADED;
            if (!m.method_5805()) return RaidScheduler.MemberState.MISSING;
            return owns(m, raid, lease.token()) ? RaidScheduler.MemberState.OWNED_LIVE : RaidScheduler.MemberState.RELEASED;
        }
        /**
         * A mob stays a member only while it is not owned and both stored UUIDs equal this lease;
         * a captured mob or a token from another lease fails.
         */
        private boolean owns(class_1308 m, UUID raid, UUID token) {
            class_2487 n = Platform.persistentData(m);
            return !CobblemonBridge.isOwned(m) && n.method_25928(RAID) && n.method_25926(RAID).equals(raid)
                    && n.method_25928(LEASE) && n.method_25926(LEASE).equals(token);
        }
        /**
         * Unloaded mobs are DEFERRED, and mobs whose keys no longer match are left in place and
         * reported RELEASED; only members that owns still confirms are detached and removed.
         */
        @Override public RaidScheduler.Cleanup cleanup(UUID raid, RaidScheduler.MemberLease lease) {
            class_1308 m = NextUpdateRuntime.mob(lease.entity());
            if (m == null) return RaidScheduler.Cleanup.DEFERRED;
            if (!owns(m, raid, lease.token())) return RaidScheduler.Cleanup.RELEASED;
            BehaviorTracker.detach(m); m.method_31472(); return RaidScheduler.Cleanup.REMOVED;
        }
    }
}
