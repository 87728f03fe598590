// Stand-in for Minecraft: BoatEntity — a vehicle that floats.
package net.minecraft;

public class class_1690 extends class_1297 {
    public class_1690(class_1299<? extends class_1690> type, class_1937 world) {
        super(type, world);
    }

    // Floats: no sinking while touching water.
    @Override
    protected double standinGravity() { return method_5799() ? 0.0 : super.standinGravity(); }
}
