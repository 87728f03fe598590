// Stand-in for Cobblemon: the persistent status a Pokémon currently carries.
package com.cobblemon.mod.common.pokemon.status;

public class PersistentStatusContainer {
    private final PersistentStatus status;

    public PersistentStatusContainer(PersistentStatus status) {
        this.status = status;
    }

    public PersistentStatus getStatus() {
        return status;
    }
}
