// Stand-in for Minecraft: AreaEffectCloudEntity — a shrinking cloud that gives its effects to living entities inside.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1295 extends class_1297 {
    private final List<class_1293> effects = new ArrayList<>();
    private final Map<class_1309, Integer> nextHit = new HashMap<>();
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusGrowth;
    private int waitTime = 10;
    private int duration = 600;

    public class_1295(class_1299<? extends class_1295> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    public class_1295(class_1937 world, double x, double y, double z) {
        this(class_1299.standinAreaEffectCloud, world);
        method_5814(x, y, z);
    }

    public void method_5607(class_1309 owner) {}   // the owner only credits the effects; nothing asks here
    public void method_5603(float radius) { this.radius = radius; }
    public void method_5609(float radiusOnUse) { this.radiusOnUse = radiusOnUse; }
    public void method_5596(float radiusGrowth) { this.radiusGrowth = radiusGrowth; }
    public void method_5595(int waitTime) { this.waitTime = waitTime; }
    public void method_5604(int duration) { this.duration = duration; }
    public void method_5610(class_1293 effect) { effects.add(effect); }

    // After the wait, grows/shrinks each tick and every 5 ticks hands a fresh copy of its effects to each
    // living entity within the radius (again after 20 ticks); gone when the time is up or it is too small.
    @Override
    public void standinTick() {
        standinBaseTick();
        if (field_6012 >= waitTime + duration) {
            method_31472();
            return;
        }
        if (field_6012 < waitTime) return;
        radius += radiusGrowth;
        if (radius < 0.5F) {
            method_31472();
            return;
        }
        if (field_6012 % 5 != 0) return;
        class_238 area = new class_238(method_23317() - radius, method_23318(), method_23321() - radius,
                method_23317() + radius, method_23318() + 1, method_23321() + radius);
        for (class_1309 e : method_37908().method_18467(class_1309.class, area)) {
            double dx = e.method_23317() - method_23317(), dz = e.method_23321() - method_23321();
            if (dx * dx + dz * dz > radius * radius || nextHit.getOrDefault(e, 0) > field_6012) continue;
            nextHit.put(e, field_6012 + 20);
            for (class_1293 effect : effects) {
                e.method_6092(new class_1293(effect.method_5579(), effect.standinDuration(), effect.standinAmplifier()));
            }
            radius += radiusOnUse;
            if (radius < 0.5F) {
                method_31472();
                return;
            }
        }
    }
}
