// Stand-in for Minecraft: ArmorStandEntity — a living stand; a marker stand has no size and cannot be hit.
package net.minecraft;

public class class_1531 extends class_1309 {
    private boolean marker;
    private boolean hideBasePlate;

    public class_1531(class_1299<? extends class_1531> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6912() { return marker; }

    @Override public float method_17681() { return marker ? 0.0F : super.method_17681(); }
    @Override public float method_17682() { return marker ? 0.0F : super.method_17682(); }
    @Override public boolean method_5863() { return !marker && super.method_5863(); }

    @Override
    protected void standinReadNbt(class_2487 nbt) {
        if (nbt.method_10545("Marker")) marker = nbt.method_10577("Marker");
        if (nbt.method_10545("NoBasePlate")) hideBasePlate = nbt.method_10577("NoBasePlate");
    }

    @Override
    protected void standinWriteNbt(class_2487 nbt) {
        // Only Marker and NoBasePlate are saved; Minecraft also writes Small, ShowArms, Invisible
        // and Pose.
        nbt.method_10556("Marker", marker);
        nbt.method_10556("NoBasePlate", hideBasePlate);
    }
}
