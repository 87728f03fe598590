/*
 * Sets up the client once at startup: it registers the packet receivers, initializes the hang
 * pose, tints the egg block and item through color providers, runs four client systems at the end
 * of every client tick, and adds the dittoform and ciconfig client commands. Shellder tail support
 * is wired up only when kopperlib is present.
 */
package com.torrador.fabric.client;

import com.torrador.client.ConfigCommand;
import com.torrador.client.DittoFormCommand;
import com.torrador.client.EggTint;
import com.torrador.client.HangPose;
import com.torrador.client.SandstormFog;
import com.torrador.client.VisualStateRenderer;
import com.torrador.content.CIContent;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric client entrypoint: receivers, egg tint, client tick hooks, client commands. */
public final class TorraDorFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientNetworking.registerReceivers();
        HangPose.init();

        // The egg block and item registered by FabricContent (main entrypoint, run before this one)
        // are tinted by species.
        ColorProviderRegistry.BLOCK.register(EggTint::block, CIContent.EGG_BLOCK.get());
        ColorProviderRegistry.ITEM.register(EggTint::item, CIContent.EGG_ITEM.get());

        // The four tick hooks run in this fixed order on every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            VisualStateRenderer.onClientTick();
            HangPose.onClientTick();
            SandstormFog.onClientTick();
            ConfigCommand.onClientTick();
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // With no argument, DittoFormCommand.run receives null; with one, slot must be an
            // integer from 0 to 6 inclusive, so "/dittoform 7" is rejected by the parser before
            // run is reached. Each branch returns 1 as its success count.
            dispatcher.register(ClientCommandManager.literal("dittoform")
                    .executes(ctx -> { DittoFormCommand.run(null); return 1; })
                    .then(ClientCommandManager.argument("slot", IntegerArgumentType.integer(0, 6))
                            .executes(ctx -> {
                                DittoFormCommand.run(IntegerArgumentType.getInteger(ctx, "slot"));
                                return 1;
                            })));
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // ciconfig takes no arguments and returns 1 after calling ConfigCommand.request.
            dispatcher.register(ClientCommandManager.literal("ciconfig")
                    .executes(ctx -> { ConfigCommand.request(); return 1; }));
        });

        // ShellderTailFabric.init runs only when the kopperlib mod is loaded, so without that mod
        // it is never called from here.
        if (FabricLoader.getInstance().isModLoaded("kopperlib")) {
            ShellderTailFabric.init();
        }
    }
}
