// Stand-in for Minecraft: EntityAttributeModifier — an id, a name, an amount and how the amount applies.
package net.minecraft;

import java.util.UUID;

public class class_1322 {
    private final UUID id;
    private final String name;
    private final double value;
    private final class_1323 operation;

    public class_1322(UUID id, String name, double value, class_1323 operation) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.operation = operation;
    }

    public UUID standinId() { return id; }
    public double standinValue() { return value; }
    public class_1323 standinOperation() { return operation; }

    @Override
    public String toString() { return name + " " + operation + " " + value; }

    public enum class_1323 {
        field_6328,   // add to the base
        field_6331    // multiply the total by (1 + amount)
    }
}
