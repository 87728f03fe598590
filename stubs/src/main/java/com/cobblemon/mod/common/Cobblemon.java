// Stand-in for Cobblemon: the mod's main object, holding the Pokémon storage.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {}

    public PokemonStoreManager getStorage() {
        return storage;
    }
}
