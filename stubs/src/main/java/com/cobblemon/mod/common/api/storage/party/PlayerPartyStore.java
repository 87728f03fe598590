// Stand-in for Cobblemon: a player's party — six slots of Pokémon.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonGainedEvent;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public class PlayerPartyStore {
    private final UUID playerId;
    private final Pokemon[] slots = new Pokemon[6];

    public PlayerPartyStore(UUID playerId) {
        this.playerId = playerId;
    }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** Puts the Pokémon in the first free slot and makes the player its owner; false when the party is full. */
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                pokemon.setOwnerUUID(playerId);
                CobblemonEvents.POKEMON_GAINED.emit(new PokemonGainedEvent(playerId, pokemon));
                return true;
            }
        }
        return false;
    }
}
