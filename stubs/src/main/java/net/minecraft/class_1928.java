// Stand-in for Minecraft: GameRules, the boolean rules the mod reads.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1928 {
    public static final class_4313 field_19388 = new class_4313("mobGriefing", true);
    public static final class_4313 field_19396 = new class_4313("doDaylightCycle", true);

    private final Map<class_4313, Boolean> values = new HashMap<>();

    public boolean method_8355(class_4313 key) {
        return values.getOrDefault(key, key.defaultValue);
    }

    /** Sets a rule (the host's and tests' way to flip e.g. mob griefing). */
    public void standinSet(class_4313 key, boolean value) {
        values.put(key, value);
    }

    /** A rule key: its name and default. */
    public static final class class_4313 {
        private final String name;
        private final boolean defaultValue;

        class_4313(String name, boolean defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
