// Stand-in for Minecraft: JumpControl, makes a mob jump on its next tick when asked.
package net.minecraft;

public class class_1334 {
    private static final double JUMP_VELOCITY = 0.42;
    protected final class_1308 mob;
    private boolean active;

    public class_1334(class_1308 mob) {
        this.mob = mob;
    }

    public void method_6233() {
        active = true;
    }

    /** A requested jump lifts a mob standing on ground; the request lasts one tick. */
    public void standinTick() {
        if (active && mob.method_24828()) {
            class_243 velocity = mob.method_18798();
            mob.method_18800(velocity.field_1352, JUMP_VELOCITY, velocity.field_1350);
        }
        active = false;
    }
}
