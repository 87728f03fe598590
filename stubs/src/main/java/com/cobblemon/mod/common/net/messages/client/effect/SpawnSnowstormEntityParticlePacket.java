// Stand-in for Cobblemon: tells a client to play a particle effect anchored to an entity's locator.
package com.cobblemon.mod.common.net.messages.client.effect;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class SpawnSnowstormEntityParticlePacket {
    private final class_2960 effectId;
    private final int entityId;
    private final String locator;

    public SpawnSnowstormEntityParticlePacket(class_2960 effectId, int entityId, String locator) {
        this.effectId = effectId;
        this.entityId = entityId;
        this.locator = locator;
    }

    /** No client renders it here: the send is written to the world's effect log. */
    public void sendToPlayer(class_3222 player) {
        class_1937 world = player.method_37908();
        if (world != null) {
            world.standinLog("particle " + effectId + " on entity #" + entityId + " at " + locator
                    + " to " + player.method_5477().getString());
        }
    }
}
