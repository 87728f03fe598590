// Stand-in for Cobblemon: why a Pokémon spawned — here, the entity (player) it spawned for.
package com.cobblemon.mod.common.api.spawning;

import net.minecraft.class_1297;

public class SpawnCause {
    private final class_1297 entity;

    public SpawnCause(class_1297 entity) {
        this.entity = entity;
    }

    public class_1297 getEntity() {
        return entity;
    }
}
