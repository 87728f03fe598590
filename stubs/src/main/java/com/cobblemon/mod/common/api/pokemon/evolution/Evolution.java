// Stand-in for Cobblemon: one way a Pokémon can evolve, and into what.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.pokemon.Pokemon;

public interface Evolution {
    PokemonProperties getResult();

    /** Evolves the Pokémon right away, without the usual requirements. */
    void forceEvolve(Pokemon pokemon);
}
