// Stand-in for Minecraft: the client (MinecraftClient); single player, runs in the host's JVM, no rendering.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_327 field_1772 = new class_327();
    private class_437 screen;
    private class_1132 server;
    private class_634 networkHandler;
    private final class_1144 soundManager = new class_1144(this);
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_918 itemRenderer = new class_918();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private int width = 640;
    private int height = 360;
    int modifiersDown;

    private class_310() {}

    public static class_310 method_1551() {
        return instance;
    }

    /** Host hook: creates the one client (no world yet), on the calling thread. */
    public static class_310 standinCreate() {
        instance = new class_310();
        return instance;
    }

    /**
     * Host hook: joins a world. The client world mirrors {@code world}; the local player mirrors
     * {@code serverPlayer}. {@code server} is the integrated server, or null for a remote server.
     */
    public void standinJoin(class_1132 server, class_3218 world, class_1657 serverPlayer) {
        this.server = server;
        this.networkHandler = new class_634();
        this.field_1687 = new class_638(world);
        GameProfile profile = serverPlayer.method_7334();
        networkHandler.standinAddPlayer(profile);
        this.field_1724 = new class_746(field_1687, profile, networkHandler, serverPlayer);
        field_1687.standinAddPlayer(field_1724);
        field_1724.standinSync();
    }


    /** Host hook: one client tick (queued tasks, player sync, screen tick, player animations, END_CLIENT_TICK). */
    public void standinTick() {
        standinRunTasks();
        if (field_1724 != null) field_1724.standinSync();
        if (screen != null) screen.method_25393();
        PlayerAnimationAccess.standinTick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void standinRunTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Host hook: a key press sent to the current screen; the modifiers count as held meanwhile. */
    public boolean standinKeyPressed(int key, int modifiers) {
        if (screen == null) return false;
        modifiersDown = modifiers;
        try {
            return screen.method_25404(key, 0, modifiers);
        } finally {
            modifiersDown = 0;
        }
    }

    /** Host hook: resizes the (scaled) window; the current screen is laid out again. */
    public void standinResize(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) screen.standinInit(this, width, height);
    }

    public class_437 standinScreen() {
        return screen;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void method_1507(class_437 next) {
        screen = next;
        if (next != null) next.standinInit(this, width, height);
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }
}
