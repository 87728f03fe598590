// Stand-in for Minecraft: GoalSelector, runs a mob's goals by priority and control ownership.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_1355 {
    private final Set<class_4135> goals = new LinkedHashSet<>();
    private final Map<class_1352.class_4134, class_4135> owners = new EnumMap<>(class_1352.class_4134.class);

    public void method_6277(int priority, class_1352 goal) {
        goals.add(new class_4135(priority, goal));
    }

    public void method_6280(class_1352 goal) {
        for (class_4135 wrapped : new ArrayList<>(goals)) {
            if (wrapped.method_19058() != goal) continue;
            wrapped.method_6270();
            release(wrapped);
            goals.remove(wrapped);
        }
    }

    public Set<class_4135> method_35115() {
        return goals;
    }

    /**
     * On an update, running goals that may not continue stop, then goals start in
     * priority order when their controls are free or held by a worse goal that can stop, then every
     * running goal ticks. On the calls between, only goals that ask to run every tick tick.
     */
    public void standinTick(boolean update) {
        List<class_4135> snapshot = new ArrayList<>(goals);
        if (update) {
            for (class_4135 wrapped : snapshot) {
                if (wrapped.method_19056() && !wrapped.method_6266()) wrapped.method_6270();
            }
            owners.values().removeIf(owner -> !owner.method_19056());
            List<class_4135> byPriority = new ArrayList<>(snapshot);
            byPriority.sort(Comparator.comparingInt(class_4135::standinPriority));
            for (class_4135 wrapped : byPriority) {
                if (wrapped.method_19056() || !goals.contains(wrapped)) continue;
                if (!controlsFree(wrapped) || !wrapped.method_6264()) continue;
                for (class_1352.class_4134 control : wrapped.method_6271()) {
                    class_4135 owner = owners.get(control);
                    if (owner != null && owner != wrapped) {
                        owner.method_6270();
                        release(owner);
                    }
                    owners.put(control, wrapped);
                }
                wrapped.method_6269();
            }
        }
        for (class_4135 wrapped : snapshot) {
            if (wrapped.method_19056() && (update || wrapped.method_38846())) wrapped.method_6268();
        }
    }

    private boolean controlsFree(class_4135 wrapped) {
        for (class_1352.class_4134 control : wrapped.method_6271()) {
            class_4135 owner = owners.get(control);
            if (owner != null && owner.method_19056() && !owner.standinReplaceableBy(wrapped)) return false;
        }
        return true;
    }

    private void release(class_4135 wrapped) {
        owners.values().removeIf(owner -> owner == wrapped);
    }
}
