// Stand-in for Minecraft: PlayerInventory — 36 main slots (hotbar first), 4 armor slots and the off hand.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1661 {
    public final List<class_1799> field_7547 = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));
    public final List<class_1799> field_7548 = new ArrayList<>(Collections.nCopies(4, class_1799.field_8037));
    private final List<class_1799> offHand = new ArrayList<>(Collections.nCopies(1, class_1799.field_8037));
    public int field_7545;
    public static int method_7368() { return 9; }
    public int method_5439() { return field_7547.size() + field_7548.size() + offHand.size(); }

    // Slot index across main, armor, off hand (in that order): the list and the index inside it.
    private List<class_1799> standinList(int slot) {
        if (slot < field_7547.size()) return field_7547;
        if (slot < field_7547.size() + field_7548.size()) return field_7548;
        return offHand;
    }

    private int standinIndex(int slot) {
        if (slot < field_7547.size()) return slot;
        if (slot < field_7547.size() + field_7548.size()) return slot - field_7547.size();
        return slot - field_7547.size() - field_7548.size();
    }

    public class_1799 method_5438(int slot) {
        if (slot < 0 || slot >= method_5439()) return class_1799.field_8037;
        return standinList(slot).get(standinIndex(slot));
    }

    public void standinSet(int slot, class_1799 stack) {
        if (slot >= 0 && slot < method_5439()) standinList(slot).set(standinIndex(slot), stack);
    }

    // Takes up to count items out of the slot.
    public class_1799 method_5434(int slot, int count) {
        class_1799 stack = method_5438(slot);
        if (stack.method_7960() || count <= 0) return class_1799.field_8037;
        class_1799 taken = stack.method_7971(count);
        if (stack.method_7960()) standinSet(slot, class_1799.field_8037);
        return taken;
    }

    // Merges into matching stacks, then fills empty main slots; true when nothing is left over.
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
            class_1799 in = field_7547.get(i);
            if (!in.method_7960() && class_1799.method_31577(in, stack)) {
                int move = Math.min(stack.method_7947(), in.method_7914() - in.method_7947());
                if (move > 0) {
                    in.method_7939(in.method_7947() + move);
                    stack.method_7939(stack.method_7947() - move);
                }
            }
        }
        for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
            if (field_7547.get(i).method_7960()) {
                field_7547.set(i, stack.method_7972());
                stack.method_7939(0);
            }
        }
        return stack.method_7960();
    }
}
