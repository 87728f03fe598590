/*
 * Forge events that carry the mob, instinct name and kind. Listeners on the Forge bus can use them
 * to react to instinct changes. Start is cancelable so a listener can veto the start, while End
 * can only be observed.
 */
package com.torrador.forge.event;

import com.torrador.api.InstinctEvents;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InstinctEvent extends Event {
    private final Mob pokemon;
    private final String instinct;
    private final InstinctEvents.Kind kind;

    protected InstinctEvent(Mob pokemon, String instinct, InstinctEvents.Kind kind) {
        this.pokemon = pokemon;
        this.instinct = instinct;
        this.kind = kind;
    }

    public Mob getPokemon() {
        return this.pokemon;
    }

    public String getInstinct() {
        return this.instinct;
    }

    public InstinctEvents.Kind getKind() {
        return this.kind;
    }

    /**
     * Listeners can cancel this event, and the poster can then check isCanceled to decide whether
     * to go ahead.
     */
    @Cancelable
    public static class Start extends InstinctEvent {
        public Start(Mob pokemon, String instinct, InstinctEvents.Kind kind) {
            super(pokemon, instinct, kind);
        }
    }

    public static class End extends InstinctEvent {
        public End(Mob pokemon, String instinct, InstinctEvents.Kind kind) {
            super(pokemon, instinct, kind);
        }
    }
}
