// Stand-in for Cobblemon: the priority an event subscriber runs at (the mod subscribes at NORMAL only).
package com.cobblemon.mod.common.api;

public enum Priority {
    NORMAL
}
