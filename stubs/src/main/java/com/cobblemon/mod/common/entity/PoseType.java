// Stand-in for Cobblemon: the pose a Pokémon entity is in.
package com.cobblemon.mod.common.entity;

public enum PoseType {
    STAND, WALK, SLEEP, HOVER, FLY, FLOAT, SWIM
}
