package com.torrador.fabric;

import com.torrador.core.CISounds;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Registers every {@link CISounds} event into the Minecraft sound registry. */
final class FabricSounds {

    private FabricSounds() {}

    static void register() {
        // Each path becomes an id in the torrador namespace, e.g. "purr" becomes
        // torrador:purr. This runs during onInitialize.
        CISounds.registerAll((path, event) ->
                class_2378.method_10230(class_7923.field_41172, new class_2960("torrador", path), event));
    }
}
