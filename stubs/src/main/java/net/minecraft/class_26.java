// Stand-in for Minecraft: PersistentStateManager; "disk" is an in-memory map of saved tags.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class class_26 {
    private final Map<String, class_18> loaded = new HashMap<>();
    /** The saved tags by name; a host may hand the same map to a new server to "reload". */
    public final Map<String, class_2487> standinDisk;

    public class_26(Map<String, class_2487> disk) {
        this.standinDisk = disk;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> read, Supplier<T> create, String id) {
        class_18 state = loaded.get(id);
        if (state == null) {
            class_2487 saved = standinDisk.get(id);
            state = saved != null ? read.apply(saved) : create.get();
            loaded.put(id, state);
        }
        return (T) state;
    }

    /** The world opens again from its save: each state is read afresh from the disk map when next asked for. */
    public void standinReopen() {
        loaded.clear();
    }

    /** Writes every dirty state to the disk map. */
    public void standinSave() {
        for (Map.Entry<String, class_18> e : loaded.entrySet()) {
            if (e.getValue().standinTakeDirty()) standinDisk.put(e.getKey(), e.getValue().method_75(new class_2487()));
        }
    }
}
