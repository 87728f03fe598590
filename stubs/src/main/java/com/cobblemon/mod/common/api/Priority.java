// Stand-in for Cobblemon: the order in which event subscribers run (HIGHEST first).
package com.cobblemon.mod.common.api;

public enum Priority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
