// Stand-in for Cobblemon: behaviour flags a Pokémon entity can have set.
package com.cobblemon.mod.common.entity.pokemon;

public enum PokemonBehaviourFlag {
    PASSIVE, EXCITED, FLYING
}
