// Stand-in for Minecraft: LootContextParameterSet, the checked parameters of one loot roll.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks the loot context type's allowed and required parameters, then keeps only the world;
 * Minecraft's built set also holds the parameter values.
 */
public class class_8567 {
    private final class_3218 world;

    private class_8567(class_3218 world) {
        this.world = world;
    }

    public class_3218 standinWorld() {
        return world;
    }

    public static class class_8568 {
        private final class_3218 world;
        private final Map<class_169<?>, Object> values = new HashMap<>();

        public class_8568(class_3218 world) {
            this.world = world;
        }

        public <T> class_8568 method_51874(class_169<T> key, T value) {
            values.put(key, value);
            return this;
        }

        public class_8567 method_51875(class_176 type) {
            for (class_169<?> k : values.keySet()) {
                if (!type.method_777().contains(k)) throw new IllegalArgumentException("Parameter not allowed in " + type + ": " + k);
            }
            for (class_169<?> k : type.standinRequired()) {
                if (!values.containsKey(k)) throw new IllegalArgumentException("Missing required parameter in " + type + ": " + k);
            }
            return new class_8567(world);
        }
    }
}
