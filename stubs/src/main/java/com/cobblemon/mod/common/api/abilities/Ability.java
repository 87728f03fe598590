// Stand-in for Cobblemon: a Pokémon's ability, by name.
package com.cobblemon.mod.common.api.abilities;

public class Ability {
    private final String name;

    public Ability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
