/*
 * Gives a mob a goal that finds the closest living phantom it can see, closes in on it and hits it
 * once, while electric types may hit from farther away. The selection method searches at most once
 * per 20 ticks and keeps the nearest phantom. The start method resets the per-run state and marks
 * the mob busy. Each tick either refreshes the path or strikes. The stop method clears the busy
 * mark and sets a cooldown. A run ends after one strike, after 120 ticks, when the target is lost,
 * or when the target drifts too far.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1593;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Hunts the nearest visible phantom: closes in and strikes it down; electric types zap from range. */
public final class PhantomHunterGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double detectRange;
    private final double strikeRange;
    private final double zapRange;
    private final double speed;
    private final float damage;
    private final int cooldownTicks;

    private class_1593 target;
    private int ticks;
    private long readyAt;
    private boolean done;

    public PhantomHunterGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", false);
        // Each tuning value is clamped to a floor, so a configured detectRange of 2 still searches
        // 6 blocks out.
        this.detectRange = Math.max(6.0, p.getDouble("detectRange", 18.0));
        this.strikeRange = Math.max(2.0, p.getDouble("strikeRange", 3.5));
        this.zapRange = Math.max(2.0, p.getDouble("zapRange", 10.0));
        this.speed = Math.max(0.6, p.getDouble("speed", 1.2));
        this.damage = (float) Math.max(1.0, p.getDouble("damage", 6.0));
        this.cooldownTicks = Math.max(40, p.getInt("cooldownTicks", 100));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // readyAt holds the world time before which no search runs; it is moved forward both here
        // and when the goal stops.
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return false;

        // The throttle is set before the scan, so even a failed search at time 500 blocks the next
        // one until 520.
        readyAt = now + 20L;
        List<class_1593> phantoms = mob.method_37908().method_8390(class_1593.class,
                mob.method_5829().method_1014(detectRange),
                p -> p.method_5805() && mob.method_6057(p));
        if (phantoms.isEmpty()) return false;
        // Squared distance keeps the same order as real distance, so index 0 is the closest
        // phantom.
        phantoms.sort(Comparator.comparingDouble(mob::method_5858));
        target = phantoms.get(0);
        return true;
    }

    @Override
    public boolean method_6266() {
        // The chase limit compares squares: with detectRange 18 it gives up beyond the square root
        // of 648, about 25.5 blocks.
        return !done && target != null && target.method_5805() && ticks < 120
                && !Riding.isBusy(mob) && !CsData.engaged(mob)
                && mob.method_5858(target) <= detectRange * detectRange * 2.0;
    }

    @Override
    public void method_6269() {
        done = false;
        ticks = 0;
        // The busy time matches the 120-tick cap checked in the continue condition.
        CsData.markBusy(mob, 120);
    }

    @Override
    public void method_6268() {
        ticks++;
        if (target == null || !(mob.method_37908() instanceof class_3218 level)) return;
        mob.method_5988().method_6226(target, 30.0F, 30.0F);
        double distSqr = mob.method_5858(target);
        boolean electric = view.isType("electric");
        // Electric types also strike inside zapRange, so with the defaults that is 10 blocks
        // instead of 3.5.
        if (distSqr <= strikeRange * strikeRange || (electric && distSqr <= zapRange * zapRange)) {
            // Copied to a local so the callback holds this phantom rather than the field, which
            // stop sets to null.
            class_1593 victim = target;
            InstinctEvents.action(mob, "phantom_hunter", () -> {
                victim.method_5643(level.method_48963().method_48812(mob), damage);
                class_243 v = victim.method_18798();
                // Keeps 40% of the horizontal speed and replaces the vertical speed with a fixed
                // downward push.
                victim.method_18800(v.field_1352 * 0.4, -0.6, v.field_1350 * 0.4);
                victim.field_6007 = true;
                if (electric) {
                    level.method_14199(class_2398.field_29644, victim.method_23317(), victim.method_23318() + 0.3,
                            victim.method_23321(), 18, 0.4, 0.3, 0.4, 0.08);
                    level.method_8396(null, victim.method_24515(), class_3417.field_14956, class_3419.field_15254, 0.5F, 1.5F);
                } else {
                    level.method_14199(class_2398.field_11205, victim.method_23317(), victim.method_23318() + 0.3,
                            victim.method_23321(), 12, 0.3, 0.2, 0.3, 0.1);
                    level.method_8396(null, mob.method_24515(), class_3417.field_14957, class_3419.field_15254, 0.8F, 1.2F);
                }
            });
            // The run is marked done whether or not the action ran, so the continue condition
            // fails next and each run makes only one attempt.
            done = true;
        } else if (ticks % 10 == 1) {
            mob.method_5942().method_6335(target, speed);
        }
    }

    @Override
    public void method_6270() {
        target = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // The cooldown counts from the stop time; by default that is 100 ticks, with a minimum of
        // 40.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Only the busy mark is cleared here; the target and the cooldown are left unchanged.
        CsData.clearBusy(mob);
    }
}
