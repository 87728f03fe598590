// Stand-in for Cobblemon: Cobblemon's entity types (the Pokémon entity, cobblemon:pokemon in the entity-type registry).
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_1299;
import net.minecraft.class_2960;

public final class CobblemonEntities {
    private CobblemonEntities() {}

    /** A new type registers itself; the factory makes a level 1 Pokémon of a random species. */
    public static final class_1299<PokemonEntity> POKEMON = new class_1299<>(new class_2960("cobblemon", "pokemon"),
            (type, world) -> new PokemonEntity(world, new Pokemon()), 0.7F, 0.7F);
}
