// Stand-in for Minecraft: EntityNavigation, walks a mob in a straight line to a target (no pathfinding).
package net.minecraft;

public class class_1408 {
    protected final class_1308 mob;
    protected final class_1937 world;
    private class_243 target;
    private double speed;

    public class_1408(class_1308 mob, class_1937 world) {
        this.mob = mob;
        this.world = world;
    }

    /**
     * Starts moving to a point. A point inside a block two high is walked up to: the mob stops in the open
     * cell beside it nearest to the mob; false when there is none (nothing moves then).
     */
    public boolean method_6337(double x, double y, double z, double speed) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        class_243 to = new class_243(x, y, z);
        class_2338 cell = class_2338.method_49637(x, y, z);
        if (blocks(cell) && blocks(cell.method_10084())) {
            to = null;
            for (class_2350 side : class_2350.class_2353.field_11062) {
                class_2338 p = cell.method_10093(side);
                if (blocks(p) || blocks(p.method_10084())) continue;
                class_243 at = new class_243(p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5);
                if (to == null || mob.method_5707(at) < mob.method_5707(to)) to = at;
            }
            if (to == null) return false;
        }
        this.target = to;
        this.speed = speed;
        return true;
    }

    /** Starts moving to where the entity stands now. */
    public boolean method_6335(class_1297 entity, double speed) {
        return method_6337(entity.method_23317(), entity.method_23318(), entity.method_23321(), speed);
    }

    public boolean method_6357() {
        return target == null;
    }

    public void method_6340() {
        target = null;
    }

    public void method_6344(double speed) {
        this.speed = speed;
    }

    /**
     * Steps the mob toward the target by speed × movement-speed attribute blocks, facing the way it
     * goes. A ground mob climbs one block where the way ahead is blocked and stops where it is two
     * blocks high; a mob without gravity moves vertically too. Arrives within one block.
     */
    public void standinTick() {
        if (target == null) return;
        boolean flying = mob.method_5740();
        double dx = target.field_1352 - mob.method_23317();
        double dy = flying ? target.field_1351 - mob.method_23318() : 0.0;
        double dz = target.field_1350 - mob.method_23321();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist <= 1.0) {
            target = null;
            return;
        }
        double step = Math.min(dist - 0.5, speed * movementSpeed());
        if (step <= 0.0) return;
        double nx = mob.method_23317() + dx / dist * step;
        double ny = mob.method_23318() + dy / dist * step;
        double nz = mob.method_23321() + dz / dist * step;
        if (!flying) {
            class_2338 feet = class_2338.method_49637(nx, ny, nz);
            if (blocks(feet)) {
                if (blocks(feet.method_10084()) || blocks(feet.method_10084().method_10084())) {
                    target = null;
                    return;
                }
                ny = feet.method_10264() + 1.0;
            }
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        mob.method_36456(yaw);
        mob.method_5847(yaw);
        mob.method_5814(nx, ny, nz);
    }

    private double movementSpeed() {
        class_1324 attribute = mob.method_5996(class_5134.field_23719);
        return attribute == null ? 0.0 : attribute.method_6194();
    }

    private boolean blocks(class_2338 cell) {
        return world.method_8320(cell).method_51366();
    }
}
