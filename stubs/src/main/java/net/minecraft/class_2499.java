// Stand-in for Minecraft: NbtList, a list of NBT values.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    @Override public class_2520 get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
    @Override public class_2520 set(int index, class_2520 value) { return items.set(index, value); }
    /**
     * Accepts any element type; the real NbtList throws when an element's type differs from the
     * list's.
     */
    @Override public void add(int index, class_2520 value) { items.add(index, value); }
    @Override public class_2520 remove(int index) { return items.remove(index); }

    @Override public byte standinType() { return 9; }
    @Override public String method_10714() { return toString(); }

    @Override
    public class_2499 standinCopy() {
        class_2499 copy = new class_2499();
        for (class_2520 item : items) copy.add(item.standinCopy());
        return copy;
    }
}
