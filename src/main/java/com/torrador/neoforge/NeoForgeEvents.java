package com.torrador.neoforge;

import com.torrador.CICommands;
import com.torrador.behavior.DriftloonCarryGoal;
import com.torrador.core.BehaviorAttacher;
import com.torrador.core.PlayerIdleTracker;

import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;

/** Wires the behavior layer's event handlers onto the NeoForge bus. */
public final class NeoForgeEvents {
    private NeoForgeEvents() { }

    /**
     * Forwards every entity leaving a level, on either side.
     */
    @SubscribeEvent
    public static void onEntityLeave(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        BehaviorAttacher.onEntityLeave(event.getEntity());
    }

    /** Hands a joining entity to the behavior layer, with its side and whether it was loaded from disk. */
    @SubscribeEvent
    public static void onEntityJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        BehaviorAttacher.onEntityJoin(event.getEntity(), event.getLevel().isClientSide(), event.loadedFromDisk());
    }

    /** Notifies the behavior layer on both sides; on the server a claimed Driftloon carry cancels the interaction. */
    @SubscribeEvent
    public static void onEntityInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        // The behavior layer sees the interaction on both sides, but only the server decides a
        // Driftloon carry. Cancelling with SUCCESS stops the vanilla interaction and reports it as
        // handled.
        boolean client = event.getLevel().isClientSide();
        BehaviorAttacher.onInteract(event.getTarget(), client);
        if (client) return;
        if (DriftloonCarryGoal.onInteract(event.getEntity(), event.getHand(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Right-click with an item: cancels the use when {@code onUseItem} returns {@code true}, i.e. when the behavior
     * layer claimed the interaction.
     */
    @SubscribeEvent
    public static void onRightClickItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        // The result is honoured on either side, so client and server must agree for the use to be
        // cancelled on both.
        if (BehaviorAttacher.onUseItem(event.getEntity(), event.getLevel().isClientSide())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // Incoming damage the behavior layer negates is cancelled outright.
    @SubscribeEvent
    public static void onLivingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (BehaviorAttacher.onLivingAttack(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    /** Reports a block broken by a player to the behavior layer. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onBlockBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        // A break in a level accessor that is not a full Level is not reported. At LOWEST
        // priority, a break cancelled by another listener never reaches here.
        if (event.getLevel() instanceof net.minecraft.world.level.Level level) {
            BehaviorAttacher.onBlockBroken(level, event.getPlayer(), event.getPos(), event.getState());
        }
    }

    /**
     * Coraza incoming reduction: Alpha damage scaling first, then reduce only what the absorption hearts
     * can't cushion.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onCorazaPre(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        // Alpha scaling comes first, so Coraza sees the scaled damage. Example: 10 damage against
        // 4 absorption gives absorbed 4 and health 6. If Coraza reduces 6 to 3, the new damage is
        // 7.
        event.setNewDamage(com.torrador.behavior.AlphaPassive.scaleDamage(
                event.getEntity(), event.getSource(), event.getNewDamage()));
        // Negative damage clamps absorbed to 0, so the whole negative amount reaches reduce().
        float absorbed = Math.min(Math.max(0.0F, event.getNewDamage()), event.getEntity().getAbsorptionAmount());
        float health = event.getNewDamage() - absorbed;
        float reduced = com.torrador.behavior.CorazaPassive.reduce(event.getEntity(), event.getSource(), health);
        // Absorption is added back unchanged; only the part that reaches health is reduced.
        event.setNewDamage(absorbed + reduced);
    }

    /** Passes the damage actually dealt to a mob on to its Coraza passives. */
    @SubscribeEvent
    public static void onCorazaPost(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        // Only mobs are handled, and zero or negative damage triggers no hit.
        if (event.getEntity() instanceof net.minecraft.world.entity.Mob mob && event.getNewDamage() > 0.0F) {
            for (com.torrador.behavior.CorazaPassive passive : com.torrador.core.BehaviorTracker.passivesOf(
                    mob, com.torrador.behavior.CorazaPassive.class)) {
                passive.hit(mob, event.getSource(), event.getNewDamage());
            }
        }
    }

    /** Passes a player's uncancelled server-side attack on a mob on to the mob's Coraza passives. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onCorazaSwing(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        // The explicit checks skip cancelled attacks and the client side, so swing() runs once per
        // server-side attack.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        if (event.getTarget() instanceof net.minecraft.world.entity.Mob mob) {
            for (com.torrador.behavior.CorazaPassive passive : com.torrador.core.BehaviorTracker.passivesOf(
                    mob, com.torrador.behavior.CorazaPassive.class)) {
                passive.swing(mob, event.getEntity());
            }
        }
    }

    /**
     * Fires for every living entity, players included.
     */
    @SubscribeEvent
    public static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        BehaviorAttacher.onLivingDeath(event.getEntity());
    }

    /** Notifies the behavior layer when a player dies. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onPlayerDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // This runs at LOWEST on the same death event, so player death is reported after
        // onLivingDeath and after all other listeners.
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player player) BehaviorAttacher.onPlayerDied(player);
    }

    @SubscribeEvent
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        BehaviorAttacher.onServerStarted(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        BehaviorAttacher.onServerStopping();
    }

    /**
     * Post fires once per server tick, after the levels have ticked.
     */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        BehaviorAttacher.onServerTick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // The logout is reported by UUID only.
        PlayerIdleTracker.onLogout(event.getEntity().getUUID());
    }

    /** Registers the mod's server commands through NeoForge's event via {@link CICommands#register}. */
    @SubscribeEvent
    public static void onRegisterCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        CICommands.register(event.getDispatcher());
    }
}
