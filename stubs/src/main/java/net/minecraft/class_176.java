// Stand-in for Minecraft: LootContextType, the parameters a loot roll requires and allows.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/**
 * Has no check of loot tables against these parameters, unlike Minecraft's class.
 */
public class class_176 {
    private final String name;
    private final Set<class_169<?>> required;
    private final Set<class_169<?>> allowed;

    public class_176(String name, Set<class_169<?>> required, Set<class_169<?>> optional) {
        this.name = name;
        this.required = Set.copyOf(required);
        Set<class_169<?>> all = new HashSet<>(required);
        all.addAll(optional);
        this.allowed = Set.copyOf(all);
    }

    public Set<class_169<?>> method_777() {
        return allowed;
    }

    Set<class_169<?>> standinRequired() {
        return required;
    }

    @Override
    public String toString() {
        return name;
    }
}
