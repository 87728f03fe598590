// Stand-in for Minecraft: SimpleInventory — a fixed list of stacks.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_1277 {
    private final List<class_1799> stacks;

    public class_1277(class_1799... stacks) {
        this.stacks = new ArrayList<>(Arrays.asList(stacks));
    }

    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037;
    }
}
