/*
 * Implements Platform.Services on Forge. Mod, config-directory and server lookups go to Forge's
 * loader and lifecycle hooks, and the three send methods go to ForgeNetwork. Instinct start and
 * end, mob griefing and block protection are each answered through Forge's event system, which
 * lets other mods veto or override them.
 */
package com.torrador.forge;

import com.torrador.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Forge implementation of {@link Platform.Services}. {@code protectionAllows} uses
 * {@link ForgeEventFactory#onBlockPlace}/{@link ForgeEventFactory#onEntityDestroyBlock}
 * directly.
 */
final class ForgePlatform implements Platform.Services {

	@Override
	public boolean isModLoaded(String modId) {
		// ModList.get() is checked because it can be null before mod loading, and in that case
		// every mod reports as not loaded.
		return ModList.get() != null && ModList.get().isLoaded(modId);
	}

	@Override
	public java.nio.file.Path configDir() {
		return FMLPaths.CONFIGDIR.get();
	}

	@Override
	public MinecraftServer currentServer() {
		// This is null while no server is running.
		return ServerLifecycleHooks.getCurrentServer();
	}

	@Override
	public net.minecraft.nbt.CompoundTag persistentData(Entity entity) {
		return entity.getPersistentData();
	}

	@Override
	public void sendToTracking(Entity entity, Object message) {
		ForgeNetwork.sendToTracking(entity, message);
	}

	@Override
	public void sendToServer(Object message) {
		ForgeNetwork.sendToServer(message);
	}

	@Override
	public void sendToPlayer(ServerPlayer player, Object message) {
		ForgeNetwork.sendToPlayer(player, message);
	}

	@Override
	public boolean postInstinctStart(Mob mob, String instinct, com.torrador.api.InstinctEvents.Kind kind) {
		// post returns true when a listener canceled the event, so a false result here means the
		// instinct must not start.
		return !net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new com.torrador.forge.event.InstinctEvent.Start(mob, instinct, kind));
	}

	@Override
	public void postInstinctEnd(Mob mob, String instinct, com.torrador.api.InstinctEvents.Kind kind) {
		// Whether or not this event is canceled has no effect, since the result is ignored.
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new com.torrador.forge.event.InstinctEvent.End(mob, instinct, kind));
	}

	@Override
	public boolean mobGriefing(ServerLevel level, Mob mob) {
		// Forge's mob-griefing event lets listeners override the level's rule for this particular
		// mob.
		return ForgeEventFactory.getMobGriefingEvent(level, mob);
	}

	@Override
	public boolean protectionAllows(ServerLevel level, Mob mob, BlockPos pos, BlockState placed) {
		// Placing air counts as breaking the existing block.
		if (placed.m_60795_()) {
			return ForgeEventFactory.onEntityDestroyBlock(mob, pos, level.m_8055_(pos));
		}
		// onBlockPlace returns true when the placement was canceled, so the result is negated. The
		// placement is reported as made against the UP face.
		return !ForgeEventFactory.onBlockPlace(mob, BlockSnapshot.create(level.m_46472_(), level, pos), Direction.UP);
	}
}
