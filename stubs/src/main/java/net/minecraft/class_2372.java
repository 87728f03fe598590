// Stand-in for Minecraft: the grass block — bone meal sprouts grass on nearby grass blocks with air above.
package net.minecraft;

public class class_2372 extends class_2248 implements class_2256 {
    public class_2372(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public boolean method_9651(class_4538 world, class_2338 pos, class_2680 state, boolean isClient) {
        return world.method_8320(pos.method_10084()).method_26215();
    }

    @Override
    public boolean method_9650(class_1937 world, class_5819 random, class_2338 pos, class_2680 state) {
        return true;
    }

    @Override
    public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {
        // This stub makes eight tries on the same level within two cells and places only grass.
        // Minecraft's grass block makes 128 tries along random walks and can place flowers.
        for (int i = 0; i < 8; i++) {
            class_2338 ground = pos.method_10069(random.method_43048(5) - 2, 0, random.method_43048(5) - 2);
            class_2338 above = ground.method_10084();
            if (world.method_8320(ground).method_26204() instanceof class_2372 && world.method_8320(above).method_26215()) {
                world.method_8652(above, class_2246.field_10479.method_9564(), 3);
            }
        }
    }
}
