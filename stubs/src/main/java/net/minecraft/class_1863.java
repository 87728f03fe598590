// Stand-in for Minecraft: RecipeManager, holding the furnace recipes the mod smelts with.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_1863 {
    private final List<class_3861> smelting = new ArrayList<>();

    public class_1863() {
        smelting.add(new class_3861(class_1802.field_33400, new class_1799(class_1802.field_8620), 0.7f));
        smelting.add(new class_3861(class_1802.field_33402, new class_1799(class_1802.field_8695), 1.0f));
    }

    /** The first recipe of the type matching the inventory's first slot. */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> method_8132(class_3956<T> type, class_1277 inventory, class_1937 world) {
        if (type != class_3956.field_17546) return Optional.empty();
        class_1799 stack = inventory.method_5438(0);
        for (class_3861 r : smelting) {
            if (r.standinMatches(stack)) return Optional.of((T) r);
        }
        return Optional.empty();
    }
}
