package com.torrador.content;

import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2591;

/**
 * Platform-neutral content construction plus the handles each loader binds
 * at registration time.
 */
public final class CIContent {
    private CIContent() {}

    public static final String EGG_ID = "pokemon_egg";

    // ---- handles bound by loader-specific registration at load time ----
    public static Supplier<class_2248> EGG_BLOCK = () -> null;
    /**
     * Every handle yields null until bind replaces it. An egg block entity constructed before
     * registration would therefore get a null type.
     */
    public static Supplier<class_1792> EGG_ITEM = () -> null;
    public static Supplier<class_2591<PokemonEggBlockEntity>> EGG_ENTITY = () -> null;

    // ---- universal construction (called from the loader registration) ----

    public static class_2248 newEggBlock() {
        return new PokemonEggBlock(PokemonEggBlock.defaultProperties());
    }

    public static class_1792 newEggItem(class_2248 block) {
        return new PokemonEggItem(block, new class_1792.class_1793().method_7889(1));
    }

    public static class_2591<PokemonEggBlockEntity> newEggEntity(class_2248 block) {
        // The type is tied to the block passed in, and each instance is built by
        // PokemonEggBlockEntity::new.
        return class_2591.class_2592.method_20528(PokemonEggBlockEntity::new, block).method_11034(null);
    }

    /** Called by each loader's registration callback with the registered
     *  (lazy) suppliers. */
    public static void bind(Supplier<class_2248> block, Supplier<class_1792> item,
                            Supplier<class_2591<PokemonEggBlockEntity>> entity) {
        // These are lazy suppliers, so get() on them is meaningful only once the loader has
        // finished registering.
        EGG_BLOCK = block;
        EGG_ITEM = item;
        EGG_ENTITY = entity;
    }
}
