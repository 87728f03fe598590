// Stand-in for Minecraft: LightningEntity — strikes once (burns and hurts what stands near) unless cosmetic.
package net.minecraft;

public class class_1538 extends class_1297 {
    private boolean cosmetic;
    private int life = 2;

    public class_1538(class_1299<? extends class_1538> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    public void method_29498(boolean cosmetic) { this.cosmetic = cosmetic; }

    @Override
    public void standinTick() {
        super.standinTick();
        if (life == 2) standinStrike();
        if (--life <= 0) method_31472();
    }

    private void standinStrike() {
        method_37908().standinLog((cosmetic ? "cosmetic lightning at " : "lightning at ")
                + class_1937.standinAt(method_23317(), method_23318(), method_23321()));
        // Unlike Minecraft, no fire blocks are placed around the strike; only entities in the box
        // burn and take damage.
        if (cosmetic) return;
        class_238 area = new class_238(method_23317() - 3, method_23318() - 3, method_23321() - 3,
                method_23317() + 3, method_23318() + 9, method_23321() + 3);
        class_1282 source = method_48923().standinOf(class_8111.standinKey("lightning_bolt"), this, null);
        for (class_1309 e : method_37908().method_18467(class_1309.class, area)) {
            e.method_5639(8);
            e.method_5643(source, 5.0F);
        }
    }
}
