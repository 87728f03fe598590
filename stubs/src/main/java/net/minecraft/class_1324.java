// Stand-in for Minecraft: EntityAttributeInstance — base value plus modifiers, keyed by modifier id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1324 {
    private double base;
    private final Map<UUID, class_1322> modifiers = new LinkedHashMap<>();

    public class_1324(double base) {
        this.base = base;
    }

    public void standinSetBase(double base) { this.base = base; }

    /**
     * Unlike Minecraft, the total is not clamped to the attribute's range, and only two operations
     * exist.
     */
    public double method_6194() {
        double value = base;
        for (class_1322 m : modifiers.values()) {
            if (m.standinOperation() == class_1322.class_1323.field_6328) value += m.standinValue();
        }
        double total = value;
        for (class_1322 m : modifiers.values()) {
            if (m.standinOperation() == class_1322.class_1323.field_6331) total *= 1.0 + m.standinValue();
        }
        return total;
    }

    public class_1322 method_6199(UUID id) { return modifiers.get(id); }
    public void method_26835(class_1322 modifier) {
        if (modifiers.putIfAbsent(modifier.standinId(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void method_6200(UUID id) { modifiers.remove(id); }
}
