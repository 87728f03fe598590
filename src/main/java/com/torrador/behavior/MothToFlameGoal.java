/*
 * Sends a mob to a bright light block and keeps it there for stayTicks. The start check passes
 * through cooldown, ownership, busy and night gates and a random roll. It then runs a PlaceMemory
 * lookup under the key bright_light, with isLight as the test and memoryTicks as the memory span,
 * and each failure sets its own retry delay. Start sets the deadline and heads straight for the
 * light. The tick paths in until within 3 blocks, then keeps choosing points on a 1.4-block ring,
 * and stop forgets the light and sets the cooldown.
 */
package com.torrador.behavior;

import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Drawn to bright light: finds a remembered light source within range, moves
 * to it and lingers nearby (circling gently), then waits out a cooldown.
 */
public final class MothToFlameGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance;
    private final int searchRange;
    private final int minLightLevel;
    private final double speed;
    private final int stayTicks;
    private final int cooldownTicks;
    private final int memoryTicks;
    private final boolean nightOnly;

    /**
     * Set only by a successful start check; stop resets it to null.
     */
    private class_2338 light;
    private long until;
    private long readyAt;

    public MothToFlameGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = params.getDouble("chance", 0.35);
        this.searchRange = Math.max(4, params.getInt("searchRange", 12));
        // Clamped to 8..15, within the 0..15 range of block light emission; for example, 5 becomes
        // 8.
        this.minLightLevel = Math.max(8, Math.min(15, params.getInt("minLightLevel", 12)));
        this.speed = Math.max(0.4, params.getDouble("speed", 0.9));
        this.stayTicks = Math.max(40, params.getInt("stayTicks", 140));
        this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 200));
        this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 400));
        this.nightOnly = params.getBoolean("nightOnly", true);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        class_1937 level = mob.method_37908();
        long now = level.method_8510();
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob)
                || CsData.exhausted(mob) || CsData.engaged(mob)) return false;
        if (nightOnly && !level.method_23886()) {
            readyAt = now + 200; // retry later, not every tick
            return false;
        }
        if (mob.method_6051().method_43058() >= chance) {
            // A failed roll retries after only 40 ticks, sooner than the other failures.
            readyAt = now + 40;
            return false;
        }
        class_2338 found = PlaceMemory.find(level, "bright_light", mob.method_24515(),
                searchRange, memoryTicks, this::isLight);
        // LATER is compared by identity as a marker separate from null, which means no light was
        // found.
        if (found == PlaceMemory.LATER) {
            readyAt = now + 10; // lookup deferred — re-check soon
            return false;
        }
        if (found == null) {
            readyAt = now + 100;
            return false;
        }
        light = found;
        return true;
    }

    @Override
    public boolean method_6266() {
        // isLight is re-tested here on every check, so a light that is removed or dims ends the
        // visit.
        return light != null && mob.method_37908().method_8510() < until
                && isLight(mob.method_37908(), light) && mob.method_5968() == null
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        until = mob.method_37908().method_8510() + stayTicks;
        CsData.markBusy(mob, stayTicks);
        approach(0);
    }

    @Override
    public void method_6268() {
        if (light == null) return;
        mob.method_5988().method_20248(light.method_10263() + 0.5, light.method_10264() + 0.5, light.method_10260() + 0.5);
        double distSqr = mob.method_5649(light.method_10263() + 0.5, light.method_10264() + 0.5, light.method_10260() + 0.5);
        // 9 is 3 blocks squared, so pathing continues until the mob is within 3 blocks of the
        // block center.
        if (distSqr > 9) {
            if (mob.method_5942().method_6357()) approach(0);
        } else if (mob.field_6012 / 2 % 15 == 0) {
            approach(1.4); // hover ring
        }
    }

    @Override
    public void method_6270() {
        light = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }

    /**
     * A radius of 0 targets the light block's center. A positive radius adds a random angle,
     * placing the point on that circle around the center at the light's own y.
     */
    private void approach(double ringRadius) {
        double x = light.method_10263() + 0.5;
        double z = light.method_10260() + 0.5;
        if (ringRadius > 0) {
            double angle = mob.method_6051().method_43058() * Math.PI * 2;
            x += Math.cos(angle) * ringRadius;
            z += Math.sin(angle) * ringRadius;
        }
        mob.method_5942().method_6337(x, light.method_10264(), z, speed);
    }

    private boolean isLight(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        // Skips one specific block type even if it emits enough light; anything else passes when
        // its emission is at least minLightLevel.
        return !state.method_27852(class_2246.field_31037) && state.method_26213() >= minLightLevel;
    }
}
