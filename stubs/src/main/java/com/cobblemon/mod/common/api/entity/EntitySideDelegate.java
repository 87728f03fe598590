// Stand-in for Cobblemon: the side-specific half of an entity (client state on the client).
package com.cobblemon.mod.common.api.entity;

import net.minecraft.class_1297;

public interface EntitySideDelegate<T extends class_1297> {
}
