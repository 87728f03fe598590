// Stand-in for Minecraft: ServerStatHandler — a player's stat values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3442 {
    private final Map<class_3445<?>, Integer> values = new HashMap<>();

    public void method_15023(class_1657 player, class_3445<?> stat, int value) { values.put(stat, value); }
    public int standinGet(class_3445<?> stat) { return values.getOrDefault(stat, 0); }
}
