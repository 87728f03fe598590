// Stand-in for Minecraft: LookControl, turns a mob's head toward a point a little each tick.
package net.minecraft;

public class class_1333 {
    protected final class_1308 mob;
    private class_243 target;
    private float maxYawChange;
    private float maxPitchChange;

    public class_1333(class_1308 mob) {
        this.mob = mob;
    }

    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        this.target = new class_243(x, y, z);
        this.maxYawChange = maxYawChange;
        this.maxPitchChange = maxPitchChange;
    }

    public void method_20248(double x, double y, double z) {
        method_6230(x, y, z, 10.0F, mob.method_5978());
    }

    public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
        class_243 eyes = entity.method_33571();
        method_6230(eyes.field_1352, eyes.field_1351, eyes.field_1350, maxYawChange, maxPitchChange);
    }

    public void method_35111(class_1297 entity) {
        method_6226(entity, 10.0F, mob.method_5978());
    }

    /** Turns head yaw and pitch toward the asked point, capped per tick; the request lasts one tick. */
    public void standinTick() {
        // With no request this stub leaves the head as it is; Minecraft's LookControl turns head
        // yaw back toward body yaw.
        if (target == null) return;
        class_243 eyes = mob.method_33571();
        double dx = target.field_1352 - eyes.field_1352;
        double dy = target.field_1351 - eyes.field_1351;
        double dz = target.field_1350 - eyes.field_1350;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            mob.method_5847(turn(mob.field_6241, yaw, maxYawChange));
            mob.method_36457(turn(mob.method_36455(), pitch, maxPitchChange));
        }
        target = null;
    }

    private static float turn(float from, float to, float max) {
        float delta = to - from;
        while (delta < -180.0F) delta += 360.0F;
        while (delta >= 180.0F) delta -= 360.0F;
        return from + Math.max(-max, Math.min(max, delta));
    }
}
