// Stand-in for Cobblemon: the event channels the mod subscribes to or emits.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonGainedEvent;
import com.cobblemon.mod.common.api.events.pokemon.ThrownPokeballHitEvent;
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

/**
 * Only four of Cobblemon's event channels exist here; the real object has many more.
 */
public final class CobblemonEvents {
    private CobblemonEvents() {}

    public static final EventObservable<PokemonCapturedEvent> POKEMON_CAPTURED = new EventObservable<>();
    public static final EventObservable<ThrownPokeballHitEvent> THROWN_POKEBALL_HIT = new EventObservable<>();
    public static final EventObservable<EvolutionAcceptedEvent> EVOLUTION_ACCEPTED = new EventObservable<>();
    public static final EventObservable<PokemonGainedEvent> POKEMON_GAINED = new EventObservable<>();
}
