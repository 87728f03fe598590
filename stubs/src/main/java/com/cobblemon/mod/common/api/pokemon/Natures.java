// Stand-in for Cobblemon: the twenty-five natures.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Nature;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import net.minecraft.class_2960;

public final class Natures {
    public static final Natures INSTANCE = new Natures();

    private final List<Nature> all = new ArrayList<>();

    private Natures() {
        for (String name : new String[]{"hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed",
                "impish", "lax", "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful",
                "rash", "calm", "gentle", "sassy", "careful", "quirky"}) {
            all.add(new Nature(new class_2960("cobblemon", name)));
        }
    }

    public Nature getNature(String name) {
        String path = name.toLowerCase(Locale.ROOT);
        for (Nature nature : all) {
            // This stub matches the path only, so cobblemon:hardy gives null, though Cobblemon
            // reads it as an identifier.
            if (nature.getName().method_12832().equals(path)) return nature;
        }
        return null;
    }

    public Nature getRandomNature(Random random) {
        return all.get(random.nextInt(all.size()));
    }
}
