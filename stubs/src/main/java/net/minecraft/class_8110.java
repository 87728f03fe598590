// Stand-in for Minecraft: DamageType — one instance per damage-type key, named by its message id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_8110 {
    private static final Map<class_5321<class_8110>, class_8110> TYPES = new HashMap<>();

    private final class_5321<class_8110> key;

    private class_8110(class_5321<class_8110> key) {
        this.key = key;
    }

    // The shared type for a key.
    public static synchronized class_8110 standinOf(class_5321<class_8110> key) {
        return TYPES.computeIfAbsent(key, class_8110::new);
    }

    public class_5321<class_8110> standinKey() { return key; }

    @Override
    public String toString() { return key.method_29177().toString(); }
}
