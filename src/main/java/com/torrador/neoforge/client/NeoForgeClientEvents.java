/*
 * Connects client-only hooks to NeoForge. Entry's constructor runs during client mod loading and
 * adds listeners for client setup, egg color handlers and the config screen factory. GameBus's
 * static handlers receive game-bus render, tick and client-command events and forward them to the
 * client helpers. Each living-entity render is bracketed by a matching pre and post call, so the
 * helpers can set a pose or transform before drawing and handle it afterwards.
 */
package com.torrador.neoforge.client;

import com.torrador.client.CIConfigScreen;
import com.torrador.client.ConfigCommand;
import com.torrador.client.EggTint;
import com.torrador.client.HangPose;
import com.torrador.client.InstinctAnimationClient;
import com.torrador.client.SandstormFog;
import com.torrador.client.VisualStateRenderer;
import com.torrador.content.CIContent;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * NeoForge client wiring. Mod-bus listeners are added from a {@code @Mod(dist = CLIENT)} entry class; game-bus
 * events use {@code @EventBusSubscriber(value = Dist.CLIENT)}.
 */
public final class NeoForgeClientEvents {
    private NeoForgeClientEvents() { }

    /**
     * Because dist is CLIENT, FML constructs this class only on the physical client, so a
     * dedicated server never loads the client classes it references.
     */
    @Mod(value = "torrador", dist = Dist.CLIENT)
    public static final class Entry {
        public Entry(IEventBus modBus, ModContainer container) {
            modBus.addListener(FMLClientSetupEvent.class, event -> HangPose.init());
            // The egg block and item are resolved when each color event fires, after registration,
            // so reading the holders here is valid; EggTint supplies the per-block and per-item
            // colors.
            modBus.addListener(RegisterColorHandlersEvent.Block.class,
                    event -> event.register(EggTint::block, CIContent.EGG_BLOCK.get()));
            modBus.addListener(RegisterColorHandlersEvent.Item.class,
                    event -> event.register(EggTint::item, CIContent.EGG_ITEM.get()));
            // Mods-page gear button.
            container.registerExtensionPoint(IConfigScreenFactory.class, (c, parent) -> new CIConfigScreen(parent));
        }
    }

    /**
     * Handlers are found through the annotation and registered on the game bus only on the client,
     * so they need no manual register call.
     */
    @EventBusSubscriber(modid = "torrador", value = Dist.CLIENT)
    public static final class GameBus {
        @SubscribeEvent
        public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
            // Both pre hooks run in this order before the entity is drawn; the post handler calls
            // the matching hooks once drawing ends.
            InstinctAnimationClient.RunPoseFallback.onRenderPre(event.getEntity());
            VisualStateRenderer.onRenderPre(event.getEntity(), event.getPoseStack(), event.getPartialTick());
        }

        @SubscribeEvent
        public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
            // The fallback's post hook takes no entity, so it relies on the pre call for the same
            // render.
            InstinctAnimationClient.RunPoseFallback.onRenderPost();
            VisualStateRenderer.onRenderPost(event.getEntity(), event.getRenderer(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPartialTick());
        }

        @SubscribeEvent
        public static void onRenderNameTag(net.neoforged.neoforge.client.event.RenderNameTagEvent event) {
            // Name tag events also fire for non-living entities; only living ones reach the
            // renderer.
            if (event.getEntity() instanceof net.minecraft.world.entity.LivingEntity living) {
                com.torrador.client.VisualStateRenderer.onNameTag(
                        living, event.getPoseStack(), event.getPartialTick());
            }
        }

        @SubscribeEvent
        public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
            // Runs after every client tick and calls the five helpers in a fixed order.
            VisualStateRenderer.onClientTick();
            SandstormFog.onClientTick();
            HangPose.onClientTick();
            ConfigScreenSelfTest.onClientTick();
            ConfigCommand.onClientTick();
        }

        /** Client command /dittoform with an optional slot argument (0–6). */
        @SubscribeEvent
        public static void onRegisterDittoFormCommand(net.neoforged.neoforge.client.event.RegisterClientCommandsEvent event) {
            // Without an argument the command runs with null; with a slot argument, Brigadier
            // accepts only 0 to 6 and rejects other numbers before run is called. Returning 1
            // reports a single success.
            event.getDispatcher().register(Commands.literal("dittoform")
                    .executes(ctx -> {
                        com.torrador.client.DittoFormCommand.run(null);
                        return 1;
                    })
                    .then(Commands.argument("slot", IntegerArgumentType.integer(0, 6)).executes(ctx -> {
                        com.torrador.client.DittoFormCommand.run(IntegerArgumentType.getInteger(ctx, "slot"));
                        return 1;
                    })));
        }

        // Client command /ciconfig requests the config screen.
        @SubscribeEvent
        public static void onRegisterClientCommands(net.neoforged.neoforge.client.event.RegisterClientCommandsEvent event) {
            // A second listener on the same event is fine because both fire, and each registers
            // its own literal.
            event.getDispatcher().register(Commands.literal("ciconfig").executes(ctx -> {
                com.torrador.client.ConfigCommand.request();
                return 1;
            }));
        }
    }
}
