/*
 * Turns the egg's item data into tooltip lines. Species, types and timer are read from the same
 * tag that PokemonEggBlockEntity writes. A stack with no species shows only the unknown line.
 * Otherwise it shows the species, its types when known, the time left and a hint.
 */
package com.torrador.content;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

/**
 * The egg item: a block item that shows a tooltip and round-trips the egg
 * data (species, types, cub tag, timer) through its block entity data, so
 * the tooltip and the placed egg read the same tag.
 */
public final class PokemonEggItem extends class_1747 {
    public PokemonEggItem(class_2248 block, class_1792.class_1793 properties) {
        super(block, properties);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip,
                            class_1836 flag) {
        class_2487 tag = PokemonEggBlockEntity.itemTag(stack);
        String species = tag.method_10558("species");
        // An empty species covers both a stack with no data and a placeholder egg, so the early
        // return keeps the other lines from showing blanks.
        if (species.isEmpty()) {
            tooltip.add(class_2561.method_43471("item.torrador.pokemon_egg.unknown")
                    .method_27692(class_124.field_1080));
            return;
        }
        tooltip.add(class_2561.method_43469("item.torrador.pokemon_egg.species",
                class_2561.method_43471("cobblemon.species." + species + ".name"))
                .method_27692(class_124.field_1080));
        String primary = tag.method_10558("primary");
        String secondary = tag.method_10558("secondary");
        if (!primary.isEmpty()) {
            class_2561 types = class_2561.method_43471("cobblemon.type." + primary);
            // Two types are joined as "primary / secondary". A single-type egg shows just the
            // primary.
            if (!secondary.isEmpty()) {
                types = class_2561.method_43473().method_10852(types).method_27693(" / ")
                        .method_10852(class_2561.method_43471("cobblemon.type." + secondary));
            }
            tooltip.add(class_2561.method_43469("item.torrador.pokemon_egg.types", types)
                    .method_27692(class_124.field_1080));
        }
        // Ticks become whole seconds, with at least 1 shown. For example, 2400 ticks shows 120
        // seconds, while 10 ticks, or a tag with no timer, shows 1 rather than 0.
        int seconds = Math.max(1, tag.method_10550("remaining") / 20);
        tooltip.add(class_2561.method_43469("item.torrador.pokemon_egg.remaining", seconds)
                .method_27692(class_124.field_1063));
        tooltip.add(class_2561.method_43471("item.torrador.pokemon_egg.hint")
                .method_27695(class_124.field_1063, class_124.field_1056));
    }
}
