// Stand-in for Minecraft: StructureAccessor, the generated structures' areas of a world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5138 {
    /** Structure bounds; the stand-in world generates none, a host may add some. */
    public final List<class_238> standinStructures = new ArrayList<>();

    public boolean method_38852(class_2338 pos) {
        for (class_238 box : standinStructures) {
            if (box.method_994(new class_238(pos))) return true;
        }
        return false;
    }
}
