/*
 * Registers the egg block, its item and its block entity type under the torrador namespace through
 * three deferred registers. It then passes the three holders to CIContent so shared code can reach
 * them, and lists the item in the spawn-egg creative tab. The item and entity suppliers call
 * EGG_BLOCK.get(), which works because the block registry fills before items and block entity
 * types.
 */
package com.torrador.neoforge;

import com.torrador.content.CIContent;
import com.torrador.content.PokemonEggBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry wiring for the egg content — routes the loader registries through the platform-neutral {@code CIContent} binder. */
final class NeoForgeContent {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "torrador");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "torrador");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "torrador");

    /**
     * All three entries use the id pokemon_egg; they sit in separate registries, so the ids do not
     * collide.
     */
    private static final DeferredHolder<Block, Block> EGG_BLOCK = BLOCKS.register("pokemon_egg", CIContent::newEggBlock);
    private static final DeferredHolder<Item, Item> EGG_ITEM = ITEMS.register("pokemon_egg", () -> CIContent.newEggItem(EGG_BLOCK.get()));
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PokemonEggBlockEntity>> EGG_ENTITY =
            BLOCK_ENTITIES.register("pokemon_egg", () -> CIContent.newEggEntity(EGG_BLOCK.get()));

    private NeoForgeContent() {}

    /**
     * Call this once, from the mod constructor. The registers must be attached to the bus before
     * registry events fire, and bind receives holders rather than values because no values exist
     * yet.
     */
    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        CIContent.bind(EGG_BLOCK, EGG_ITEM, EGG_ENTITY);
        modBus.addListener(BuildCreativeModeTabContentsEvent.class, event -> {
            if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) event.accept(EGG_ITEM.get());
        });
    }
}
