// Stand-in for Minecraft: registry lookups handed to NBT reading/writing; the stand-ins need no lookup in them.
package net.minecraft;

public interface class_7225 {
    interface class_7874 {
        class_7874 STANDIN_EMPTY = new class_7874() {};

        static class_7874 standinEmpty() {
            return STANDIN_EMPTY;
        }
    }
}
