/*
 * Holds a single installed Services implementation and forwards static calls to it, so common code
 * never touches the loader directly. init must run before configDir or persistentData, because
 * those two throw IllegalStateException through require when nothing is installed. Every other
 * static method reads the field once into a local and falls back when it is null: queries return
 * false or null, sends and end hooks do nothing, start and protection checks allow the action, and
 * mobGriefing reads the game rule itself.
 */
package com.torrador.platform;

import com.torrador.api.InstinctEvents;

import java.nio.file.Path;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1928;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Punto unico de acceso a la plataforma (Forge o Fabric). El codigo comun de
 * Cobble Instincts solo ve esta fachada; cada plataforma aporta su
 * implementacion de {@link Services}.
 */
public final class Platform {
    /**
     * The field is volatile, so a value set by init on one thread is visible to threads that read
     * it later. Each reader copies it into a local once, so the null check and the call use the
     * same instance.
     */
    private static volatile Services services;

    private Platform() {}

    /** Lo instala la implementacion al arrancar. */
    public static void init(Services implementation) {
        // A second call replaces the earlier implementation. Passing null returns the facade to
        // its fallback behavior.
        services = implementation;
    }

    public static boolean isFabric() {
        Services s = services;
        return s != null && s.isFabric();
    }

    public static boolean isModLoaded(String modId) {
        Services s = services;
        return s != null && s.isModLoaded(modId);
    }

    public static Path configDir() {
        return require().configDir();
    }

    public interface Services {
        boolean isModLoaded(String modId);

        default boolean isFabric() {
            return false;
        }

        Path configDir();

        MinecraftServer currentServer();

        class_2487 persistentData(class_1297 entity);

        void sendToTracking(class_1297 entity, Object message);

        void sendToServer(Object message);

        /** Envia el mensaje a un jugador concreto (por defecto no hace nada). */
        default void sendToPlayer(class_3222 player, Object message) {}

        /** Hook cancelable: devuelve false si algun listener cancelo el inicio del instinto. */
        default boolean postInstinctStart(class_1308 mob, String instinct, InstinctEvents.Kind kind) {
            return true;
        }

        default void postInstinctEnd(class_1308 mob, String instinct, InstinctEvents.Kind kind) {}

        /**
         * By default this reads a boolean game rule from the level's rules and ignores the mob.
         * The facade uses the same check when no implementation is installed.
         */
        default boolean mobGriefing(class_3218 level, class_1308 mob) {
            return level.method_8450().method_8355(class_1928.field_19388);
        }

        /** Integraciones de proteccion de terreno. */
        default boolean protectionAllows(class_3218 level, class_1308 mob,
                                         class_2338 pos,
                                         class_2680 placed) {
            return true;
        }
    }

    public static MinecraftServer currentServer() {
        Services s = services;
        return s == null ? null : s.currentServer();
    }

    public static class_2487 persistentData(class_1297 entity) {
        return require().persistentData(entity);
    }

    /**
     * Messages sent before init are dropped without error, so early sends are lost rather than
     * queued.
     */
    public static void sendToTracking(class_1297 entity, Object message) {
        Services s = services;
        if (s != null) {
            s.sendToTracking(entity, message);
        }
    }

    public static void sendToServer(Object message) {
        Services s = services;
        if (s != null) {
            s.sendToServer(message);
        }
    }

    /**
     * Even after init, delivery depends on the implementation overriding sendToPlayer, because the
     * interface default discards the message.
     */
    public static void sendToPlayer(class_3222 player, Object message) {
        Services s = services;
        if (s != null) {
            s.sendToPlayer(player, message);
        }
    }

    /**
     * With no implementation the instinct starts. A false from the implementation means a listener
     * cancelled the start.
     */
    public static boolean postInstinctStart(class_1308 mob, String instinct, InstinctEvents.Kind kind) {
        Services s = services;
        return s == null || s.postInstinctStart(mob, instinct, kind);
    }

    public static void postInstinctEnd(class_1308 mob, String instinct, InstinctEvents.Kind kind) {
        Services s = services;
        if (s != null) {
            s.postInstinctEnd(mob, instinct, kind);
        }
    }

    public static boolean mobGriefing(class_3218 level, class_1308 mob) {
        Services s = services;
        return s == null ? level.method_8450().method_8355(class_1928.field_19388)
                : s.mobGriefing(level, mob);
    }

    public static boolean protectionAllows(class_3218 level, class_1308 mob,
                                           class_2338 pos,
                                           class_2680 placed) {
        Services s = services;
        return s == null || s.protectionAllows(level, mob, pos, placed);
    }

    private static Services require() {
        Services s = services;
        if (s == null) {
            throw new IllegalStateException("Platform.init() no se ha llamado todavia");
        }
        return s;
    }
}
