// Stand-in for Minecraft: LootTable; the stand-in knows only the empty table (the mod ships no tables).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_52 {
    public static final class_52 field_948 = new class_52();

    /** Rolls the table: an empty table has no pools, so nothing drops. */
    public List<class_1799> method_51878(class_8567 context) {
        return new ArrayList<>();
    }
}
