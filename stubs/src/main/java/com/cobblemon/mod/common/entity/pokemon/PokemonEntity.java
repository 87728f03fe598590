// Stand-in for Cobblemon: the Pokémon entity — a tameable pathfinding mob holding its Pokemon.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.entity.EntitySideDelegate;
import com.cobblemon.mod.common.api.pokemon.status.Statuses;
import com.cobblemon.mod.common.api.spawning.SpawnCause;
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.effects.EffectTracker;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1321;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;

public class PokemonEntity extends class_1321 {
    /** Where and for whom a Pokémon is tethered to a pasture block. */
    public record Tethering(UUID playerId, class_2338 pasturePos) {}

    private final Pokemon pokemon;
    private final EntitySideDelegate<PokemonEntity> delegate;
    private final EffectTracker effects = new EffectTracker();
    private final Set<PokemonBehaviourFlag> behaviourFlags = EnumSet.noneOf(PokemonBehaviourFlag.class);
    private Set<String> aspects;
    private Tethering tethering;
    private UUID battleId;
    private SpawnCause spawnCause;

    public PokemonEntity(class_1937 world, Pokemon pokemon) {
        super(CobblemonEntities.POKEMON, world);
        this.pokemon = pokemon;
        this.aspects = pokemon.getAspects();
        // Single player in one JVM: the client world shows these same entity objects, so each carries its client state.
        this.delegate = new PokemonClientDelegate();
        pokemon.setEntity(this);
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    /** The client-side animation state. */
    public EntitySideDelegate<PokemonEntity> getDelegate() {
        return delegate;
    }

    public EffectTracker getEffects() {
        return effects;
    }

    // --- owner: the Pokémon's owner is the tameable owner ---

    @Override
    public UUID method_6139() {
        return pokemon == null ? null : pokemon.getOwnerUUID();
    }

    @Override
    public void standinSetOwner(UUID owner) {
        pokemon.setOwnerUUID(owner);
    }

    /** Its name: a custom name if given, else its species' name (not the entity type's). */
    @Override
    public class_2561 method_5477() {
        return method_16914() || pokemon == null ? super.method_5477() : class_2561.method_43470(pokemon.getSpecies().getName());
    }

    // --- synced looks ---

    public Set<String> getAspects() {
        return aspects;
    }

    public void setAspects(Set<String> aspects) {
        this.aspects = aspects;
    }

    @Override
    public float method_17681() {
        return super.method_17681() * scale();
    }

    @Override
    public float method_17682() {
        return super.method_17682() * scale();
    }

    // The size follows the Pokémon's scale (1 while the super constructors run, before it is set).
    private float scale() {
        return pokemon == null ? 1.0F : pokemon.getScaleModifier();
    }

    // --- behaviour and pose ---

    public void setBehaviourFlag(PokemonBehaviourFlag flag, boolean on) {
        if (on) behaviourFlags.add(flag);
        else behaviourFlags.remove(flag);
    }

    public boolean getBehaviourFlag(PokemonBehaviourFlag flag) {
        return behaviourFlags.contains(flag);
    }

    /** Derived from the entity's state: asleep, flying, in water, moving, or standing. */
    public PoseType getCurrentPoseType() {
        var status = pokemon.getStatus();
        if (method_6113() || (status != null && status.getStatus() == Statuses.INSTANCE.getSLEEP())) return PoseType.SLEEP;
        double dx = method_23317() - field_6014, dz = method_23321() - field_5969;
        boolean moving = dx * dx + dz * dz > 1.0E-4;
        if (getBehaviourFlag(PokemonBehaviourFlag.FLYING)) return moving ? PoseType.FLY : PoseType.HOVER;
        if (method_5799()) return moving ? PoseType.SWIM : PoseType.FLOAT;
        return moving ? PoseType.WALK : PoseType.STAND;
    }

    /** Not while battling, flying or fainted. */
    public boolean canSleep() {
        return !isBattling() && !getBehaviourFlag(PokemonBehaviourFlag.FLYING) && pokemon.getCurrentHealth() > 0;
    }

    // --- pasture, battle, spawn, evolution ---

    public Tethering getTethering() {
        return tethering;
    }

    public void setTethering(Tethering tethering) {
        this.tethering = tethering;
    }

    public void setBattleId(UUID battleId) {
        this.battleId = battleId;
    }

    public boolean isBattling() {
        return battleId != null;
    }

    public SpawnCause getSpawnCause() {
        return spawnCause;
    }

    public void setSpawnCause(SpawnCause spawnCause) {
        this.spawnCause = spawnCause;
    }

    /** The entity shown while an evolution plays; the stand-in's evolutions are instant, so none. */
    public PokemonEntity getEvolutionEntity() {
        return null;
    }

    /** A hurt Pokémon's HP falls with its entity's health, in the same proportion. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        boolean hurt = super.method_5643(source, amount);
        if (hurt && pokemon != null && method_6063() > 0) {
            pokemon.setCurrentHealth((int) Math.ceil(pokemon.getMaxHealth() * method_6032() / method_6063()));
        }
        return hurt;
    }

    /** Sends an owned Pokémon back into its ball. */
    public void recallWithAnimation() {
        if (method_6139() != null) pokemon.recall();
    }
}
