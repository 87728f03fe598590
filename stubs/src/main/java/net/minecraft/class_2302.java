// Stand-in for Minecraft: a crop — grows through ages 0..7 on farmland; bone meal adds 2..5 ages.
package net.minecraft;

public class class_2302 extends class_2261 implements class_2256 {
    private static final class_2758 AGE = class_2758.method_11867("age", 0, 7);
    private static final int MAX_AGE = 7;

    public class_2302(class_4970.class_2251 settings) {
        super(settings);
        standinProperty(AGE, 0);
    }

    @Override
    protected boolean standinCanGrowOn(class_2680 floor) {
        return floor.method_27852(class_2246.field_10362);
    }

    public boolean method_9825(class_2680 state) {
        return state.method_11654(AGE) >= MAX_AGE;
    }

    public class_2680 method_9828(int age) {
        return method_9564().method_11657(AGE, age);
    }

    /** Grows one age now and then; about one tick in 7 on moist farmland, one in 13 on dry. */
    @Override
    protected void method_9514(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        if (method_9825(state)) return;
        // In the game a crop also needs a light level of at least 9 to grow, and its chance comes
        // from the moisture of the surrounding farmland. Here only the block directly below
        // counts.
        class_2680 floor = world.method_8320(pos.method_10074());
        boolean moist = floor.method_28498(class_2344.field_11009) && floor.method_11654(class_2344.field_11009) > 0;
        if (random.method_43048(moist ? 7 : 13) == 0) {
            world.method_8652(pos, method_9828(state.method_11654(AGE) + 1), 2);
        }
    }

    @Override
    public boolean method_9651(class_4538 world, class_2338 pos, class_2680 state, boolean isClient) {
        return !method_9825(state);
    }

    @Override
    public boolean method_9650(class_1937 world, class_5819 random, class_2338 pos, class_2680 state) {
        return true;
    }

    @Override
    public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {
        int age = Math.min(MAX_AGE, state.method_11654(AGE) + 2 + random.method_43048(4));
        world.method_8652(pos, method_9828(age), 2);
    }
}
