// Stand-in for Minecraft: I18n on the client, reading the en_us lang files through class_2561's loader.
package net.minecraft;

import java.util.IllegalFormatException;

public final class class_1074 {
    private class_1074() {}

    public static boolean method_4663(String key) {
        return class_2561.standinLang(key) != null;
    }

    public static String method_4662(String key, Object... args) {
        String value = class_2561.standinLang(key);
        if (value == null) return key;
        try {
            return String.format(value, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + value;
        }
    }
}
