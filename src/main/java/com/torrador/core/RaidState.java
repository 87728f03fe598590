/*
 * Saved-data holder named torrador_raids, obtained from the state manager of the level that
 * server.method_30002() returns. When stored data exists, get decodes it into saved; otherwise it
 * creates an empty instance. On save, the live supplier's snapshot is preferred over saved, and
 * the incoming tag is returned unchanged when neither exists.
 */
package com.torrador.core;

import com.torrador.core.nextupdate.RaidScheduler;

import java.util.function.Supplier;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent raid data stored under the name torrador_raids.
 */
final class RaidState extends class_18 {
    /**
     * Snapshot decoded at load; stays null for a newly created instance.
     */
    RaidScheduler.Snapshot saved;
    Supplier<RaidScheduler.Snapshot> live;

    static RaidState get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(n -> {
            RaidState d = new RaidState();
            // A schema or format error from read propagates out of get.
            d.saved = RaidSnapshotCodec.read(n);
            return d;
        }, RaidState::new, "torrador_raids");
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        RaidScheduler.Snapshot s = live != null ? live.get() : saved;
        // When there is nothing to save, the tag passed in is handed back untouched.
        return s == null ? tag : RaidSnapshotCodec.write(s);
    }
}
