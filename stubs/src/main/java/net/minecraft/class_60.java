// Stand-in for Minecraft: LootManager, loot tables by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_60 {
    private final Map<class_2960, class_52> tables = new HashMap<>();

    /** The table with this id, or the empty table. (The mod calls it by this unmapped name.) */
    public class_52 getLootTable(class_2960 id) {
        return tables.getOrDefault(id, class_52.field_948);
    }
}
