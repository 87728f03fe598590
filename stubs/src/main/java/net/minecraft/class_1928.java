// Stand-in for Minecraft: GameRules, the boolean rules the mod reads — at their defaults, as nothing here sets them.
package net.minecraft;

public class class_1928 {
    public static final class_4313 field_19388 = new class_4313("mobGriefing", true);
    public static final class_4313 field_19396 = new class_4313("doDaylightCycle", true);

    public boolean method_8355(class_4313 key) {
        return key.defaultValue;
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
