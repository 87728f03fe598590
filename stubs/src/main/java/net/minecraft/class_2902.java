// Stand-in for Minecraft: Heightmap and its types.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {
        /** Motion blocking: the topmost non-air block. */
        field_13197,
        /** Motion blocking without leaves. */
        field_13203;

        /** Whether the state counts as the surface for this heightmap. */
        public boolean standinCounts(class_2680 state) {
            if (state.method_26215()) return false;
            return this != field_13203 || !(state.method_26204() instanceof class_2397);
        }
    }
}
