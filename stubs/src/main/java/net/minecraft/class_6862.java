// Stand-in for Minecraft: a tag key (registry + id); one shared instance per key, holding the tag's members.
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class class_6862<T> {
    private static final Map<String, class_6862<?>> KEYS = new HashMap<>();

    private final class_5321<? extends class_2378<T>> registry;
    private final class_2960 id;
    private final Set<T> members = Collections.newSetFromMap(new IdentityHashMap<>());

    private class_6862(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        String name = registry.method_29177() + "#" + id;
        return (class_6862<T>) KEYS.computeIfAbsent(name, k -> new class_6862<>(registry, id));
    }

    /** Adds members to the tag (how the stand-in tag classes fill their tags). */
    @SafeVarargs
    public final class_6862<T> standinAdd(T... values) {
        for (T v : values) if (v != null) members.add(v);
        return this;
    }

    public boolean standinContains(Object value) {
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.method_29177() + " / " + id + "]";
    }
}
