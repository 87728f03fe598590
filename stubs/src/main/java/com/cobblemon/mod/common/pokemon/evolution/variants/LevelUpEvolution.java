// Stand-in for Cobblemon: an evolution into the species its result names.
package com.cobblemon.mod.common.pokemon.evolution.variants;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class LevelUpEvolution implements Evolution {
    private final PokemonProperties result;

    public LevelUpEvolution(PokemonProperties result) {
        this.result = result;
    }

    @Override
    public PokemonProperties getResult() {
        return result;
    }

    @Override
    public void forceEvolve(Pokemon pokemon) {
        // Applies the result at once, while Cobblemon's evolution also fires evolution events.
        result.apply(pokemon);
    }
}
