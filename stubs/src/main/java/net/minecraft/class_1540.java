// Stand-in for Minecraft: FallingBlockEntity — a block state in flight; placed where it lands unless CancelDrop is set.
package net.minecraft;

public class class_1540 extends class_1297 {
    private class_2680 state = class_2246.field_10124.method_9564();
    private int time;
    private boolean cancelDrop;

    public class_1540(class_1299<? extends class_1540> type, class_1937 world) {
        super(type, world);
    }

    @Override protected double standinGravity() { return 0.04; }

    // Touching ground ends the flight; a block still flying after 600 ticks is dropped.
    @Override
    public void standinTick() {
        time++;
        super.standinTick();
        if (method_24828()) standinLand();
        else if (time > 600) method_31472();
    }

    // Item drops are not modelled: a block that cannot be placed is simply gone.
    private void standinLand() {
        class_2338 at = method_24515();
        if (!cancelDrop && method_37908().method_8320(at).method_26215()) {
            method_37908().method_8652(at, state, 3);
        }
        method_31472();
    }

    @Override
    protected void standinReadNbt(class_2487 nbt) {
        if (nbt.method_10545("BlockState")) state = class_2512.standinBlockState(nbt.method_10562("BlockState"));
        if (nbt.method_10545("Time")) time = nbt.method_10550("Time");
        if (nbt.method_10545("CancelDrop")) cancelDrop = nbt.method_10577("CancelDrop");
    }

    @Override
    protected void standinWriteNbt(class_2487 nbt) {
        nbt.method_10566("BlockState", class_2512.method_10686(state));
        nbt.method_10569("Time", time);
        nbt.method_10556("CancelDrop", cancelDrop);
    }
}
