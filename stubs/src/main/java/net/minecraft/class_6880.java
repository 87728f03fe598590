// Stand-in for Minecraft: a registry entry (RegistryEntry) — here always a direct holder of its value.
package net.minecraft;

public final class class_6880<T> {
    private final T value;

    private class_6880(T value) {
        this.value = value;
    }

    public static <T> class_6880<T> method_40223(T value) {
        return new class_6880<>(value);
    }

    public T comp_349() {
        return value;
    }
}
