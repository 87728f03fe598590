package com.torrador.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_1308;

/**
 * One-shot arming of an instinct on a mob for a limited number of ticks. Behaviors poll
 * {@link #armed} and report via {@link #consumed}; {@link #tick} reports each arming once it
 * started, expired or its mob died.
 */
public final class ForceTrigger {

    private static final class Armed {
        final String instinct;
        final long until;
        final BiConsumer<class_1308, Boolean> report;
        boolean started;

        Armed(String instinct, long until, BiConsumer<class_1308, Boolean> report) {
            this.instinct = instinct;
            this.until = until;
            this.report = report;
        }
    }

    /**
     * Weak keys so armings do not keep unloaded mobs alive. The map is synchronized because tick
     * iterates it.
     */
    private static final Map<class_1308, Armed> ARMED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ForceTrigger() {
    }

    /**
     * Arms {@code instinct} on {@code mob} for {@code ticks}, replacing any earlier arming;
     * {@code report} later receives whether it started.
     */
    public static void arm(class_1308 mob, String instinct, int ticks, BiConsumer<class_1308, Boolean> report) {
        // Inclusive deadline: arming at tick 500 for 100 ticks stays live through tick 600 and is
        // dropped at 601.
        ARMED.put(mob, new Armed(instinct, mob.method_37908().method_8510() + ticks, report));
    }

    /** True if {@code instinct} is armed on {@code mob}, not yet started and not expired. */
    public static boolean armed(class_1308 mob, String instinct) {
        if (ARMED.isEmpty()) {
            return false; // skip the lookup when nothing is armed
        }
        Armed armed = ARMED.get(mob);
        return armed != null && !armed.started && armed.instinct.equals(instinct)
                && mob.method_37908().method_8510() <= armed.until;
    }

    /** A behavior reports that this cycle consumed the trigger (it really started or attempted). */
    public static void consumed(class_1308 mob, String instinct) {
        if (ARMED.isEmpty()) {
            return;
        }
        Armed armed = ARMED.get(mob);
        if (armed != null && armed.instinct.equals(instinct)) {
            // Only the armed instinct can mark it started, so a report for another instinct is
            // ignored.
            armed.started = true;
        }
    }

    /** True if {@code mob} has an arming that has not started yet. */
    public static boolean pending(class_1308 mob) {
        Armed armed = ARMED.get(mob);
        // Unlike armed, this does not check the deadline. An expired arming stays pending until
        // tick drops it.
        return armed != null && !armed.started;
    }

    /** Reports and drops started, expired or dead armings. */
    public static void tick() {
        if (ARMED.isEmpty()) {
            return;
        }
        List<Map.Entry<class_1308, Armed>> done = new ArrayList<>();
        // Iterating a synchronized map needs its lock held by hand.
        synchronized (ARMED) {
            for (Map.Entry<class_1308, Armed> e : ARMED.entrySet()) {
                class_1308 mob = e.getKey();
                Armed armed = e.getValue();
                // The report receives started, so expired or dead entries report false unless a
                // behavior already consumed them.
                if (armed.started || !mob.method_5805()
                        || mob.method_37908().method_8510() > armed.until) {
                    done.add(e);
                }
            }
            for (Map.Entry<class_1308, Armed> e : done) {
                ARMED.remove(e.getKey());
            }
        }
        // Callbacks run after removal and outside the lock, so a report can re-arm its mob without
        // being undone or deadlocking.
        for (Map.Entry<class_1308, Armed> e : done) {
            e.getValue().report.accept(e.getKey(), e.getValue().started);
        }
    }
}
