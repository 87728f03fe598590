// Stand-in for Minecraft: GameEvent, a named vibration event.
package net.minecraft;

public class class_5712 {
    public static final class_5712 field_28174 = new class_5712("block_activate");

    private final String id;

    public class_5712(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
