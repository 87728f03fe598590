// Stand-in for Cobblemon: one Pokémon's data — species, form, level, HP, status, nature, ability, owner, aspects.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.aspect.AspectProvider;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Pokemon {
    private static final Random RANDOM = new Random();

    private Species species;
    private FormData form;
    private int level = 1;
    private int currentHealth;
    private PersistentStatusContainer status;
    private Nature nature = Natures.INSTANCE.getRandomNature(RANDOM);
    private Ability ability;
    private Gender gender;
    private boolean shiny;
    private float scaleModifier = 1.0F;
    private final MoveSet moveSet = new MoveSet();
    private final Set<String> forcedAspects = new LinkedHashSet<>();
    private Set<String> aspects = Set.of();
    private UUID ownerUUID;
    private PokemonEntity entity;

    /** A level 1 Pokémon of a random species, at full health. */
    public Pokemon() {
        setSpecies(PokemonSpecies.INSTANCE.random(RANDOM));
        currentHealth = getMaxHealth();
    }

    // --- species and form ---

    public Species getSpecies() {
        return species;
    }

    /** Changes species (as an evolution does): form, ability and gender follow it, HP keeps its missing amount. */
    public void setSpecies(Species species) {
        int oldMax = this.species == null ? 0 : getMaxHealth();
        this.species = species;
        this.form = species.getStandardForm();
        this.ability = new Ability(species.ability);
        if (gender == null || (gender == Gender.GENDERLESS) != (species.maleRatio < 0)) gender = rollGender();
        if (oldMax > 0) setCurrentHealth(currentHealth + getMaxHealth() - oldMax);
        updateAspects();
    }

    public FormData getForm() {
        return form;
    }

    public List<ElementalType> getTypes() {
        return species.getTypes();
    }

    public PreEvolution getPreEvolution() {
        return species.getPreEvolution();
    }

    public List<Evolution> getEvolutions() {
        return species.getEvolutions();
    }

    // --- level and stats (no IVs, EVs or nature modifiers) ---

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        int oldMax = getMaxHealth();
        this.level = Math.max(1, Math.min(100, level));
        if (currentHealth > 0) setCurrentHealth(currentHealth + getMaxHealth() - oldMax);
    }

    public int getMaxHealth() {
        return 2 * species.baseHp * level / 100 + level + 10;
    }

    public int getSpeed() {
        return 2 * species.baseSpeed * level / 100 + 5;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    public void setCurrentHealth(int health) {
        currentHealth = Math.max(0, Math.min(getMaxHealth(), health));
    }

    /** Full HP and no status. */
    public void heal() {
        // Unlike Cobblemon's heal, which also restores the moves' PP, this resets only HP and
        // status.
        currentHealth = getMaxHealth();
        status = null;
    }

    // --- status ---

    public PersistentStatusContainer getStatus() {
        return status;
    }

    public void setStatus(PersistentStatusContainer status) {
        this.status = status;
    }

    public void applyStatus(PersistentStatus status) {
        this.status = new PersistentStatusContainer(status);
    }

    // --- nature, ability, gender, looks ---

    public Nature getNature() {
        return nature;
    }

    public void setNature(Nature nature) {
        this.nature = nature;
    }

    public Ability getAbility() {
        return ability;
    }

    public void setAbility(String name) {
        this.ability = new Ability(name);
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    private Gender rollGender() {
        if (species.maleRatio < 0) return Gender.GENDERLESS;
        return RANDOM.nextFloat() < species.maleRatio ? Gender.MALE : Gender.FEMALE;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
        updateAspects();
    }

    public float getScaleModifier() {
        return scaleModifier;
    }

    public void setScaleModifier(float scaleModifier) {
        this.scaleModifier = scaleModifier;
    }

    // --- moves ---

    public MoveSet getMoveSet() {
        return moveSet;
    }

    public void setMoves(List<String> names) {
        moveSet.clear();
        for (String name : names) moveSet.add(new Move(new MoveTemplate(name)));
    }

    // --- aspects ---

    public Set<String> getAspects() {
        return aspects;
    }

    /** Aspects set by properties (e.g. "alolan"); they stay until removed. */
    public Set<String> getForcedAspects() {
        return forcedAspects;
    }

    /** Recomputes the aspects: forced ones, "shiny", then every registered provider's; the entity gets the copy. */
    public void updateAspects() {
        Set<String> next = new LinkedHashSet<>(forcedAspects);
        if (shiny) next.add("shiny");
        for (AspectProvider provider : AspectProvider.Companion.getProviders()) {
            next.addAll(provider.provide(this));
        }
        aspects = Collections.unmodifiableSet(next);
        if (entity != null) entity.setAspects(aspects);
    }

    // --- owner and entity ---

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public PokemonEntity getEntity() {
        return entity;
    }

    public void setEntity(PokemonEntity entity) {
        this.entity = entity;
    }

    /** Takes the Pokémon's entity out of the world (back into its ball). */
    public void recall() {
        PokemonEntity out = entity;
        entity = null;
        if (out != null && !out.method_31481()) out.method_31472();
    }

    @Override
    public String toString() {
        return species.getName() + " lv" + level;
    }
}
