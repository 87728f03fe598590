// Stand-in for Cobblemon: a thrown ball hit a Pokémon entity.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.class_1297;

public class ThrownPokeballHitEvent extends Cancelable {
    private final PokemonEntity pokemon;

    /**
     * This stub drops the ball argument, which Cobblemon's event keeps.
     */
    public ThrownPokeballHitEvent(class_1297 pokeBall, PokemonEntity pokemon) {
        this.pokemon = pokemon;
    }

    public PokemonEntity getPokemon() {
        return pokemon;
    }
}
