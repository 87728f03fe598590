/*
 * Holds one mob's species ids, types, egg groups, ownership, nature and ability, each fetched from
 * CobblemonBridge once inside resolve and kept unchanged afterwards. Callers get null for mobs
 * with no species ids. The accessors return the stored sets themselves, isType tests membership in
 * the stored type set, and displayId takes the first id in the id set's iteration order.
 */
package com.torrador.core;

import com.torrador.bridge.CobblemonBridge;

import java.util.Set;

import net.minecraft.class_1308;

/**
 * Snapshot of the Pokémon data a goal needs about one mob, resolved once
 * through {@link CobblemonBridge}.
 */
public final class PokemonView {
    private final class_1308 mob;
    private final Set<String> ids;
    private final Set<String> types;
    private final Set<String> eggGroups;
    private final boolean owned;
    private final String nature;
    private final String ability;

    private PokemonView(class_1308 mob, Set<String> ids, Set<String> types,
                        Set<String> eggGroups, boolean owned,
                        String nature, String ability) {
        this.mob = mob;
        this.ids = ids;
        this.types = types;
        this.eggGroups = eggGroups;
        this.owned = owned;
        this.nature = nature;
        this.ability = ability;
    }

    /**
     * Resolves a view of {@code mob}, or {@code null} when the bridge reports no
     * species ids for it.
     */
    public static PokemonView resolve(class_1308 mob) {
        Set<String> ids = CobblemonBridge.speciesIds(mob);
        // A null result tells callers the mob has no species; every later bridge call is skipped
        // for such mobs.
        if (ids.isEmpty()) return null;
        return new PokemonView(mob, ids, CobblemonBridge.types(mob),
                CobblemonBridge.eggGroups(mob), CobblemonBridge.isOwned(mob),
                CobblemonBridge.nature(mob), CobblemonBridge.ability(mob));
    }

    public class_1308 mob() { return mob; }

    public Set<String> ids() { return ids; }

    public Set<String> types() { return types; }

    public Set<String> eggGroups() { return eggGroups; }

    public boolean owned() { return owned; }

    public String nature() { return nature; }

    public String ability() { return ability; }

    public boolean isType(String type) { return types.contains(type); }

    /**
     * resolve returns null for an empty id set, so next() has an element here; which id comes
     * first depends on the set's iteration order.
     */
    public String displayId() { return ids.iterator().next(); }
}
