/*
 * Wraps the start or end of an instinct as a NeoForge bus event holding the Mob, the instinct name
 * and its kind, all fixed at construction; listeners can cancel Start but not End.
 */
package com.torrador.neoforge.event;

import com.torrador.api.InstinctEvents;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * NeoForge events carrying the Pokémon, the instinct name and its
 * {@link InstinctEvents.Kind}.
 */
public abstract class InstinctEvent extends Event {
  private final Mob pokemon;
  private final String instinct;
  private final InstinctEvents.Kind kind;

  /**
   * Protected, so events are created only through subclasses such as Start and End; arguments are
   * stored as given, without null checks.
   */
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
   * Start of an instinct. Cancellable.
   */
  public static class Start extends InstinctEvent implements ICancellableEvent {
    public Start(Mob pokemon, String instinct, InstinctEvents.Kind kind) {
      super(pokemon, instinct, kind);
    }
  }

  /**
   * End of an instinct. Not cancellable.
   */
  public static class End extends InstinctEvent {
    /**
     * Carries the same data as Start, but without ICancellableEvent it cannot be cancelled.
     */
    public End(Mob pokemon, String instinct, InstinctEvents.Kind kind) {
      super(pokemon, instinct, kind);
    }
  }
}
