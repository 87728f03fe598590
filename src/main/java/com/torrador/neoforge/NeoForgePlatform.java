/*
 * Maps the loader-neutral Platform.Services calls onto NeoForge's mod list, config path, server
 * lifecycle, entity persistent data, networking, event bus and grief hooks. Each method holds no
 * state and delegates in one step. Send methods forward only CustomPacketPayload messages.
 * Instinct starts can be vetoed by event listeners, while instinct ends are only announced.
 */
package com.torrador.neoforge;

import com.torrador.api.InstinctEvents;
import com.torrador.neoforge.event.InstinctEvent;
import com.torrador.platform.Platform;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** NeoForge implementation of the {@link Platform.Services} seam. */
final class NeoForgePlatform implements Platform.Services {

    @Override
    public boolean isModLoaded(String modId) {
        // Checks for null so a call made before the mod list exists returns false instead of
        // throwing.
        return ModList.get() != null && ModList.get().isLoaded(modId);
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public MinecraftServer currentServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    @Override
    public CompoundTag persistentData(Entity entity) {
        return entity.getPersistentData();
    }

    @Override
    public void sendToTracking(Entity entity, Object message) {
        // Any message that is not a CustomPacketPayload is silently dropped, with no error or log;
        // the same holds for the two send methods below.
        if (message instanceof CustomPacketPayload payload) NeoForgeNetwork.sendToTracking(entity, payload);
    }

    @Override
    public void sendToServer(Object message) {
        if (message instanceof CustomPacketPayload payload) NeoForgeNetwork.sendToServer(payload);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, Object message) {
        if (message instanceof CustomPacketPayload payload) NeoForgeNetwork.sendToPlayer(player, payload);
    }

    @Override
    public boolean postInstinctStart(Mob mob, String instinct, InstinctEvents.Kind kind) {
        // Returns true unless a listener cancelled the Start event, so a false result is a veto on
        // the instinct.
        return !NeoForge.EVENT_BUS.post(new InstinctEvent.Start(mob, instinct, kind)).isCanceled();
    }

    @Override
    public void postInstinctEnd(Mob mob, String instinct, InstinctEvents.Kind kind) {
        // The End event's cancellation state is ignored, because there is nothing left to veto.
        NeoForge.EVENT_BUS.post(new InstinctEvent.End(mob, instinct, kind));
    }

    @Override
    public boolean mobGriefing(ServerLevel level, Mob mob) {
        return EventHooks.canEntityGrief(level, mob);
    }

    @Override
    public boolean protectionAllows(ServerLevel level, Mob mob, BlockPos pos, BlockState placed) {
        // Placing air counts as destroying the block already there, so the hook is given the
        // current state at pos.
        if (placed.isAir()) {
            return EventHooks.onEntityDestroyBlock(mob, pos, level.getBlockState(pos));
        }
        // onBlockPlace reports true when placement is cancelled, hence the negation; the snapshot
        // is taken before placing, with UP as the face placed against.
        return !EventHooks.onBlockPlace(mob, BlockSnapshot.create(level.dimension(), level, pos),
                Direction.UP);
    }
}
