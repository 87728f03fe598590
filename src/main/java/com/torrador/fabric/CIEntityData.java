package com.torrador.fabric;

import net.minecraft.class_2487;

/**
 * Accessor exposing an entity's persistent mod-owned {@link class_2487}.
 */
public interface CIEntityData {
    String NBT_KEY = "TorraDorShared";

    /**
     * FabricPlatform returns this compound directly, so callers edit it in place.
     */
    class_2487 torrador$getPersistentData();
}
