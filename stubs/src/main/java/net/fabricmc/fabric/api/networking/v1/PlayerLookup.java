// Stand-in for Fabric API: PlayerLookup — the players an entity's updates go to.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class PlayerLookup {
    private PlayerLookup() {}

    /** Players tracking the entity: here every player of its (server) world except the entity itself. */
    public static Collection<class_3222> tracking(class_1297 entity) {
        if (!(entity.method_37908() instanceof class_3218 world)) {
            throw new IllegalArgumentException("Only supported on server worlds!");
        }
        Collection<class_3222> players = new ArrayList<>(world.method_18456());
        players.remove(entity);
        return players;
    }
}
