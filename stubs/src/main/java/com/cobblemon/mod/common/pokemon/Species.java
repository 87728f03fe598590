// Stand-in for Cobblemon: a species — name, types, egg groups, pre-evolution and evolutions, base HP/Speed.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.evolution.PreEvolution;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.class_2960;

public class Species {
    private final String showdownId;
    private final String name;
    private final List<ElementalType> types;
    private final Set<EggGroup> eggGroups;
    private final FormData standardForm = new FormData("Normal");
    private final List<Evolution> evolutions = new ArrayList<>();
    private PreEvolution preEvolution;
    final int baseHp;
    final int baseSpeed;
    /**
     * Holds a single ability name, where a Cobblemon species carries an ability pool.
     */
    final String ability;
    /** Share of males, 0..1; negative for a genderless species. */
    final float maleRatio;

    public Species(String showdownId, String name, List<ElementalType> types, Set<EggGroup> eggGroups,
                   int baseHp, int baseSpeed, String ability, float maleRatio) {
        this.showdownId = showdownId;
        this.name = name;
        this.types = List.copyOf(types);
        this.eggGroups = new LinkedHashSet<>(eggGroups);
        this.baseHp = baseHp;
        this.baseSpeed = baseSpeed;
        this.ability = ability;
        this.maleRatio = maleRatio;
    }

    public String getName() {
        return name;
    }

    public String showdownId() {
        return showdownId;
    }

    public class_2960 getResourceIdentifier() {
        return new class_2960("cobblemon", showdownId);
    }

    public ElementalType getPrimaryType() {
        return types.get(0);
    }

    public ElementalType getSecondaryType() {
        return types.size() > 1 ? types.get(1) : null;
    }

    public List<ElementalType> getTypes() {
        return types;
    }

    public Set<EggGroup> getEggGroups() {
        return Collections.unmodifiableSet(eggGroups);
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    public PreEvolution getPreEvolution() {
        return preEvolution;
    }

    public void setPreEvolution(PreEvolution preEvolution) {
        this.preEvolution = preEvolution;
    }

    public List<Evolution> getEvolutions() {
        return evolutions;
    }

    @Override
    public String toString() {
        return name;
    }
}
