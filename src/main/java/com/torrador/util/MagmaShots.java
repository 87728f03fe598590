/*
 * Tracks up to 32 falling-block projectiles in one static list shared by all levels. launch aims
 * each block by simulating gravity and drag tick by tick, then registers a Shot. tick must be
 * called regularly. On each call a shot can hit the first living entity in reach, be discarded
 * after MAX_FLIGHT_TICKS, or, once its block is removed, be handed to land. land places the
 * block's state through TempBlocks.
 */
package com.torrador.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1540;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Arcing falling-block projectiles. The launch velocity is solved against
 * gravity and drag so the block reaches the target. The first living entity
 * touched takes damage (plus optional fire); a block that lands instead
 * leaves a temporary copy of its state for a short time.
 */
public final class MagmaShots {
    private static final double GRAVITY = 0.04;
    private static final double DRAG = 0.98;
    private static final int MAX_SHOTS = 32;
    private static final int MAX_FLIGHT_TICKS = 120;

    private static final class Shot {
        final class_1540 entity;
        final WeakReference<class_1308> shooter;
        final class_2680 state;
        final float damage;
        final int fireSeconds;
        final int leaveTicks;
        final long expires;
        /**
         * Position from the last tick the entity was still present. land reads it because a
         * removed entity is no longer sampled.
         */
        class_243 last;

        Shot(class_1540 entity, class_1308 shooter, class_2680 state,
             float damage, int fireSeconds, int leaveTicks, long expires) {
            this.entity = entity;
            // Weak so that a shot does not keep its shooter reachable. Once the reference is
            // cleared, tick uses the non-shooter damage source.
            this.shooter = new WeakReference<>(shooter);
            this.state = state;
            this.damage = damage;
            this.fireSeconds = fireSeconds;
            this.leaveTicks = leaveTicks;
            this.expires = expires;
            this.last = entity.method_19538();
        }
    }

    private static final List<Shot> SHOTS = new ArrayList<>();

    private MagmaShots() {
    }

    /** Launches one magma gob at {@code target}; speed is in blocks per tick. */
    public static boolean launch(class_3218 level, class_1308 shooter, class_1309 target,
                                 class_2680 state, double speed, float damage, int fireSeconds, int leaveTicks) {
        if (SHOTS.size() >= MAX_SHOTS) {
            return false;
        }
        class_1540 block = class_1299.field_6089.method_5883(level);
        if (block == null) {
            return false;
        }
        // The tag keys set the shown block and turn off item drops. method_5651 loads them into
        // the fresh entity before it is positioned or spawned.
        class_2487 nbt = new class_2487();
        nbt.method_10566("BlockState", class_2512.method_10686(state));
        nbt.method_10569("Time", 1);
        nbt.method_10556("DropItem", false);
        nbt.method_10556("CancelDrop", true);
        block.method_5651(nbt);

        // Start 0.1 above the shooter's head. If the block's box does not fit there, use the point
        // from method_33571 instead.
        class_243 start = new class_243(shooter.method_23317(), shooter.method_23318() + shooter.method_17682() + 0.1,
                shooter.method_23321());
        if (!level.method_18026(block.method_18377(block.method_18376()).method_30757(start))) {
            start = shooter.method_33571();
        }
        class_243 aim = new class_243(target.method_23317(), target.method_23318() + target.method_17682() * 0.5,
                target.method_23321());

        // Only horizontal distance sets the flight time: ticks = round(horizontal / speed), with
        // speed floored at 0.2 and the result clamped to 6..40. For 10 blocks at speed 0.5 that is
        // 20 ticks. At speed 0.1 it is 50, clamped to 40. For 2 blocks at 1.0 it is 2, raised to
        // 6.
        double dx = aim.field_1352 - start.field_1352;
        double dz = aim.field_1350 - start.field_1350;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        int ticks = (int) Math.max(6, Math.min(40, Math.round(horizontal / Math.max(0.2, speed))));
        // Simulates the flight from zero launch speed. sum collects the drag factors 1, 0.98,
        // 0.98²…, so a launch speed u moves u·sum. fall is the drop from gravity alone: 0.04 is
        // subtracted before each move and drag is applied after it.
        double sum = 0;
        double fall = 0;
        double factor = 1.0;
        double v = 0;
        for (int i = 0; i < ticks; i++) {
            sum += factor;
            factor *= DRAG;
            v -= GRAVITY;
            fall += v;
            v *= DRAG;
        }
        // Motion is linear in the launch speed, so dividing the gap by sum arrives at the aim
        // after exactly ticks steps. Vertically, the gravity drop is added back first. With 6
        // ticks, sum ≈ 5.708 and fall ≈ -0.813, so a level shot 3 blocks away gets vx ≈ 0.526 and
        // vy ≈ 0.142.
        double vx = dx / sum;
        double vz = dz / sum;
        double vy = (aim.field_1351 - start.field_1351 - fall) / sum;

        block.method_5814(start.field_1352, start.field_1351, start.field_1350);
        block.method_18800(vx, vy, vz);
        if (!level.method_8649(block)) {
            return false;
        }
        SHOTS.add(new Shot(block, shooter, state, damage, fireSeconds, leaveTicks,
                level.method_8510() + MAX_FLIGHT_TICKS));
        level.method_14199(class_2398.field_11239,
                start.field_1352, start.field_1351, start.field_1350, 8, 0.3, 0.2, 0.3, 0.0);
        level.method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_14970,
                class_3419.field_15251, 1.0F, 0.6F);
        return true;
    }

    /**
     * Iterator removal lets shots drop out mid-loop. For each shot, in order: forget it outside a
     * server level, land it once its entity is removed, record its position, discard it on expiry,
     * and otherwise look for a victim.
     */
    public static void tick() {
        if (SHOTS.isEmpty()) {
            return;
        }
        Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            class_1540 entity = shot.entity;
            if (!(entity.method_37908() instanceof class_3218 level)) {
                it.remove();
                continue;
            }
            if (entity.method_31481()) {
                land(level, shot);
                it.remove();
                continue;
            }
            shot.last = entity.method_19538();
            // Expiry discards the entity but skips land, so no block is left behind.
            if (level.method_8510() > shot.expires) {
                entity.method_31472();
                it.remove();
                continue;
            }
            class_1308 shooter = shot.shooter.get();
            class_1309 victim = null;
            // Takes the first match in the returned order, not the nearest. It skips the shooter,
            // dead entities, and players for whom method_7325 holds. A cleared shooter reference
            // is null and excludes nobody.
            for (class_1309 candidate : level.method_18467(class_1309.class,
                    entity.method_5829().method_1014(0.25))) {
                if (candidate == shooter || !candidate.method_5805()) {
                    continue;
                }
                if (candidate instanceof class_1657 player && player.method_7325()) {
                    continue;
                }
                victim = candidate;
                break;
            }
            if (victim != null) {
                victim.method_5643(shooter != null && shooter.method_5805()
                        ? level.method_48963().method_48812(shooter)
                        : level.method_48963().method_48820(), shot.damage);
                if (shot.fireSeconds > 0) {
                    ignite(victim, shot.fireSeconds);
                }
                level.method_14199(class_2398.field_11239,
                        victim.method_23317(), victim.method_23318() + victim.method_17682() * 0.5,
                        victim.method_23321(), 12, 0.4, 0.4, 0.4, 0.0);
                level.method_43128(null, victim.method_23317(), victim.method_23318(), victim.method_23321(),
                        class_3417.field_19198, class_3419.field_15251, 1.0F, 0.8F);
                // A hit consumes the shot. The entity is discarded and the shot leaves the list
                // here, so land never runs for it.
                entity.method_31472();
                it.remove();
            }
        }
    }

    private static void land(class_3218 level, Shot shot) {
        class_2338 pos = class_2338.method_49638(shot.last);
        level.method_14199(class_2398.field_11239,
                shot.last.field_1352, shot.last.field_1351 + 0.3, shot.last.field_1350, 10, 0.4, 0.2, 0.4, 0.0);
        level.method_14199(class_2398.field_11237,
                shot.last.field_1352, shot.last.field_1351 + 0.5, shot.last.field_1350, 6, 0.3, 0.3, 0.3, 0.01);
        level.method_43128(null, shot.last.field_1352, shot.last.field_1351, shot.last.field_1350,
                class_3417.field_14576, class_3419.field_15251, 1.0F, 0.8F);
        // Runs only when leaveTicks is above zero. If TempBlocks refuses the landing cell, it
        // makes one more try in the cell above and ignores that result.
        if (shot.leaveTicks > 0 && !TempBlocks.place(level, pos, shot.state, shot.leaveTicks)) {
            TempBlocks.place(level, pos.method_10084(), shot.state, shot.leaveTicks);
        }
    }

    private static void ignite(class_1309 victim, int seconds) {
        victim.method_5639(seconds);
    }

    /** Stops tracking all projectiles. */
    public static void clear() {
        SHOTS.clear();
    }
}
