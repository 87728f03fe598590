// Stand-in for Cobblemon: a player gained a Pokémon (it joined their party).
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public class PokemonGainedEvent {
    private final Pokemon pokemon;

    public PokemonGainedEvent(UUID playerId, Pokemon pokemon) {
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }
}
