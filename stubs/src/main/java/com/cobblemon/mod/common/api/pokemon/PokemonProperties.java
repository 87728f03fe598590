// Stand-in for Cobblemon: a parsed property string ("zubat level=5 gender=female shiny") that builds Pokémon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.spawning.SpawnCause;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

public class PokemonProperties {
    public static final Companion Companion = new Companion();

    private String species;
    private Integer level;
    private Gender gender;
    private String nature;
    private String ability;
    private Boolean shiny;
    private List<String> moves;
    private final Set<String> aspects = new LinkedHashSet<>();

    public static final class Companion {
        private Companion() {}

        /**
         * Space-separated tokens: a species name, {@code key=value} pairs (level, gender, nature, ability,
         * shiny, moves=a,b, species), the flag {@code shiny}; any other bare word becomes an aspect.
         */
        public PokemonProperties parse(String text) {
            PokemonProperties props = new PokemonProperties();
            for (String token : text.trim().split("\\s+")) {
                if (token.isEmpty()) continue;
                int eq = token.indexOf('=');
                if (eq < 0) {
                    if (props.species == null && PokemonSpecies.INSTANCE.getByName(token) != null) {
                        props.species = token;
                    } else if (token.equalsIgnoreCase("shiny")) {
                        props.shiny = true;
                    } else {
                        props.aspects.add(token.toLowerCase(Locale.ROOT));
                    }
                    continue;
                }
                String key = token.substring(0, eq).toLowerCase(Locale.ROOT);
                String value = token.substring(eq + 1);
                switch (key) {
                    case "species" -> props.species = value;
                    // A value that is not a number throws NumberFormatException in this stub,
                    // where Cobblemon's parse leaves the level unset.
                    case "level", "lvl", "l" -> props.level = Integer.parseInt(value);
                    // An unknown gender throws IllegalArgumentException in this stub, where
                    // Cobblemon's parse leaves the gender unset.
                    case "gender" -> props.gender = Gender.valueOf(value.toUpperCase(Locale.ROOT));
                    case "nature" -> props.nature = value;
                    case "ability" -> props.ability = value;
                    case "shiny" -> props.shiny = Boolean.parseBoolean(value);
                    case "moves" -> props.moves = List.of(value.split(","));
                    default -> { }
                }
            }
            return props;
        }
    }

    public String getSpecies() {
        return species;
    }

    /** Writes every property that is set onto the Pokémon. */
    public void apply(Pokemon pokemon) {
        if (species != null) {
            var found = PokemonSpecies.INSTANCE.getByName(species);
            if (found != null) pokemon.setSpecies(found);
        }
        if (level != null) pokemon.setLevel(level);
        if (gender != null) pokemon.setGender(gender);
        if (nature != null) {
            var found = Natures.INSTANCE.getNature(nature);
            if (found != null) pokemon.setNature(found);
        }
        if (ability != null) pokemon.setAbility(ability);
        if (shiny != null) pokemon.setShiny(shiny);
        if (moves != null) pokemon.setMoves(new ArrayList<>(moves));
        if (!aspects.isEmpty()) pokemon.getForcedAspects().addAll(aspects);
        pokemon.updateAspects();
    }

    /** A new Pokémon with these properties, at full health; a species-less string gets a random species. */
    public Pokemon create() {
        Pokemon pokemon = new Pokemon();
        apply(pokemon);
        pokemon.heal();
        return pokemon;
    }

    public PokemonEntity createEntity(class_1937 world) {
        return new PokemonEntity(world, create());
    }

    public PokemonEntity createEntity(class_1937 world, class_3222 player) {
        PokemonEntity entity = createEntity(world);
        entity.setSpawnCause(new SpawnCause(player));
        return entity;
    }
}
