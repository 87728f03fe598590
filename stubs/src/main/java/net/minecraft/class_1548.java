// Stand-in for Minecraft: CreeperEntity — a fuse that counts up while lit and blows up at 30.
package net.minecraft;

public class class_1548 extends class_1588 {
    private int fuseSpeed = -1;
    private int fuse;

    public class_1548(class_1299<? extends class_1548> type, class_1937 world) {
        super(type, world);
    }

    public void method_7005(int fuseSpeed) { this.fuseSpeed = fuseSpeed; }
    public boolean method_7000() { return false; }   // only flint and steel lights one, and nobody uses it here

    @Override
    public void standinTick() {
        super.standinTick();
        if (!method_5805()) return;
        fuse = Math.max(0, fuse + fuseSpeed);
        if (fuse >= 30) {
            method_37908().method_8437(this, method_23317(), method_23318(), method_23321(), 3.0F, class_1937.class_7867.field_40890);
            method_31472();
        }
    }
}
