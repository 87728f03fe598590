// Stand-in for Cobblemon: the species a Pokémon evolved from.
package com.cobblemon.mod.common.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.Species;

public class PreEvolution {
    private final Species species;

    public PreEvolution(Species species) {
        this.species = species;
    }

    public Species getSpecies() {
        return species;
    }
}
