// Stand-in for Minecraft: ProjectileEntity — an owned entity launched along a direction.
package net.minecraft;

public abstract class class_1676 extends class_1297 {
    private class_1297 owner;

    protected class_1676(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }

    public class_1297 method_24921() { return owner; }
    public void standinSetOwner(class_1297 owner) { this.owner = owner; }

    // Velocity along (x, y, z) at the given speed, spread by the divergence.
    public void method_7485(double x, double y, double z, float speed, float divergence) {
        class_5819 r = method_59922();
        class_243 dir = new class_243(x, y, z).method_1029().method_1031(
                (r.method_43058() - 0.5) * 0.015 * divergence,
                (r.method_43058() - 0.5) * 0.015 * divergence,
                (r.method_43058() - 0.5) * 0.015 * divergence);
        method_18799(dir.method_1021(speed));
    }
}
