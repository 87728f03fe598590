/*
 * Converts a RaidScheduler.Snapshot to and from a keyed tag tree. write stores schema 1 and then,
 * in order, the lineage memory entries with their capture receipts, the pending triggers, the
 * active raids with their member leases, the player cooldowns, two cursors and the last processed
 * tick. read refuses any other schema and rebuilds the same records under the same keys. The key
 * and trigger helpers are shared by both directions, and a trigger compound reuses the key's
 * player and lineage fields.
 */
package com.torrador.core;

import com.torrador.core.nextupdate.LineageMemory;
import com.torrador.core.nextupdate.RaidScheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

final class RaidSnapshotCodec {
    /**
     * Stores the player UUID and lineage string; trigger builds on this same compound, so any
     * trigger compound can also be read back by key(n).
     */
    static class_2487 key(LineageMemory.Key key) {
        class_2487 n = new class_2487();
        n.method_25927("player", key.player());
        n.method_10582("lineage", key.lineage());
        return n;
    }

    static LineageMemory.Key key(class_2487 n) {
        return new LineageMemory.Key(n.method_25926("player"), n.method_10558("lineage"));
    }

    static class_2487 trigger(LineageMemory.Trigger t) {
        class_2487 n = key(t.id().key());
        n.method_10582("cause", t.id().cause().name());
        n.method_10544("ordinal", t.id().ordinal());
        n.method_10582("dimension", t.dimension());
        n.method_10544("earned", t.earnedAt());
        return n;
    }

    static LineageMemory.Trigger trigger(class_2487 n) {
        // Cause.valueOf throws IllegalArgumentException when the stored name matches no constant.
        return new LineageMemory.Trigger(new LineageMemory.TriggerId(key(n),
                LineageMemory.Cause.valueOf(n.method_10558("cause")),
                n.method_10537("ordinal")), n.method_10558("dimension"),
                n.method_10537("earned"));
    }

    static class_2487 write(RaidScheduler.Snapshot s) {
        class_2487 root = new class_2487();
        // read rejects any schema other than 1 before touching the other fields.
        root.method_10569("schema", 1);
        class_2499 entries = new class_2499();
        // Rows are written in the map's iteration order; read collects them into a LinkedHashMap,
        // keeping the list order.
        for (var pair : s.memory().entries().entrySet()) {
            class_2487 n = key(pair.getKey());
            LineageMemory.EntrySnapshot e = pair.getValue();
            n.method_10544("captures", e.captures());
            n.method_10544("day", e.day());
            n.method_10569("hits", e.dailyHits());
            n.method_10544("lastHit", e.lastHitTick());
            class_2499 receipts = new class_2499();
            // Receipt UUIDs are stored as strings; read parses them with UUID.fromString, which
            // throws on a malformed value.
            for (UUID id : e.recentCaptureEvents()) receipts.add(class_2519.method_23256(id.toString()));
            n.method_10566("receipts", receipts);
            entries.add(n);
        }
        root.method_10566("entries", entries);
        class_2499 pending = new class_2499();
        for (LineageMemory.Trigger t : s.memory().pending()) pending.add(trigger(t));
        root.method_10566("pending", pending);
        class_2499 raids = new class_2499();
        for (RaidScheduler.RaidSnapshot r : s.raids()) {
            class_2487 n = new class_2487();
            n.method_25927("id", r.id());
            n.method_10566("trigger", trigger(r.trigger()));
            n.method_10582("dimension", r.dimension());
            n.method_10582("phase", r.phase().name());
            n.method_10544("start", r.startedAt());
            n.method_10544("expires", r.expiresAt());
            n.method_10544("nextWave", r.nextWaveAt());
            n.method_10569("wave", r.wave());
            n.method_10569("inWave", r.spawnedInWave());
            n.method_10569("total", r.totalSpawned());
            class_2499 members = new class_2499();
            for (RaidScheduler.MemberLease m : r.members()) {
                class_2487 a = new class_2487();
                a.method_25927("entity", m.entity());
                a.method_25927("token", m.token());
                members.add(a);
            }
            n.method_10566("members", members);
            raids.add(n);
        }
        root.method_10566("raids", raids);
        class_2499 cooldown = new class_2499();
        s.cooldownUntil().forEach((playerId, time) -> {
            class_2487 entry = new class_2487();
            entry.method_25927("player", playerId);
            entry.method_10544("until", time);
            cooldown.add(entry);
        });
        root.method_10566("cooldowns", cooldown);
        root.method_10569("raidCursor", s.raidCursor());
        root.method_10569("memberCursor", s.memberCursor());
        root.method_10544("tick", s.lastProcessedTick());
        return root;
    }

    static RaidScheduler.Snapshot read(class_2487 root) {
        if (root.method_10550("schema") != 1) throw new IllegalArgumentException("Unsupported raid data schema");
        var entries = new LinkedHashMap<LineageMemory.Key, LineageMemory.EntrySnapshot>();
        for (class_2520 row : root.method_10554("entries", 10)) {
            class_2487 n = (class_2487) row;
            var receipts = new ArrayList<UUID>();
            for (class_2520 id : n.method_10554("receipts", 8)) receipts.add(UUID.fromString(id.method_10714()));
            // putIfAbsent returns the earlier value when two rows share a player and lineage,
            // which aborts the whole read instead of letting one row silently win.
            if (entries.putIfAbsent(key(n), new LineageMemory.EntrySnapshot(n.method_10537("captures"),
                    n.method_10537("day"), n.method_10550("hits"), n.method_10537("lastHit"), receipts)) != null) {
                throw new IllegalArgumentException("Duplicate lineage memory");
            }
        }
        var pending = new ArrayList<LineageMemory.Trigger>();
        for (class_2520 row : root.method_10554("pending", 10)) pending.add(trigger((class_2487) row));
        var raids = new ArrayList<RaidScheduler.RaidSnapshot>();
        for (class_2520 row : root.method_10554("raids", 10)) {
            class_2487 n = (class_2487) row;
            var members = new ArrayList<RaidScheduler.MemberLease>();
            for (class_2520 a : n.method_10554("members", 10)) {
                class_2487 m = (class_2487) a;
                members.add(new RaidScheduler.MemberLease(m.method_25926("entity"), m.method_25926("token")));
            }
            // The nested trigger is read with the same helper write used, and Phase.valueOf throws
            // for an unknown phase name.
            raids.add(new RaidScheduler.RaidSnapshot(n.method_25926("id"), trigger(n.method_10562("trigger")),
                    n.method_10558("dimension"), RaidScheduler.Phase.valueOf(n.method_10558("phase")),
                    n.method_10537("start"), n.method_10537("expires"), n.method_10537("nextWave"),
                    n.method_10550("wave"), n.method_10550("inWave"), n.method_10550("total"), members));
        }
        var cooldowns = new LinkedHashMap<UUID, Long>();
        for (class_2520 row : root.method_10554("cooldowns", 10)) {
            class_2487 n = (class_2487) row;
            // Unlike entries, a repeated player here is not rejected: a later row overwrites the
            // earlier one.
            cooldowns.put(n.method_25926("player"), n.method_10537("until"));
        }
        // The two cursors and the last processed tick are read back as written, alongside the
        // rebuilt memory, raids and cooldowns.
        return new RaidScheduler.Snapshot(new LineageMemory.Snapshot(entries, pending), raids, cooldowns,
                root.method_10550("raidCursor"), root.method_10550("memberCursor"), root.method_10537("tick"));
    }
}
