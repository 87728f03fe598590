// Stand-in for Cobblemon: a status that stays outside battle (sleep, poison, ...).
package com.cobblemon.mod.common.pokemon.status;

import net.minecraft.class_2960;

public class PersistentStatus {
    private final class_2960 name;

    public PersistentStatus(class_2960 name) {
        this.name = name;
    }

    public class_2960 getName() {
        return name;
    }
}
