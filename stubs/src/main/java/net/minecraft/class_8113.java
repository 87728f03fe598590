// Stand-in for Minecraft: DisplayEntity — a weightless entity showing an item or a text, set up through NBT.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    private final class_2487 display = new class_2487();
    private final String[] keys;

    protected class_8113(class_1299<?> type, class_1937 world, String... keys) {
        super(type, world);
        this.keys = keys;
        method_5875(true);
    }

    // The display settings read so far (billboard, view range and the kind's own keys).

    @Override
    protected void standinReadNbt(class_2487 nbt) {
        for (String key : keys) {
            if (nbt.method_10545(key)) display.method_10566(key, nbt.method_10580(key));
        }
    }

    @Override
    protected void standinWriteNbt(class_2487 nbt) {
        for (String key : keys) {
            if (display.method_10545(key)) nbt.method_10566(key, display.method_10580(key));
        }
    }

    public static class class_8122 extends class_8113 {
        public class_8122(class_1299<?> type, class_1937 world) {
            super(type, world, "billboard", "view_range", "item", "item_display");
        }
    }

    public static class class_8123 extends class_8113 {
        public class_8123(class_1299<?> type, class_1937 world) {
            super(type, world, "billboard", "view_range", "text", "alignment", "background", "shadow", "line_width");
        }
    }
}
