// Stand-in for Minecraft: Stat — a stat type paired with its key.
package net.minecraft;

public class class_3445<T> {
    private final class_3448<T> type;
    private final T key;

    public class_3445(class_3448<T> type, T key) {
        this.type = type;
        this.key = key;
    }

    @Override
    public String toString() { return type + ":" + key; }
}
