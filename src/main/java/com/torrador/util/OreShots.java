/*
 * Tracks up to 24 thrown item projectiles in a static list. launch spawns a ball carrying a copy
 * of the item and records the hit settings. tick only watches for the ball's removal or its
 * timeout. Then land resolves the whole hit at the ball's last position, so nothing is hurt before
 * that point. clear drops kept items still in flight without dealing any hits.
 */
package com.torrador.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1680;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Thrown item projectiles. Each shot arcs toward the chosen foe; when it lands
 * or times out it hits the nearest living entity around it, leaves an impact
 * effect, and optionally drops its item.
 */
public final class OreShots {
    private static final int MAX_SHOTS = 24;
    private static final int MAX_FLIGHT_TICKS = 100;

    /**
     * keep decides whether land or clear drops stack as an item. Damage or knockback at or below
     * zero is skipped on impact. fiery picks the effects.
     */
    private record Shot(class_1680 ball, WeakReference<class_1308> shooter, class_1799 stack,
                        boolean keep, float damage, double knockback, long expires, boolean fiery) {
    }

    private static final List<Shot> SHOTS = new ArrayList<>();

    private OreShots() {
    }

    /** Launches a fiery shot (the default flavour). */
    public static boolean launch(class_3218 level, class_1308 shooter, class_1309 target,
                                 class_1799 stack, boolean keep, float damage, double knockback, float velocity) {
        return launch(level, shooter, target, stack, keep, damage, knockback, velocity, true);
    }

    public static boolean launch(class_3218 level, class_1308 shooter, class_1309 target,
                                 class_1799 stack, boolean keep, float damage, double knockback,
                                 float velocity, boolean fiery) {
        // An empty stack is refused before any entity is made.
        if (SHOTS.size() >= MAX_SHOTS || stack.method_7960()) {
            return false;
        }
        class_1680 ball = new class_1680(level, shooter);
        ball.method_16940(stack.method_7972());
        // Thrown from 0.6 of the shooter's height toward the target's mid-height.
        ball.method_5814(shooter.method_23317(), shooter.method_23318() + shooter.method_17682() * 0.6,
                shooter.method_23321());
        double dx = target.method_23317() - ball.method_23317();
        double dy = target.method_23318() + target.method_17682() * 0.5 - ball.method_23318();
        double dz = target.method_23321() - ball.method_23321();
        // Raises the aim by 0.12 per block of horizontal distance, so a target 10 blocks away is
        // aimed 1.2 blocks higher. velocity scales the throw, and 1.0F is passed as the last
        // argument.
        ball.method_7485(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.12, dz, velocity, 1.0F);
        // A refused spawn is not tracked and plays no sound.
        if (!level.method_8649(ball)) {
            return false;
        }
        SHOTS.add(new Shot(ball, new WeakReference<>(shooter), stack.method_7972(), keep, damage, knockback,
                level.method_8510() + MAX_FLIGHT_TICKS, fiery));
        if (fiery) {
            level.method_14199(class_2398.field_11239, ball.method_23317(), ball.method_23318(), ball.method_23321(),
                    4, 0.2, 0.2, 0.2, 0.0);
            level.method_43128(null, ball.method_23317(), ball.method_23318(), ball.method_23321(),
                    class_3417.field_14970, class_3419.field_15254, 0.6F, 1.3F);
        } else {
            level.method_43128(null, ball.method_23317(), ball.method_23318(), ball.method_23321(),
                    class_3417.field_14873, class_3419.field_15254, 0.6F,
                    0.8F + level.method_8409().method_43057() * 0.4F);
        }
        return true;
    }

    /**
     * Only removal or expiry is detected here, and land runs in both cases, so a timed-out shot
     * still hits whatever is near it. A shot whose ball is outside a server level is dropped
     * without landing.
     */
    public static void tick() {
        if (SHOTS.isEmpty()) {
            return;
        }
        Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            class_1680 ball = shot.ball();
            if (!(ball.method_37908() instanceof class_3218 level)) {
                it.remove();
                continue;
            }
            if (ball.method_31481() || level.method_8510() > shot.expires) {
                // An expired ball that is still present is discarded first. A ball that is already
                // removed is left as it is.
                if (!ball.method_31481()) {
                    ball.method_31472();
                }
                it.remove();
                land(level, shot);
                continue;
            }
            // Fiery shots leave a one-particle trail every tick.
            if (shot.fiery()) {
                level.method_14199(class_2398.field_27783, ball.method_23317(), ball.method_23318(),
                        ball.method_23321(), 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    private static void land(class_3218 level, Shot shot) {
        class_243 at = shot.ball().method_19538();
        class_1308 shooter = shot.shooter().get();
        class_1309 victim = null;
        // Picks the candidate closest by squared distance to the ball's position, within the
        // ball's box grown by 0.8. It skips the shooter, dead entities, and players for whom
        // method_7325 holds.
        double best = Double.MAX_VALUE;
        for (class_1309 candidate : level.method_18467(class_1309.class,
                shot.ball().method_5829().method_1014(0.8))) {
            if (candidate == shooter || !candidate.method_5805()) {
                continue;
            }
            if (candidate instanceof class_1657 player && player.method_7325()) {
                continue;
            }
            double d = candidate.method_5707(at);
            if (d < best) {
                best = d;
                victim = candidate;
            }
        }
        if (victim != null) {
            if (shot.damage() > 0.0F) {
                // Credits the shooter only while its reference is still held and the shooter is
                // alive.
                victim.method_5643(shooter != null && shooter.method_5805()
                        ? level.method_48963().method_48812(shooter)
                        : level.method_48963().method_48820(), shot.damage());
            }
            // Knockback takes its direction from the shooter's position. A cleared shooter
            // reference means no push even when knockback is positive, but a dead shooter that is
            // still referenced still supplies it.
            if (shot.knockback() > 0.0 && shooter != null) {
                victim.method_6005(shot.knockback(), shooter.method_23317() - victim.method_23317(),
                        shooter.method_23321() - victim.method_23321());
                victim.field_6037 = true;
            }
            if (shot.fiery()) {
                level.method_14199(class_2398.field_11239, victim.method_23317(),
                        victim.method_23318() + victim.method_17682() * 0.5,
                        victim.method_23321(), 6, 0.3, 0.3, 0.3, 0.0);
                level.method_43128(null, victim.method_23317(), victim.method_23318(), victim.method_23321(),
                        class_3417.field_14576, class_3419.field_15254, 0.8F, 1.2F);
            } else {
                level.method_14199(class_2398.field_11230, victim.method_23317(),
                        victim.method_23318() + victim.method_17682() * 0.6,
                        victim.method_23321(), 10, 0.25, 0.25, 0.25, 0.05);
            }
        } else if (shot.fiery()) {
            // With no victim, only fiery shots show a small effect at the landing point.
            level.method_14199(class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350,
                    4, 0.1, 0.1, 0.1, 0.01);
        }
        // The item is dropped whether or not anything was hit, 0.1 above the ball's last position.
        if (shot.keep()) {
            class_1542 item = new class_1542(level, at.field_1352, at.field_1351 + 0.1, at.field_1350, shot.stack());
            item.method_6988();
            level.method_8649(item);
        }
    }

    /** Drops the items of kept shots still in flight, then forgets all shots. */
    public static void clear() {
        // Only kept shots whose ball is still present get their item dropped and their ball
        // discarded. Other balls stay in the world, no longer tracked.
        for (Shot shot : SHOTS) {
            if (shot.keep() && shot.ball().method_37908() instanceof class_3218 level
                    && !shot.ball().method_31481()) {
                class_243 at = shot.ball().method_19538();
                level.method_8649(new class_1542(level, at.field_1352, at.field_1351, at.field_1350, shot.stack()));
                shot.ball().method_31472();
            }
        }
        SHOTS.clear();
    }
}
