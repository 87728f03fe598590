/*
 * Routes Forge game events into the mod's behavior system. Most handlers pass the entity,
 * interaction, combat, block, death, server-lifecycle and tick data straight on to
 * BehaviorAttacher's static hooks. Where a hook returns true, the Forge event is canceled; for
 * interactions the result is also set to SUCCESS. Damage is reshaped here: Alpha scaling runs
 * first, then Coraza reduction, and any Coraza passives on the mob hear about the hit at the end
 * of the tick. All listeners are static, and the private constructor keeps the class from being
 * instantiated.
 */
package com.torrador.forge;

import com.torrador.CICommands;
import com.torrador.behavior.AlphaPassive;
import com.torrador.behavior.CorazaPassive;
import com.torrador.behavior.DriftloonCarryGoal;
import com.torrador.core.BehaviorAttacher;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.PlayerIdleTracker;
import com.torrador.util.EndOfTick;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Forge event bus listeners.
 */
public final class ForgeEvents {

	private ForgeEvents() {
	}

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		BehaviorAttacher.onEntityLeave(event.getEntity());
	}

	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		// Along with the entity, this passes the level's m_5776_ value and whether the entity came
		// from saved data rather than being newly added.
		BehaviorAttacher.onEntityJoin(event.getEntity(), event.getLevel().m_5776_(),
				event.loadedFromDisk());
	}

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		boolean client = event.getLevel().m_5776_();
		// BehaviorAttacher sees the interaction on both sides, but the carry check below runs only
		// when client is false.
		BehaviorAttacher.onInteract(event.getTarget(), client);
		if (client) return;

		if (DriftloonCarryGoal.onInteract(
				event.getEntity(), event.getHand(), event.getTarget())) {
			// Canceling with a SUCCESS result ends the interaction here, so vanilla handling of
			// the target never runs.
			event.setCanceled(true);
			event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
		}
	}

	/**
	 * When {@link BehaviorAttacher#onUseItem} consumes the right-click, cancel the event
	 * and mark it handled.
	 */
	@SubscribeEvent
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (BehaviorAttacher.onUseItem(event.getEntity(), event.getLevel().m_5776_())) {
			event.setCanceled(true);
			event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent
	public static void onLivingAttack(LivingAttackEvent event) {
		// Canceling LivingAttackEvent stops the hit before any damage is worked out.
		if (BehaviorAttacher.onLivingAttack(event.getEntity(), event.getSource())) {
			event.setCanceled(true);
		}
	}

	/**
	 * At LOWEST priority this runs after other listeners and, since canceled events are not
	 * delivered by default, only sees breaks that nobody vetoed.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onBlockBreak(BlockEvent.BreakEvent event) {
		// getLevel() gives a LevelAccessor, and only a full Level is passed on.
		if (event.getLevel() instanceof net.minecraft.world.level.Level level) {
			BehaviorAttacher.onBlockBroken(level, event.getPlayer(), event.getPos(), event.getState());
		}
	}

	/**
	 * Applies Alpha damage scaling and Coraza reduction, then notifies the mob's Coraza
	 * passives at the end of the tick if the hit still lands.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onCorazaDamage(LivingDamageEvent event) {
		// LOWEST priority lets the scaling act on the amount other listeners already settled.
		// Coraza reduction then works on the scaled value, so swapping these two lines changes the
		// result.
		event.setAmount(AlphaPassive.scaleDamage(event.getEntity(), event.getSource(), event.getAmount()));
		event.setAmount(CorazaPassive.reduce(event.getEntity(), event.getSource(), event.getAmount()));

		// Only a mob that still takes positive damage goes on to notify its passives.
		if (!(event.getEntity() instanceof net.minecraft.world.entity.Mob mob)
				|| event.getAmount() <= 0f) return;

		// This snapshot fixes which passives can be notified, so a passive attached later in the
		// tick is never told of this hit.
		java.util.List<CorazaPassive> listeners =
				BehaviorTracker.passivesOf(mob, CorazaPassive.class);
		if (listeners.isEmpty()) return;

		EndOfTick.run(() -> {
			// Later listeners can still cancel the event or zero its amount, so both are checked
			// again when the deferred task runs.
			if (event.isCanceled() || event.getAmount() <= 0f) return;
			// Only passives still attached to the mob receive the hit.
			java.util.List<CorazaPassive> current =
					BehaviorTracker.passivesOf(mob, CorazaPassive.class);
			// The snapshot is filtered against the current list, which skips passives removed
			// since the hit.
			for (CorazaPassive passive : listeners) {
				if (current.contains(passive)) {
					passive.hit(mob, event.getSource(), event.getAmount());
				}
			}
		});
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		BehaviorAttacher.onLivingDeath(event.getEntity());
	}

	/**
	 * This shares LivingDeathEvent with onLivingDeath above but runs last, and only for deaths
	 * that were not canceled.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof net.minecraft.world.entity.player.Player player) {
			BehaviorAttacher.onPlayerDied(player);
		}
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		BehaviorAttacher.onServerStarted(event.getServer());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		BehaviorAttacher.onServerStopping();
	}

	@SubscribeEvent
	public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
		// ServerTickEvent fires at both START and END of every tick, so this keeps the hook to
		// once per tick, after the world has updated.
		if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
		BehaviorAttacher.onServerTick(
				net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer());
	}

	@SubscribeEvent
	public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		PlayerIdleTracker.onLogout(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		CICommands.register(event.getDispatcher());
	}
}
