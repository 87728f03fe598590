// Stand-in for Minecraft: ExperienceOrbEntity — an orb of experience (nobody picks it up here, so its amount is not kept).
package net.minecraft;

public class class_1303 extends class_1297 {
    public class_1303(class_1299<? extends class_1303> type, class_1937 world) {
        super(type, world);
    }

    // Spawns one orb at pos for a positive amount.
    public static void method_31493(class_3218 world, class_243 pos, int amount) {
        if (amount <= 0) return;
        class_1303 orb = new class_1303(class_1299.standinExperienceOrb, world);
        orb.method_33574(pos);
        world.method_8649(orb);
    }

    @Override protected double standinGravity() { return 0.03; }
}
