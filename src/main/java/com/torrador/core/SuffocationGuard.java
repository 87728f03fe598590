package com.torrador.core;

import com.torrador.util.CsData;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1308;

/**
 * Keeps registered mobs marked busy in CsData while they are protected.
 */
public final class SuffocationGuard {

    /**
     * Weak keys let mobs that are never released drop out once nothing else references them.
     */
    private static final Set<class_1308> PROTECTED = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /** How long each busy mark lasts. */
    private static final int BUSY_TICKS = 60;

    private SuffocationGuard() {
    }

    public static void protect(class_1308 mob) {
        PROTECTED.add(mob);
        CsData.markBusy(mob, BUSY_TICKS);
    }

    public static void release(class_1308 mob) {
        PROTECTED.remove(mob);
        CsData.clearBusy(mob);
    }

    /** Renews the busy mark of every protected mob that is still alive. */
    public static void refreshBusy() {
        class_1308[] snapshot;
        synchronized (PROTECTED) {
            // The set is copied while locked, so marking runs without holding the lock.
            snapshot = PROTECTED.toArray(new class_1308[0]);
        }
        for (class_1308 mob : snapshot) {
            // Dead or removed mobs are not renewed, but they stay in the set until released or
            // collected.
            if (mob.method_5805() && !mob.method_31481()) {
                CsData.markBusy(mob, BUSY_TICKS);
            }
        }
    }

    public static boolean isProtected(class_1308 mob) {
        return PROTECTED.contains(mob);
    }
}
