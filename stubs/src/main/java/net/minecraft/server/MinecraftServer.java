// Stand-in for Minecraft: MinecraftServer — one overworld, players, loot tables, tick counting.
package net.minecraft.server;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_60;

public class MinecraftServer {
    private final class_3218 overworld;
    private final class_3324 playerManager = new class_3324(this);
    private final class_3312 userCache = new class_3312();
    private final class_60 lootManager = new class_60();
    /** Wall time of the last 100 ticks, in nanoseconds. */
    private final long[] tickNanos = new long[100];
    private int ticks;

    public MinecraftServer() {
        this.overworld = new class_3218(this);
    }

    public Iterable<class_3218> method_3738() {
        return List.of(overworld);
    }

    public class_3218 method_30002() {
        return overworld;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return overworld.method_27983().equals(key) ? overworld : null;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public int method_3788() {
        return playerManager.method_14571().size();
    }

    public class_3312 method_3793() {
        return userCache;
    }

    public class_60 method_3857() {
        return lootManager;
    }

    /** Average wall time of the recent ticks in milliseconds. */
    public float method_3830() {
        int n = Math.min(ticks, tickNanos.length);
        if (n == 0) return 0f;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return sum / (float) n / 1_000_000f;
    }

    /** Ticks run so far. */
    public int method_3780() {
        return ticks;
    }

    /** Runs the task at once: the stand-in server runs on the caller's thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** One server tick: every world ticks, then END_SERVER_TICK fires. */
    public void standinTick() {
        long start = System.nanoTime();
        for (class_3218 world : method_3738()) world.standinTick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickNanos[ticks % tickNanos.length] = System.nanoTime() - start;
        ticks++;
    }
}
