// Stand-in for Minecraft: a registry — entries by id, in registration order.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2378<T> implements Iterable<T> {
    private static boolean booted;

    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /**
     * Registration stays open here at any time, whereas Minecraft freezes its registries after
     * startup and refuses new entries.
     */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + registry.key);
        if (registry.ids.containsKey(entry)) throw new IllegalStateException("Entry registered twice in " + registry.key + ": " + id);
        registry.byId.put(id, entry);
        registry.ids.put(entry, id);
        return entry;
    }

    public class_2960 method_10221(T entry) {
        standinBoot();
        return ids.get(entry);
    }

    public T method_10223(class_2960 id) {
        standinBoot();
        // An unknown id or entry gives null here; Minecraft's defaulted registries, such as blocks
        // and items, give their default instead.
        return byId.get(id);
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(method_10223(id));
    }

    public boolean method_10250(class_2960 id) {
        standinBoot();
        return byId.containsKey(id);
    }

    public Set<class_2960> method_10235() {
        standinBoot();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        standinBoot();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    /** Loads the classes whose constants fill the registries, once, before the first read. */
    private static void standinBoot() {
        if (booted) return;
        booted = true;
        for (String name : new String[] {"class_2246", "class_1802", "class_2591", "class_1299", "class_3417"}) {
            try {
                Class.forName("net.minecraft." + name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
