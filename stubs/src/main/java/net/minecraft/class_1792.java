// Stand-in for Minecraft: an item — its settings (stack size, food) and tooltip lines.
package net.minecraft;

import java.util.List;

public class class_1792 {
    private final int maxCount;
    private final boolean food;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.food = settings.food;
    }

    public void method_7851(class_1799 stack, class_9635 context, List<class_2561> tooltip, class_1836 type) {
    }

    /** Using the item on a block; a plain item does nothing there. */
    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    public boolean method_19263() {
        return food;
    }

    public int standinMaxCount() {
        return maxCount;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "unregistered item" : id.method_12832();
    }

    public static class class_1793 {
        int maxCount = 64;
        boolean food;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 standinFood() {
            this.food = true;
            return this;
        }
    }

    /** What a tooltip is built for; the stand-ins build tooltips without any extra context. */
    public static class class_9635 {
    }
}
