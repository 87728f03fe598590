// Stand-in for Minecraft: Brain — memories (value plus optional expiry), counted down each tick.
package net.minecraft;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Object> values = new HashMap<>();
    private final Map<class_4140<?>, Long> expiry = new HashMap<>();

    public boolean method_18896(class_4140<?> type) { return values.containsKey(type); }

    public void method_18875(class_4140<?> type) {
        values.remove(type);
        expiry.remove(type);
    }

    public <U> void method_24525(class_4140<U> type, U value, long ticks) {
        if (value == null) {
            method_18875(type);
            return;
        }
        values.put(type, value);
        expiry.put(type, ticks);
    }

    // One tick: memories with an expiry count down and are forgotten at zero.
    public void standinTick() {
        for (Iterator<Map.Entry<class_4140<?>, Long>> it = expiry.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_4140<?>, Long> e = it.next();
            long left = e.getValue() - 1;
            if (left <= 0) {
                values.remove(e.getKey());
                it.remove();
            } else {
                e.setValue(left);
            }
        }
    }
}
