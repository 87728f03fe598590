/*
 * Keeps a lock-guarded static list of pitfall traps, each naming its dimension, rim block, owner
 * and timings. arm validates a site, digs the shaft through TempBlocks and records a Trap. tick,
 * given the server, resolves each trap's level and drops expired or unloaded traps. Once a trap is
 * armed, tick springs it on the first qualifying entity standing above the rim. TempBlocks
 * restores every dug block on its own timer, so removing a Trap here refills nothing.
 */
package com.torrador.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Hidden pitfall traps: the shaft below a surface block is dug out for a
 * limited time, and a non-owner standing on the rim after the arm delay opens
 * it, raising block particles and taking slowness and damage. Dug blocks
 * revert on their own.
 */
public final class PitfallTraps {

    /**
     * armedAt and expires are absolute level times. restoreTicks is how long the rim stays open
     * after the trap springs.
     */
    private record Trap(class_5321<class_1937> dimension, class_2338 top, UUID owner, long armedAt,
                        long expires, int restoreTicks, int slowTicks, int slowAmplifier,
                        float damage, boolean mobsTrigger) {
    }

    private static final List<Trap> TRAPS = new ArrayList<>();

    private PitfallTraps() {
    }

    /**
     * Counts this owner's traps in every dimension, including traps not yet armed.
     */
    public static int activeFor(UUID owner) {
        int n = 0;
        synchronized (TRAPS) {
            for (Trap t : TRAPS) {
                if (t.owner.equals(owner)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Digs out {@code depth} blocks below {@code top} and registers a pitfall at
     * the rim. Refuses when the surface or shaft is not diggable, the shaft would
     * touch fluid, or another trap already sits next to {@code top}.
     */
    public static boolean arm(class_3218 level, class_2338 top, UUID owner, int depth,
                              boolean digStone, int armDelayTicks, int lifetimeTicks,
                              int restoreTicks, int slowTicks, int slowAmplifier,
                              float damage, boolean mobsTrigger) {
        // Refuses an unloaded rim and any depth below 1.
        if (!level.method_22340(top) || depth < 1) {
            return false;
        }
        class_2680 surface = level.method_8320(top);
        // The rim must be diggable and must pass method_26234.
        if (!isDiggable(surface, digStone) || !surface.method_26234(level, top)) {
            return false;
        }
        // The block above the rim must be open.
        class_2680 exit = level.method_8320(top.method_10084());
        if (!(exit.method_26215() || exit.method_45474())) {
            return false;
        }
        // Refuses when a trap in the same dimension lies within method_19455 distance 1 of this
        // rim, which includes the same rim.
        synchronized (TRAPS) {
            for (Trap t : TRAPS) {
                if (t.dimension.equals(level.method_27983()) && t.top.method_19455(top) <= 1) {
                    return false;
                }
            }
        }
        // Every shaft cell is checked before any is dug, so a refusal here changes nothing in the
        // world.
        for (int i = 1; i <= depth; i++) {
            class_2338 cell = top.method_10087(i);
            if (!isDiggable(level.method_8320(cell), digStone) || nearFluid(level, cell)) {
                return false;
            }
        }
        // The block below the shaft must hold no fluid.
        class_2338 beyond = top.method_10087(depth + 1);
        if (!level.method_8316(beyond).method_15769()) {
            return false;
        }
        long now = level.method_8510();
        // The shaft stays dug through the arm delay, the lifetime and the rim's restore time. For
        // example, 20 + 200 + 60 gives 280 ticks, which matches the latest moment a sprung rim can
        // restore.
        int pitTicks = armDelayTicks + lifetimeTicks + restoreTicks;
        for (int i = 1; i <= depth; i++) {
            if (!TempBlocks.dig(level, top.method_10087(i), pitTicks)) {
                return false;
            }
        }
        synchronized (TRAPS) {
            // Registered only after every cell is dug. armedAt is now plus the delay, and expires
            // comes lifetimeTicks after that.
            TRAPS.add(new Trap(level.method_27983(), top.method_10062(), owner, now + armDelayTicks,
                    now + armDelayTicks + lifetimeTicks, restoreTicks, slowTicks, slowAmplifier,
                    damage, mobsTrigger));
        }
        return true;
    }

    /**
     * The whole pass holds the lock. A trap is dropped when its dimension is missing or its rim is
     * unloaded, when it is past expires, or after it springs. Before armedAt it is kept but
     * ignored.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        synchronized (TRAPS) {
            if (TRAPS.isEmpty()) {
                return;
            }
            Iterator<Trap> it = TRAPS.iterator();
            while (it.hasNext()) {
                Trap t = it.next();
                class_3218 level = server.method_3847(t.dimension);
                if (level == null || !level.method_22340(t.top)) {
                    it.remove();
                    continue;
                }
                long now = level.method_8510();
                if (now > t.expires) {
                    it.remove();
                    continue;
                }
                if (now < t.armedAt) {
                    continue;
                }
                // Each trap fires at most once, since it leaves the list after spring even if the
                // rim dig fails.
                class_1309 victim = findVictim(level, t);
                if (victim == null) {
                    continue;
                }
                spring(level, t, victim);
                it.remove();
            }
        }
    }

    public static void clear() {
        synchronized (TRAPS) {
            TRAPS.clear();
        }
    }

    private static class_1309 findVictim(class_3218 level, Trap t) {
        // This is the block space above the rim, shrunk by 0.15 on each horizontal side, so an
        // entity must stand over the inner 0.7 of the block.
        class_238 box = new class_238(t.top.method_10084()).method_1009(-0.15, 0.0, -0.15);
        for (class_1309 e : level.method_8390(class_1309.class, box, class_1309::method_5805)) {
            // The owner and entities failing method_24828 never trigger the trap.
            if (e.method_5667().equals(t.owner) || !e.method_24828()) {
                continue;
            }
            // Players trigger regardless of mobsTrigger unless method_7325 or method_7337 holds.
            // Other living entities trigger only when mobsTrigger is set. The first match in list
            // order wins.
            if (e instanceof class_1657 p) {
                if (p.method_7325() || p.method_7337()) {
                    continue;
                }
                return e;
            }
            if (t.mobsTrigger) {
                return e;
            }
        }
        return null;
    }

    private static void spring(class_3218 level, Trap t, class_1309 victim) {
        // Read before the rim is dug, so the particles show the block that was there.
        class_2680 surface = level.method_8320(t.top);
        // Open the rim; it reverts after restoreTicks.
        if (!TempBlocks.dig(level, t.top, t.restoreTicks)) {
            // If the rim cannot be dug, no effects or damage apply.
            return;
        }
        level.method_14199(new class_2388(class_2398.field_11217, surface),
                t.top.method_10263() + 0.5, t.top.method_10264() + 1.0, t.top.method_10260() + 0.5,
                30, 0.4, 0.2, 0.4, 0.05);
        level.method_8396(null, t.top, class_3417.field_15211, class_3419.field_15245, 1.0F, 0.8F);
        level.method_8396(null, t.top, class_3417.field_14943, class_3419.field_15245, 0.8F, 0.7F);
        if (t.slowTicks > 0) {
            victim.method_6092(new class_1293(class_1294.field_5909, t.slowTicks, t.slowAmplifier));
        }
        if (t.damage > 0.0F) {
            victim.method_5643(level.method_48963().method_48830(), t.damage);
        }
    }

    private static boolean nearFluid(class_3218 level, class_2338 cell) {
        // Checks five of the six neighbouring cells, all but field_11036, for any fluid.
        for (class_2350 d : class_2350.values()) {
            if (d == class_2350.field_11036) {
                continue;
            }
            if (!level.method_8316(cell.method_10093(d)).method_15769()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared test for the rim and the shaft cells. The last tag counts only when digStone is set.
     */
    public static boolean isDiggable(class_2680 state, boolean digStone) {
        return state.method_26164(class_3481.field_29822)
                || state.method_26164(class_3481.field_15466)
                || state.method_26164(class_3481.field_29823)
                || state.method_27852(class_2246.field_10255)
                || state.method_27852(class_2246.field_10460)
                || state.method_27852(class_2246.field_37576)
                || state.method_27852(class_2246.field_28681)
                || state.method_26164(class_3481.field_21953)
                || state.method_27852(class_2246.field_10114)
                || state.method_27852(class_2246.field_22090)
                || (digStone && state.method_26164(class_3481.field_25806));
    }
}
