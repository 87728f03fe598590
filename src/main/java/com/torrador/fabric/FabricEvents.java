/*
 * Connects Fabric API server callbacks to the shared BehaviorAttacher handlers and a few other
 * shared classes, adapting each callback's arguments and return contract. Lifecycle events first
 * hand the server to FabricPlatform, then start, tick and stop BehaviorAttacher, and clear the
 * server once it has stopped. Entity loads mark Pokemon mobs with SEEN_TAG so a later load can be
 * told apart from the first one. Damage, death, respawn copy, interaction, item use, block break,
 * disconnect and command registration are forwarded the same way, and register must run during
 * startup for any of them to fire.
 */
package com.torrador.fabric;

import com.torrador.CICommands;
import com.torrador.behavior.DriftloonCarryGoal;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorAttacher;
import com.torrador.core.PlayerIdleTracker;
import com.torrador.platform.Platform;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_2487;

/** Thin adapter: routes Fabric API callbacks to the shared handlers. */
final class FabricEvents {

    /** Entity tag marking a Pokemon mob we've already seen in this save. */
    static final String SEEN_TAG = "torrador_seen";

    private FabricEvents() {}

    /**
     * Each handler is registered once per call, so calling this twice would forward every event
     * twice.
     */
    static void register() {
        // Server lifecycle
        ServerLifecycleEvents.SERVER_STARTING.register(FabricPlatform::setServer);
        ServerLifecycleEvents.SERVER_STARTED.register(s -> BehaviorAttacher.onServerStarted(s));
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> BehaviorAttacher.onServerStopping());
        // Clearing the server makes currentServer return null until the next SERVER_STARTING, for
        // example between closing one world and opening another.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> FabricPlatform.setServer(null));
        ServerTickEvents.END_SERVER_TICK.register(BehaviorAttacher::onServerTick);

        // Entity tracking (join/leave)
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> BehaviorAttacher.onEntityLeave(entity));
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // A Pokemon mob gets tagged the first time it loads; if it already carries the tag,
            // it was seen before and is reported as loaded from disk.
            boolean loadedFromDisk = false;
            if (entity instanceof class_1308 mob && CobblemonBridge.isPokemon(mob)) {
                loadedFromDisk = mob.method_5752().contains(SEEN_TAG);
                if (!loadedFromDisk) mob.method_5780(SEEN_TAG);
            }
            // Every loaded entity is forwarded, Pokemon or not; for any other entity
            // loadedFromDisk stays false.
            BehaviorAttacher.onEntityJoin(entity, world.method_8608(), loadedFromDisk);
        });

        // Damage / death / respawn
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !BehaviorAttacher.onLivingAttack(entity, source));
        // onLivingDeath is only notified; returning true always lets the death proceed.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> { BehaviorAttacher.onLivingDeath(entity); return true; });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_1657 p) BehaviorAttacher.onPlayerDied(p);
        });
        // Only the PlayerPersisted compound is carried from the old player's persistent data to
        // the new one, whatever the alive flag; other keys in that data are not copied here.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            class_2487 old = Platform.persistentData(oldPlayer);
            // 10 = compound tag type
            if (old.method_10573("PlayerPersisted", 10)) {
                Platform.persistentData(newPlayer)
                        .method_10566("PlayerPersisted", old.method_10562("PlayerPersisted").method_10553());
            }
        });

        // Player interaction
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Fabric fires this callback with and without a hit result for the same click, so
            // returning early when one is present makes the handlers run once per click.
            if (hitResult != null) return class_1269.field_5811;
            BehaviorAttacher.onInteract(entity, world.method_8608());
            if (world.method_8608()) return class_1269.field_5811;
            // The carry goal is consulted only when the world flag is false; its true result maps
            // to field_5812, anything else to field_5811.
            return DriftloonCarryGoal.onInteract(player, hand, entity) ? class_1269.field_5812 : class_1269.field_5811;
        });
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Item use is forwarded only when the world flag is false; the held stack is returned
            // either way, wrapped by method_22427 when onUseItem reports true and by method_22430
            // otherwise.
            if (!world.method_8608() && BehaviorAttacher.onUseItem(player, false)) {
                return class_1271.method_22427(player.method_5998(hand));
            }
            return class_1271.method_22430(player.method_5998(hand));
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) ->
                BehaviorAttacher.onBlockBroken(world, player, pos, state));

        // Release per-player idle tracking on logout.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PlayerIdleTracker.onLogout(handler.method_32311().method_5667()));

        CommandRegistrationCallback.EVENT.register((dispatch, registry, environment) -> CICommands.register(dispatch));
    }
}
