package com.torrador.util;

import com.torrador.TorraDor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_176;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_52;
import net.minecraft.class_8113;
import net.minecraft.class_8567;

/**
 * Small gameplay helpers shared by the moves: loot rolling, edibility checks and item displays.
 */
public final class GameplayCompat {
    private GameplayCompat() {
    }

    /**
     * Rolls a loot table with a context that supplies this mob (the this-entity parameter) and the
     * move's position (the origin parameter), each only when the parameter set allows it.
     *
     * <p>Returns an empty list (never null) when the table id is malformed, missing, or its roll
     * throws.
     */
    public static List<class_1799> roll(class_3218 level, class_1308 mob, class_243 origin,
            String table, class_176 set) {
        // A malformed id gives an empty list instead of an exception.
        class_2960 id = class_2960.method_12829(table);
        if (id == null) {
            return List.of();
        }
        class_52 loot = level.method_8503().method_3857().getLootTable(id);
        // The empty-table sentinel comes back for an unknown id, so a missing table yields no
        // drops and is not logged.
        if (loot == class_52.field_948) {
            return List.of();
        }
        try {
            class_8567.class_8568 builder = new class_8567.class_8568(level);
            // Each parameter is added only when the set declares it, so the context never carries
            // one the set does not allow.
            if (set.method_777().contains(class_181.field_1226)) {
                builder.method_51874(class_181.field_1226, mob);
            }
            if (set.method_777().contains(class_181.field_24424)) {
                builder.method_51874(class_181.field_24424, origin);
            }
            return loot.method_51878(builder.method_51875(set));
        } catch (RuntimeException e) {
            // add returns false for a table already recorded, so each broken table is logged once
            // for the life of the process.
            if (FAILED.add(table)) {
                TorraDor.LOGGER.error(
                        "[TorraDor] no se pudo tirar de la tabla de botin {}; no dara nada (se avisa una sola vez).",
                        table, e);
            }
            return List.of();
        }
    }

    /** Table ids whose roll already failed, so each broken table is logged only once. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** Whether the stack is edible. */
    public static boolean isEdible(class_1799 stack) {
        return stack.method_19267();
    }

    /** Shows {@code stack} on an item display entity, rendered in its "ground" transform. */
    public static void displayItem(class_8113.class_8122 display, class_1799 stack) {
        // This round-trips through NBT. The display's full state is written out, the item and
        // transform are replaced, and the result is loaded back, so other fields keep their
        // values.
        class_2487 tag = display.method_5647(new class_2487());
        tag.method_10566("item", stack.method_7953(new class_2487()));
        tag.method_10582("item_display", "ground");
        display.method_5651(tag);
    }
}
