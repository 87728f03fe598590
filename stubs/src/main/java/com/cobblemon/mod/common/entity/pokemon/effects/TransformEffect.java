// Stand-in for Cobblemon: a Pokémon entity taking on another Pokémon's looks until end().
package com.cobblemon.mod.common.entity.pokemon.effects;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class TransformEffect {
    private final Pokemon mock;

    /** {@code fromBattle}: whether a battle move started it; the stand-in has no battles. */
    public TransformEffect(Pokemon mock, boolean fromBattle) {
        this.mock = mock;
    }

    public Pokemon getMock() {
        return mock;
    }

    public void start(PokemonEntity entity) {
        entity.getEffects().setMockEffect(this);
    }

    public void end(PokemonEntity entity) {
        if (entity.getEffects().getMockEffect() == this) entity.getEffects().setMockEffect(null);
    }
}
