package com.torrador.client;

import com.torrador.content.EggColors;
import com.torrador.content.PokemonEggBlockEntity;

import net.minecraft.class_1799;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

/** Per-instance and item colour resolution for the egg, always fully opaque. */
public final class EggTint {
    private EggTint() {}

    /** Tint for a placed egg, reading the block entity for its types. */
    public static int block(class_2680 state, class_1920 level, class_2338 pos, int tintIndex) {
        if (level != null && pos != null
                && level.method_8321(pos) instanceof PokemonEggBlockEntity egg) {
            // EggColors.tint returns no alpha byte, so 0xFF000000 is OR-ed in here. Without it the
            // alpha would be zero.
            return 0xFF000000 | EggColors.tint(tintIndex, egg.primary(), egg.secondary());
        }
        // With no level, position or egg block entity, both types are null, which gives the
        // placeholder colour.
        return 0xFF000000 | EggColors.tint(tintIndex, null, null); // unknown/placeholder
    }

    /** Tint for the item, reading its block entity data. */
    public static int item(class_1799 stack, int tintIndex) {
        class_2487 t = PokemonEggBlockEntity.itemTag(stack);
        // itemTag never returns null, so a stack without egg data still gets a tint.
        return 0xFF000000 | EggColors.tint(tintIndex, t.method_10558("primary"), t.method_10558("secondary"));
    }
}
