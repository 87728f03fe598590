// Stand-in for Cobblemon: a Pokémon entity's client-side state.
package com.cobblemon.mod.common.client.entity;

import com.cobblemon.mod.common.api.entity.EntitySideDelegate;
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

/**
 * Empty in this stub, unlike Cobblemon's full delegate.
 */
public class PokemonClientDelegate extends PoseableEntityState<PokemonEntity> implements EntitySideDelegate<PokemonEntity> {
}
