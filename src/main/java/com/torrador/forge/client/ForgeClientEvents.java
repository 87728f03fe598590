/*
 * Connects Forge client events to the mod's client code. The game-event subscriber passes
 * living-entity render pre/post, name-tag rendering and end-of-tick callbacks to the client
 * classes, and registers the dittoform and ciconfig client commands. The mod-bus subscriber runs
 * once at client setup: it initialises HangPose and installs the config screen factory.
 */
package com.torrador.forge.client;

import com.torrador.client.VisualStateRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class ForgeClientEvents {
    /**
     * Private so the class only holds the two nested subscriber classes and is never created.
     */
    private ForgeClientEvents() {
    }

    @Mod.EventBusSubscriber(modid = "torrador", value = Dist.CLIENT)
    public static final class ForgeBus {
        @SubscribeEvent
        public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
            VisualStateRenderer.onRenderPre(event.getEntity(), event.getPoseStack(), event.getPartialTick());
        }

        @SubscribeEvent
        public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
            VisualStateRenderer.onRenderPost(event.getEntity(), event.getRenderer(),
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPartialTick());
        }

        @SubscribeEvent
        public static void onRenderNameTag(RenderNameTagEvent event) {
            // Name-tag events fire for every entity type, but only living entities are passed on,
            // since the renderer takes a LivingEntity.
            if (event.getEntity() instanceof net.minecraft.world.entity.LivingEntity living) {
                VisualStateRenderer.onNameTag(living, event.getPoseStack(), event.getPartialTick());
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // The client tick event fires in both the START and END phases, so this filter makes
            // the four handlers run once per tick, in the order listed.
            if (event.phase != TickEvent.Phase.END) return;
            VisualStateRenderer.onClientTick();
            com.torrador.client.HangPose.onClientTick();
            com.torrador.client.SandstormFog.onClientTick();
            com.torrador.client.ConfigCommand.onClientTick();
        }

        @SubscribeEvent
        public static void onRegisterDittoFormCommand(net.minecraftforge.client.event.RegisterClientCommandsEvent event) {
            // With no argument, the command calls DittoFormCommand.run with null. With the slot
            // argument, Brigadier accepts only 0 to 6 inclusive and rejects values such as 7
            // before this code runs.
            event.getDispatcher().register(net.minecraft.commands.Commands.m_82127_("dittoform")
                    .executes(ctx -> {
                        com.torrador.client.DittoFormCommand.run(null);
                        // Returning 1 reports one successful execution to the dispatcher.
                        return 1;
                    })
                    .then(net.minecraft.commands.Commands.m_82129_("slot",
                            com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 6))
                            .executes(ctx -> {
                                com.torrador.client.DittoFormCommand.run(
                                        com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "slot"));
                                return 1;
                            })));
        }

        @SubscribeEvent
        public static void onRegisterClientCommands(net.minecraftforge.client.event.RegisterClientCommandsEvent event) {
            // Without arguments, ciconfig only calls ConfigCommand.request.
            event.getDispatcher().register(net.minecraft.commands.Commands.m_82127_("ciconfig")
                    .executes(ctx -> {
                        com.torrador.client.ConfigCommand.request();
                        return 1;
                    }));
        }
    }

    /**
     * Registered on the MOD bus because FMLClientSetupEvent is a lifecycle event, which is posted
     * there and not on the game-event bus.
     */
    @Mod.EventBusSubscriber(modid = "torrador", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            com.torrador.client.HangPose.init();
            // The supplier gives Forge a factory that builds CIConfigScreen around the screen that
            // opened it, so the config screen is available from the mod list.
            net.minecraftforge.fml.ModLoadingContext.get().registerExtensionPoint(
                    net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory(
                            (mc, parentScreen) -> new com.torrador.client.CIConfigScreen(parentScreen)));
        }
    }
}
