// Stand-in for Minecraft: AbstractHorseEntity — a rideable animal that can be tamed.
package net.minecraft;

public abstract class class_1496 extends class_1429 {
    protected class_1496(class_1299<? extends class_1496> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6727() { return false; }   // nothing here tames a horse
}
