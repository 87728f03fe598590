// Stand-in for Minecraft: NbtHelper — block states and UUIDs to and from NBT.
package net.minecraft;

import java.util.UUID;

public final class class_2512 {
    private class_2512() {}

    /** {Name:"ns:path", Properties:{name:"value",...}}. */
    public static class_2487 method_10686(class_2680 state) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
        if (!state.method_28501().isEmpty()) {
            class_2487 props = new class_2487();
            for (class_2769<?> p : state.method_28501()) props.method_10582(p.method_11899(), String.valueOf(state.method_11654(p)));
            nbt.method_10566("Properties", props);
        }
        return nbt;
    }

    /** The reverse of method_10686: unknown blocks read as air, unknown property values keep the default. */
    public static class_2680 standinBlockState(class_2487 nbt) {
        // The real NbtHelper returns air when the tag has no Name string; here Name is read and
        // parsed without that check.
        class_2248 block = class_7923.field_41175.method_10223(new class_2960(nbt.method_10558("Name")));
        if (block == null) block = class_2246.field_10124;
        class_2680 state = block.method_9564();
        class_2487 props = nbt.method_10562("Properties");
        for (class_2769<?> p : state.method_28501()) {
            if (props.method_10545(p.method_11899())) state = with(state, p, props.method_10558(p.method_11899()));
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> p, String name) {
        for (T value : p.method_11898()) {
            if (String.valueOf(value).equals(name)) return state.method_11657(p, value);
        }
        return state;
    }

    public static class_2495 method_25929(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new class_2495(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID method_25930(class_2520 tag) {
        if (!(tag instanceof class_2495 array) || array.standinValues().length != 4) {
            throw new IllegalArgumentException("Could not convert " + tag + " to a UUID");
        }
        int[] a = array.standinValues();
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }
}
