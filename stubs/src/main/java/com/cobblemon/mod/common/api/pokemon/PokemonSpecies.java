// Stand-in for Cobblemon: the species registry, read once from cobblemon-standin/species.json on the classpath.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.pokemon.evolution.variants.LevelUpEvolution;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();
    private static final String DATA = "cobblemon-standin/species.json";

    private final Map<String, Species> byId = new LinkedHashMap<>();

    private PokemonSpecies() {}

    /** By showdown id, ignoring case and anything but letters and digits ("Mr. Mime", "mr_mime" find mrmime). */
    public Species getByName(String name) {
        return species().get(key(name));
    }

    public Species random(Random random) {
        List<Species> all = new ArrayList<>(species().values());
        return all.get(random.nextInt(all.size()));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * This stub loads the species on the first lookup, where Cobblemon fills its registry from
     * data packs when the data loads.
     */
    private synchronized Map<String, Species> species() {
        if (byId.isEmpty()) load();
        return byId;
    }

    private void load() {
        InputStream in = PokemonSpecies.class.getClassLoader().getResourceAsStream(DATA);
        if (in == null) throw new IllegalStateException("missing " + DATA);
        Map<String, String> preEvolutions = new LinkedHashMap<>();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("species")) {
                JsonObject o = element.getAsJsonObject();
                String id = o.get("id").getAsString();
                List<ElementalType> types = new ArrayList<>();
                for (JsonElement t : o.getAsJsonArray("types")) types.add(ElementalTypes.INSTANCE.get(t.getAsString()));
                Set<EggGroup> groups = new LinkedHashSet<>();
                for (JsonElement g : o.getAsJsonArray("eggGroups")) {
                    groups.add(EggGroup.valueOf(g.getAsString().toUpperCase(Locale.ROOT)));
                }
                byId.put(id, new Species(id, o.get("name").getAsString(), types, groups, o.get("baseHp").getAsInt(),
                        o.get("baseSpeed").getAsInt(), o.get("ability").getAsString(), o.get("maleRatio").getAsFloat()));
                if (o.has("preEvolution")) preEvolutions.put(id, o.get("preEvolution").getAsString());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("unreadable " + DATA, e);
        }
        // Each pre-evolution link also gives the earlier species an evolution into the later one.
        for (Map.Entry<String, String> link : preEvolutions.entrySet()) {
            Species evolved = byId.get(link.getKey());
            Species base = byId.get(link.getValue());
            evolved.setPreEvolution(new PreEvolution(base));
            base.getEvolutions().add(new LevelUpEvolution(PokemonProperties.Companion.parse(evolved.showdownId())));
        }
    }
}
