package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Teleport;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5532;
import net.minecraft.class_7923;

/**
 * The "come over" mode.  When a player gets close the mob watches them but will
 * not steer toward them.  It keeps its own distance, about {@code keepMin..keepMax}
 * blocks, and backs away if they creep closer.  If the player moves off past
 * {@code loseRange}, or the lure runs longer than {@code maxTicks}, the mob forgets
 * about them.  Thrown Poké Balls heading at it may be dodged.
 *
 * <p>Does not run while the mob is ridden or has a target.
 */
public final class LureGoal extends class_1352 {
    /** ticks between distance corrections */
    private static final int PLAN_INTERVAL_TICKS = 10;
    /** recently-seen balls remembered so one throw is only dodged once */
    private static final int SEEN_MEMORY = 16;

    private final class_1314 mob;
    private final PokemonView view;

    private final double triggerRange;
    private final double keepMin, keepMax, loseRange;
    private final double speed, fleeSpeed;
    private final int maxTicks, cooldownTicks;
    private final boolean wildOnly;
    private final boolean nightOnly;
    private final boolean glow, sparkle;
    private final boolean dodgeBalls;
    private final double dodgeChance, dodgeRange;
    private final int dodgeCooldownTicks;
    private final boolean dodgeTeleport;
    private final List<String> animation;

    /**
     * Insertion order makes iterator().next() the oldest id, so eviction drops the oldest ball
     * first.
     */
    private final Set<Integer> seenBalls = new LinkedHashSet<>();

    private class_1657 player;
    private class_243 heading = new class_243(1, 0, 0);
    private long startedAt;
    private long lastPlan;
    private long readyAt;
    private long dodgeReadyAt;
    private int blocked;

    public LureGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.triggerRange = p.getDouble("triggerRange", 10.0);
        // The clamps chain so the bands never overlap: keepMin at least 2, keepMax at least
        // keepMin+1, loseRange at least keepMax+2. For example, keepMin 6 and keepMax 5 give
        // keepMax 7 and loseRange at least 9.
        this.keepMin = Math.max(2.0, p.getDouble("keepMin", 4.5));
        this.keepMax = Math.max(keepMin + 1.0, p.getDouble("keepMax", 9.0));
        this.loseRange = Math.max(keepMax + 2.0, p.getDouble("loseRange", 18.0));
        this.speed = p.getDouble("speed", 0.9);
        this.fleeSpeed = p.getDouble("fleeSpeed", 1.25);
        this.maxTicks = Math.max(100, p.getInt("maxTicks", 1200));
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 600));
        this.wildOnly = p.getBoolean("wildOnly", true);
        this.nightOnly = p.getBoolean("nightOnly", false);
        this.glow = p.getBoolean("glow", true);
        this.sparkle = p.getBoolean("sparkle", true);
        this.dodgeBalls = p.getBoolean("dodgeBalls", true);
        this.dodgeChance = p.getDouble("dodgeChance", 0.6);
        this.dodgeRange = Math.max(2.0, p.getDouble("dodgeRange", 6.0));
        this.dodgeCooldownTicks = Math.max(0, p.getInt("dodgeCooldownTicks", 20));
        this.dodgeTeleport = p.getBoolean("dodgeTeleport", false);
        this.animation = Anim.namesFor("lure", p);
        // Claims the movement and look controls, so other goals needing either cannot run
        // alongside this one.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (wildOnly && view.owned()) return false; // owned Pokémon are skipped
        if (Riding.isBusy(mob) || mob.method_5968() != null) return false;

        class_1657 near = Players.nearest(mob, triggerRange);
        if (near == null) return false;

        // a pending ball is dodged even while the lure is on cooldown
        tryDodge();

        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false; // still catching its breath after a lure
        if (nightOnly && mob.method_37908().method_8530()) return false;

        // The player is stored only when the goal will start, and the start code relies on it
        // being non-null.
        player = near;
        return true;
    }

    @Override
    public boolean method_6266() {
        if (player == null || !Players.isValid(player)) return false;
        if (player.method_37908() != mob.method_37908()) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null) return false;
        // The run is limited by world time since start (1200 ticks by default), not by ticks
        // actually run.
        if (mob.method_37908().method_8510() - startedAt > maxTicks) return false; // give up
        // Compares squared distances to avoid a square root; the default 18 gives 324.
        return mob.method_5858(player) <= loseRange * loseRange; // player went out of range
    }

    @Override
    public void method_6269() {
        startedAt = mob.method_37908().method_8510();
        // Zero makes the first tick plan at once, since any world time of 10 or more passes the
        // interval check.
        lastPlan = 0L;
        blocked = 0;
        // start heading away from the player, randomly turned up to 40 degrees either way
        double side = (mob.method_6051().method_43058() - 0.5) * Math.toRadians(80.0);
        // Y is zeroed so the heading stays horizontal; rotate also renormalises it.
        heading = rotate(Teleport.awayFrom(mob, player.method_19538()).method_18805(1, 0, 1), side);
        BehaviorIcons.show(mob);
        Anim.play(mob, animation);
    }

    @Override
    public void method_6268() {
        if (player == null) return;
        // Looks at the player every tick, including the ticks between plans.
        mob.method_5988().method_6226(player, 30.0f, 30.0f);

        if (tryDodge()) return; // busy getting out of the way of a throw

        // "I've noticed you" signal, at a reduced rate.
        long tick = mob.method_37908().method_8510();
        // (tick >> 1) % 5 groups ticks in pairs: glow fires on ticks 0-1 of each 10 and sparkle on
        // ticks 4-5. Each effect is 2 ticks in 10 and they never share a tick.
        if (glow && (tick >> 1) % 5 == 0 && mob.method_37908() instanceof class_3218 w) {
            w.method_14199(class_2398.field_22246, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() + 0.15, mob.method_23321(),
                    1, 0.05, 0.05, 0.05, 0.005);
        }
        if (sparkle && (tick >> 1) % 5 == 2 && mob.method_37908() instanceof class_3218 w) {
            w.method_14199(class_2398.field_11207, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() * 0.8, mob.method_23321(),
                    2, mob.method_17681() * 0.5, mob.method_17682() * 0.3,
                    mob.method_17681() * 0.5, 0.01);
        }

        // Distance is corrected at most every 10 ticks; looking and particles still run every
        // tick.
        if (tick - lastPlan < PLAN_INTERVAL_TICKS) return;
        lastPlan = tick;

        double dist = mob.method_5739(player);
        if (dist < keepMin) {
            // too close — back away
            class_243 out = Teleport.awayFrom(mob, player.method_19538()).method_18805(1, 0, 1);
            // The direction is 60% of the current heading and 40% straight away from the player,
            // renormalised, so the retreat curves instead of backing off in a straight line.
            class_243 dir = heading.method_1021(0.6).method_1019(out.method_1021(0.4)).method_1029();
            // walk has already counted this failure toward turning the heading before the fallback
            // runs.
            if (!walk(dir, 8, fleeSpeed)) {
                // can't go that way — pick any spot away from the player
                class_243 spot = class_5532.method_31511(mob, 10, 5, player.method_19538());
                if (spot != null) mob.method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, fleeSpeed);
            }
        } else if (dist > keepMax) {
            // far enough that it's not alarmed — stand still and wait
            mob.method_5942().method_6340();
            // About one plan in three spawns the idle particles.
            if (mob.method_37908() instanceof class_3218 w && mob.method_6051().method_43048(3) == 0) {
                w.method_14199(class_2398.field_23114, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() * 0.6, mob.method_23321(),
                        2, 0.2, 0.2, 0.2, 0.01);
            }
        } else if (mob.method_5942().method_6357()) {
            // inside the band — linger, drifting softly so it isn't frozen solid
            walk(heading, 5, speed);
        }
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
        player = null;
        // The cooldown counts from when the lure ends; the start check refuses until then.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    /** Try to step along {@code dir}; after repeated failures turn the heading aside. */
    private boolean walk(class_243 dir, int dist, double spd) {
        // With dist 8, the target point is 8 blocks along dir. The search radius is dist+2.
        class_243 goal = mob.method_19538().method_1019(dir.method_1021(dist));
        class_243 dest = class_5532.method_31512(mob, dist + 2, 4, goal, Math.PI / 3.0);
        if (dest != null) {
            // A found spot still counts as a failure if navigation cannot start a path to it.
            if (mob.method_5942().method_6337(dest.field_1352, dest.field_1351, dest.field_1350, spd)) {
                blocked = 0;
                // Pulls the heading 30% toward the direction actually taken, so later drift
                // follows open ground.
                heading = heading.method_1021(0.7)
                        .method_1019(dest.method_1020(mob.method_19538()).method_18805(1, 0, 1).method_1029().method_1021(0.3))
                        .method_1029();
                return true;
            }
        }
        // Two failed attempts turn the heading 90° to a random side and reset the count.
        if (++blocked >= 2) {
            heading = rotate(heading, mob.method_6051().method_43056() ? Math.PI / 2.0 : -Math.PI / 2.0);
            blocked = 0;
        }
        return false;
    }

    // --- thrown-ball dodge ------------------------------------------------------

    /** Spot a Poké Ball heading at this mob and try to step out of its path. */
    private boolean tryDodge() {
        if (!dodgeBalls || !(mob.method_37908() instanceof class_3218 level)) return false;
        long tick = level.method_8510();
        // dodgeReadyAt is set only when a dodge is actually carried out, so a failed chance roll
        // does not start the cooldown.
        if (tick < dodgeReadyAt) return false;
        if (CobblemonBridge.isBattling(mob)) return false;

        // The aim point is mid-height on the mob.
        class_243 chest = mob.method_19538().method_1031(0, mob.method_17682() * 0.5, 0);
        class_243 threat = null;
        class_243 toMob = null;
        class_1676 ball = null;
        List<class_1676> projectiles = level.method_18467(class_1676.class,
                mob.method_5829().method_1014(dodgeRange));
        for (class_1676 proj : projectiles) {
            if (!isPokeBall(proj) || seenBalls.contains(proj.method_5628())) continue;
            class_243 vel = proj.method_18798();
            // Balls slower than 0.1 blocks per tick (squared speed 0.01) are ignored. This also
            // avoids normalising a near-zero vector.
            if (vel.method_1027() < 0.01) continue;
            class_243 rel = chest.method_1020(proj.method_19538());
            class_243 dir = vel.method_1029();
            // along is how far ahead of the ball the mob lies on its line of travel. Zero or less
            // means the ball is moving away.
            double along = rel.method_1026(dir);
            if (along <= 0) continue; // already past
            // miss is the distance from the aim point to the ball's path at closest approach.
            double miss = rel.method_1020(dir.method_1021(along)).method_1033();
            // With width 0.6, a ball passing within 1.3 blocks counts. Only the first such ball is
            // used.
            if (miss > mob.method_17681() * 0.5 + 1.0) continue; // aiming elsewhere
            threat = dir;
            toMob = rel;
            ball = proj;
            break;
        }
        if (threat == null) return false;

        // Consider each new throw exactly once.
        if (seenBalls.size() >= SEEN_MEMORY) {
            seenBalls.remove(seenBalls.iterator().next());
        }
        // The ball is recorded before the chance roll, so a throw that fails the roll is never
        // rolled again.
        seenBalls.add(ball.method_5628());
        if (mob.method_6051().method_43058() >= dodgeChance) return false;

        dodgeReadyAt = tick + dodgeCooldownTicks;

        mob.method_5942().method_6340(); // drop whatever we were steering to

        if (dodgeTeleport) {
            // A failed teleport falls through to the sidestep.
            if (Teleport.away(mob, 3.0, 6.0)) return true;
        }
        // sidestep to clear the line
        class_243 side = new class_243(-threat.field_1350, 0, threat.field_1352);
        if (side.method_1027() < 1.0e-4) side = new class_243(1, 0, 0);
        side = side.method_1029();
        // Steps to the side the mob already sits on relative to the ball's path, moving it further
        // from the line. When it is within 0.05 of the line, a coin flip picks the side.
        if (toMob.method_1026(side) < 0
                || Math.abs(toMob.method_1026(side)) < 0.05 && mob.method_6051().method_43056()) {
            side = side.method_1021(-1.0);
        }
        // Sets speed 0.7 sideways plus 0.42 upward as a hop.
        mob.method_18800(side.field_1352 * 0.7, 0.42, side.field_1350 * 0.7);
        // Flags the new velocity as changed so the hop takes effect.
        mob.field_6007 = true;
        mob.field_6037 = true;
        level.method_14199(class_2398.field_22246, chest.field_1352, chest.field_1351,
                chest.field_1350, 10, 0.3, 0.3, 0.3, 0.03);
        level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_23060, class_3419.field_15254, 1.0f, 1.3f);
        return true;
    }

    /** Cheap check for a Pokémon capture ball without depending on Cobblemon's class. */
    private static boolean isPokeBall(class_1676 projectile) {
        class_2960 id = class_7923.field_41177.method_10221(projectile.method_5864());
        // A null id or any namespace other than "cobblemon" is rejected before the path is
        // checked.
        if (id == null || !"cobblemon".equals(id.method_12836())) return false;
        String path = id.method_12832();
        return path.contains("pokeball") || path.contains("poke_ball");
    }

    private static class_243 rotate(class_243 v, double radians) {
        // Standard rotation in the XZ plane; Y is dropped. For example, (1,0,0) turned by π/2
        // gives (0,0,1).
        double c = Math.cos(radians), s = Math.sin(radians);
        class_243 r = new class_243(v.field_1352 * c - v.field_1350 * s, 0,
                v.field_1352 * s + v.field_1350 * c);
        // A near-zero result falls back to +X, so the heading is never a zero vector.
        return r.method_1027() < 1.0e-4 ? new class_243(1, 0, 0) : r.method_1029();
    }
}
