// Stand-in for Cobblemon: an evolution is about to happen; cancelling it stops the default evolution.
package com.cobblemon.mod.common.api.events.pokemon.evolution;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class EvolutionAcceptedEvent extends Cancelable {
    private final Pokemon pokemon;

    public EvolutionAcceptedEvent(Pokemon pokemon, Evolution evolution) {
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }
}
