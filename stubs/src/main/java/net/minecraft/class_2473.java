// Stand-in for Minecraft: a sapling — bone meal moves it to stage 1, then grows it into a small tree.
package net.minecraft;

public class class_2473 extends class_2261 implements class_2256 {
    private static final class_2758 STAGE = class_2758.method_11867("stage", 0, 1);

    private final class_2248 log;
    private final class_2248 leaves;

    public class_2473(class_2248 log, class_2248 leaves, class_4970.class_2251 settings) {
        super(settings);
        this.log = log;
        this.leaves = leaves;
        standinProperty(STAGE, 0);
    }

    @Override
    public boolean method_9651(class_4538 world, class_2338 pos, class_2680 state, boolean isClient) {
        return true;
    }

    @Override
    public boolean method_9650(class_1937 world, class_5819 random, class_2338 pos, class_2680 state) {
        return random.method_43057() < 0.45f;
    }

    @Override
    public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {
        if (state.method_11654(STAGE) == 0) {
            world.method_8652(pos, state.method_11657(STAGE, 1), 4);
            return;
        }
        // A trunk of four logs under a 3x3 cap of leaves, placed only where the cells are free.
        for (int y = 1; y < 4; y++) {
            if (!world.method_8320(pos.method_10086(y)).method_45474()) return;
        }
        for (int y = 0; y < 4; y++) world.method_8652(pos.method_10086(y), log.method_9564(), 3);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                class_2338 leaf = pos.method_10069(dx, 4, dz);
                if (world.method_8320(leaf).method_45474()) world.method_8652(leaf, leaves.method_9564(), 3);
            }
        }
    }
}
