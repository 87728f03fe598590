/*
 * Moves the mob underground in three phases: it sinks through diggable ground to a target depth,
 * then travels sideways while mining a passage two blocks high, then climbs and comes out at the
 * surface. The start check requires a grounded mob that is not busy riding, is out of water and
 * stands on diggable ground, with no player within emergeRange unless escapeOnHurt applies. Start
 * records the origin and surface height, sets the gravity and no-clip flags that release later
 * undoes, and digs the first block. Each tick zeroes velocity, updates the stall counter and runs
 * the current phase. The phases hand off through the shared phase, phaseTicks and surface fields,
 * and every mined block goes through TempBlocks with restoreTicks.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Fx;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Targets;
import com.torrador.util.TempBlocks;

import java.util.EnumSet;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * Burrows into diggable ground while no player is near, travels underground
 * by mining its own passage, and emerges with a burst of dust once a player
 * comes close, the pass runs too long or it drifts too far. Mined blocks are
 * handed to TempBlocks for restoring. Does not start while in water.
 * Tunable: wildOnly, tunnelDepth, emergeRange, speed, digIntervalTicks,
 * maxTunnelTicks, turnIntervalTicks, restoreTicks, restoreSound,
 * cooldownTicks, digStone, escapeOnHurt.
 */
public final class TunnelGoal extends class_1352 implements CleanupAware {
    /**
     * Blocks per tick moved straight down or up in the descend and ascend phases, and the largest
     * depth correction allowed per tunnel tick.
     */
    private static final double VERTICAL_SPEED = 0.12;
    /**
     * Straight-line distance from origin, in blocks, beyond which the pass surfaces.
     */
    private static final double MAX_DRIFT = 40.0;

    private enum Phase { DESCEND, TUNNEL, ASCEND }

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final boolean restoreSound;
    private final int tunnelDepth;
    private final double emergeRange;
    private final double speed;
    private final int digIntervalTicks;
    private final int maxTunnelTicks;
    private final int turnIntervalTicks;
    private final int restoreTicks;
    private final int cooldownTicks;
    private final boolean digStone;
    private final boolean escapeOnHurt;

    private Phase phase = Phase.DESCEND;
    private class_243 direction = class_243.field_1353;
    private class_243 origin = class_243.field_1353;
    private class_243 lastPosition = class_243.field_1353;
    /**
     * Surface height at the start of the pass, before any digging: sets the depth. Taken again
     * above the point where the climb begins: sets the exit.
     */
    private double surface;
    /**
     * Reset on every phase change, so the modulo cadences for dust, sound, turning and digging
     * restart with each phase; totalTicks spans the whole pass and is compared with
     * maxTunnelTicks.
     */
    private int phaseTicks;
    private int totalTicks;
    private int stuckTicks;
    /**
     * Counted down once per start-check call, not once per game tick.
     */
    private int cooldown;
    /**
     * Set only by emerge; the continue check returns its negation.
     */
    private boolean finished;

    public TunnelGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.restoreSound = params.getBoolean("restoreSound", false);
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        // Clamped so bad config cannot break the loop, e.g. a maxTunnelTicks of 10 becomes 40 and
        // a tunnelDepth of 0 becomes 1.
        this.tunnelDepth = Math.max(1, params.getInt("tunnelDepth", 3));
        this.emergeRange = params.getDouble("emergeRange", 6.0);
        this.speed = params.getDouble("speed", 0.14);
        this.digIntervalTicks = Math.max(1, params.getInt("digIntervalTicks", 3));
        this.maxTunnelTicks = Math.max(40, params.getInt("maxTunnelTicks", 900));
        this.turnIntervalTicks = Math.max(10, params.getInt("turnIntervalTicks", 50));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 200));
        this.digStone = params.getBoolean("digStone", false);
        this.escapeOnHurt = params.getBoolean("escapeOnHurt", false);
        this.restoreTicks = Math.max(0, params.getInt("restoreTicks", 160));
        // Claims three control flags, so other goals that need any of them cannot run alongside
        // this one.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407,
            class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (cooldown > 0) { cooldown--; return false; }
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5799()) return false;
        if (!mob.method_24828()) return false;
        class_2680 below = mob.method_37908().method_8320(mob.method_24515().method_10074());
        if (!isDiggable(below)) return false;
        // Being hit recently (an attacker is set and the hurt timer is still running) starts the
        // burrow even when players are close.
        if (escapeOnHurt && mob.method_6065() != null && mob.field_6235 > 0) {
            return true;
        }
        // The search is capped at emergeRange, so the start only goes ahead when the nearest
        // player is strictly farther away than that.
        return Players.distanceToNearest(mob, emergeRange) > emergeRange;
    }

    @Override
    public boolean method_6266() {
        return !finished;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        origin = mob.method_19538();
        // Sampled before the first dig, so the hole opened here does not lower it; targetDepthY
        // derives the tunnel depth from this value.
        surface = surfaceY(mob.method_24515());
        direction = randomDirection();
        phase = Phase.DESCEND;
        phaseTicks = 0;
        totalTicks = 0;
        stuckTicks = 0;
        lastPosition = mob.method_19538();
        finished = false;
        mob.method_5942().method_6340();
        Targets.clear(mob);
        // Gravity off and the no-clip field on, so only the explicit position sets in the phase
        // methods move the mob; release turns both back.
        mob.method_5875(true);
        mob.field_5960 = true;
        SuffocationGuard.protect(mob);
        BehaviorIcons.show(mob);
        // Enter the ground.
        dig(mob.method_24515().method_10074());
        playDigSound(0.9f);
    }

    @Override
    public void method_6268() {
        // Velocity and navigation are cleared every tick so that nothing but this goal's position
        // sets moves the mob.
        mob.method_18799(class_243.field_1353);
        mob.method_5942().method_6340();
        phaseTicks++;
        totalTicks++;
        // Runs before the phase step and may switch the phase to ASCEND within this same tick.
        checkStuck();

        switch (phase) {
            case DESCEND -> tickDescend();
            case TUNNEL -> tickTunnel();
            case ASCEND -> tickAscend();
        }
    }

    @Override
    public void method_6270() {
        // Stopped while still underground: bring the mob back to the surface.
        if (!finished) {
            // emerge also calls release and sets finished. finished is cleared again below so the
            // next start begins fresh. Mid-tunnel, the exit is the surface above the mob.
            if (phase == Phase.TUNNEL) surface = surfaceY(mob.method_24515());
            // When stopped mid-descent or mid-ascent, the surface recorded earlier is reused as
            // the exit height.
            emerge(surface);
        }
        release();
        // Cooldown starts even after an early stop, so the goal cannot restart at once.
        cooldown = cooldownTicks;
        finished = false;
        phase = Phase.DESCEND;
        phaseTicks = 0;
    }

    @Override
    public void cleanup() {
        release();
    }

    /**
     * Called from emerge, stop and cleanup, so it can run twice in a row; each step only resets
     * flags, which makes a repeat harmless.
     */
    private void release() {
        mob.field_5960 = false;
        mob.method_5875(false);
        mob.method_18799(class_243.field_1353);
        SuffocationGuard.release(mob);
    }

    // --- Phase: descend to tunnel depth -------------------------------------

    private void tickDescend() {
        double targetY = targetDepthY();
        // A small tolerance ends the descent, e.g. with surface 64 and depth 3 the target is 61,
        // and the tunnel begins once y is at most 61.15.
        if (mob.method_23318() <= targetY + 0.15) {
            phase = Phase.TUNNEL;
            phaseTicks = 0;
            return;
        }
        class_2338 below = class_2338.method_49637(mob.method_23317(), mob.method_23318() - 1.0, mob.method_23321());
        // Below is not diggable (fluid, unloaded or not allowed), so the mob waits; after 40 ticks
        // without moving, checkStuck sends it up.
        if (!dig(below)) return;
        // Clamped so it never sinks below the target, e.g. from y 61.08 it lands on 61 rather than
        // 60.96.
        mob.method_5814(mob.method_23317(), Math.max(targetY, mob.method_23318() - VERTICAL_SPEED), mob.method_23321());
        if (phaseTicks % 4 == 0) dustAt(below);
    }

    // --- Phase: travel underground -----------------------------------------

    private void tickTunnel() {
        // The exit height is sampled above the current position, since the tunnel has moved the
        // mob away from where it began.
        if (shouldSurface()) {
            phase = Phase.ASCEND;
            surface = surfaceY(mob.method_24515());
            phaseTicks = 0;
            playDigSound(1.2f);
            return;
        }
        // Turns only on the turn cadence and only when the block one step ahead at foot level is
        // not air.
        if (phaseTicks % turnIntervalTicks == 0 && !aheadIsOpen()) {
            direction = turn(direction);
        }

        // Direction is a horizontal unit vector, so the mob advances exactly speed blocks per
        // tick, e.g. 0.14.
        class_243 next = mob.method_19538().method_1019(direction.method_1021(speed));
        class_2338 ahead = class_2338.method_49637(next.field_1352, next.field_1351, next.field_1350);
        // Both the foot block and the block above it must be air, which keeps the passage two
        // blocks high.
        if (!isOpen(ahead) || !isOpen(ahead.method_10084())) {
            // A blocked mob only mines on multiples of digIntervalTicks, e.g. ticks 3, 6 and 9 for
            // an interval of 3; this sets the mining pace.
            if (phaseTicks % digIntervalTicks != 0) return;
            // If the lower block fails the upper is not tried; either failure picks a new heading
            // instead of moving.
            if (!dig(ahead) || !dig(ahead.method_10084())) {
                direction = turn(direction);
                return;
            }
        }
        // Ease back toward tunnel depth.
        double targetY = targetDepthY();
        // The depth correction is clamped to plus or minus VERTICAL_SPEED, e.g. from y 62.5 toward
        // 61 it moves to 62.38 this tick.
        double y = mob.method_23318() + Math.max(-VERTICAL_SPEED, Math.min(VERTICAL_SPEED, targetY - mob.method_23318()));
        mob.method_5814(next.field_1352, y, next.field_1350);
        faceDirection();
        if (phaseTicks % 6 == 0) dustAt(ahead);
        if (phaseTicks % 40 == 0) {
            playDigSound(0.8f + mob.method_6051().method_43057() * 0.3f);
        }
    }

    // --- Phase: ascend to the surface ---------------------------------------

    private void tickAscend() {
        // The head block is mined whatever its type, so stone or other non-whitelisted blocks
        // cannot stall the climb.
        class_2338 head = class_2338.method_49637(mob.method_23317(), mob.method_23318() + 1.2, mob.method_23321());
        digForced(head);
        if (mob.method_23318() >= surface) {
            emerge(surface);
            return;
        }
        mob.method_5814(mob.method_23317(), mob.method_23318() + VERTICAL_SPEED, mob.method_23321());
        if (phaseTicks % 3 == 0) dustAt(head);
        // Past 200 ticks the climb has risen about 24 blocks at 0.12 per tick, so the exit is
        // forced.
        if (phaseTicks > 200) {
            // Ascent is taking too long; force the exit.
            emerge(surface);
        }
    }

    // --- Emergence ----------------------------------------------------------

    private void emerge(double surfaceY) {
        // Only ever lifts the mob; a mob already above surfaceY stays where it is.
        mob.method_5814(mob.method_23317(), Math.max(mob.method_23318(), surfaceY), mob.method_23321());
        // Step up until the bounding box is free, at most six blocks.
        for (int i = 0; i < 6; i++) {
            // Stops as soon as the world reports no collision for the mob's box; otherwise it
            // steps up one full block, six times at most.
            if (mob.method_37908().method_8587(mob, mob.method_5829())) break;
            mob.method_5814(mob.method_23317(), mob.method_23318() + 1.0, mob.method_23321());
        }
        release();
        // The particle burst is only sent from a server world; the sound and finished flag apply
        // on either side.
        if (mob.method_37908() instanceof class_3218 level) {
            class_2680 ground = mob.method_37908().method_8320(mob.method_24515().method_10074());
            Fx.dustBurst(level, mob.method_23317(), mob.method_23318() + 0.1, mob.method_23321(), ground, 24);
        }
        playDigSound(1.3f);
        finished = true;
    }

    // --- Navigation helpers -------------------------------------------------

    /** Surface once a player is close, the pass has gone long enough or it drifted too far. */
    private boolean shouldSurface() {
        if (totalTicks >= maxTunnelTicks) return true;
        if (mob.method_19538().method_1022(origin) > MAX_DRIFT) return true;
        return Players.distanceToNearest(mob, emergeRange) <= emergeRange;
    }

    private boolean aheadIsOpen() {
        // Looks one block ahead at foot height, and only air counts as open, so any solid or
        // non-air block ahead triggers a turn.
        class_243 next = mob.method_19538().method_1019(direction.method_1021(1.0));
        return mob.method_37908()
            .method_8320(class_2338.method_49637(next.field_1352, next.field_1351, next.field_1350)).method_26215();
    }

    /** Rotates the heading by a random angle in [-90°, +90°]. */
    private class_243 turn(class_243 current) {
        // The random double in [0, 1) maps to an angle in [-π/2, π/2).
        double angle = (mob.method_6051().method_43058() - 0.5) * Math.PI;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        class_243 rotated = new class_243(
            current.field_1352 * cos - current.field_1350 * sin,
            0.0,
            current.field_1352 * sin + current.field_1350 * cos
        );
        // If the rotated vector is near zero (squared length under 1.0E-4) a fresh random heading
        // is used; otherwise it is normalised back to unit length.
        return rotated.method_1027() < 1.0E-4 ? randomDirection() : rotated.method_1029();
    }

    private class_243 randomDirection() {
        double angle = mob.method_6051().method_43058() * Math.PI * 2.0;
        return new class_243(Math.cos(angle), 0.0, Math.sin(angle));
    }

    private void faceDirection() {
        // Converts the heading into yaw degrees, e.g. direction (0, 0, 1) gives atan2 = 90° and a
        // yaw of 0; the same yaw is applied to all three rotations.
        float yaw = (float) (Math.atan2(direction.field_1350, direction.field_1352) * (180.0 / Math.PI)) - 90.0f;
        mob.method_36456(yaw);
        mob.method_5636(yaw);
        mob.method_5847(yaw);
    }

    private double targetDepthY() {
        // Keeps the target two blocks above the world's bottom, e.g. bottom -64, surface -60,
        // depth 3 gives max(-62, -63) = -62.
        double floor = mob.method_37908().method_31607() + 2.0;
        return Math.max(floor, surface - tunnelDepth);
    }

    private double surfaceY(class_2338 pos) {
        // Returns the Y of the heightmap's top position for that column, read from the world at
        // call time.
        return mob.method_37908().method_8598(class_2902.class_2903.field_13203, pos).method_10264();
    }

    /** Switches to surfacing when forward progress stalls. */
    private void checkStuck() {
        // 0.0025 is 0.05 squared: the mob must move 0.05 blocks away from the last recorded
        // position, so slow creeping resets the counter once its total passes that distance.
        if (mob.method_19538().method_1025(lastPosition) > 0.0025) {
            lastPosition = mob.method_19538();
            stuckTicks = 0;
            return;
        }
        stuckTicks++;
        // After 41 still ticks the pass surfaces; the ascent is left out because tickAscend has
        // its own 200-tick limit.
        if (stuckTicks > 40 && phase != Phase.ASCEND) {
            phase = Phase.ASCEND;
            surface = surfaceY(mob.method_24515());
            phaseTicks = 0;
            stuckTicks = 0;
        }
    }

    // --- Block mining -------------------------------------------------------

    /** Digs any non-air block regardless of type, to clear the way up. */
    private void digForced(class_2338 pos) {
        class_1937 level = mob.method_37908();
        // Unloaded positions and air are skipped, and the TempBlocks result is ignored, so the
        // climb continues either way.
        if (!level.method_22340(pos)) return;
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) return;
        if (level instanceof class_3218 serverLevel) {
            TempBlocks.dig(serverLevel, pos, restoreTicks, mob, restoreSound);
        }
    }

    /**
     * An unloaded position counts as blocked, never as open.
     */
    private boolean isOpen(class_2338 pos) {
        class_1937 level = mob.method_37908();
        return level.method_22340(pos) && level.method_8320(pos).method_26215();
    }

    /**
     * Mines a block if diggable. Air counts as already mined; blocks holding
     * fluid are left alone.
     */
    private boolean dig(class_2338 pos) {
        class_1937 level = mob.method_37908();
        if (!level.method_22340(pos)) return false;
        class_2680 state = level.method_8320(pos);
        // Air returns true so that already open space does not count as a failure and trigger a
        // turn.
        if (state.method_26215()) return true;
        // Any block holding fluid, waterlogged ones included, is refused, which keeps the passage
        // from opening into liquid.
        if (!state.method_26227().method_15769()) return false;
        if (!isDiggable(state)) return false;
        if (level instanceof class_3218 serverLevel) {
            return TempBlocks.dig(serverLevel, pos, restoreTicks, mob, restoreSound);
        }
        // On the client nothing is mined, so this reports failure.
        return false;
    }

    /** Soft whitelist of blocks this Pokémon may excavate. */
    private boolean isDiggable(class_2680 state) {
        // Three block tags are accepted outright, then a fixed set of single blocks and one
        // further tag; the last tag is allowed only when digStone is set.
        if (state.method_26164(class_3481.field_29822) || state.method_26164(class_3481.field_15466)
            || state.method_26164(class_3481.field_29823)) {
            return true;
        }
        if (state.method_27852(class_2246.field_10255) || state.method_27852(class_2246.field_10460)
            || state.method_27852(class_2246.field_37576) || state.method_27852(class_2246.field_28681)
            || state.method_26164(class_3481.field_21953) || state.method_27852(class_2246.field_10114)
            || state.method_27852(class_2246.field_22090)) {
            return true;
        }
        return digStone && state.method_26164(class_3481.field_25806);
    }

    private void dustAt(class_2338 pos) {
        if (mob.method_37908() instanceof class_3218 level) {
            // The particle look comes from the block beneath pos; these bursts use 4 particles
            // against 24 on emergence.
            class_2680 ground = mob.method_37908().method_8320(pos.method_10074());
            Fx.dustBurst(level, mob.method_23317(), mob.method_23318() + 0.2, mob.method_23321(), ground, 4);
        }
    }

    private void playDigSound(float pitch) {
        // Passing null as the player means no nearby player is excluded from hearing the sound.
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
            class_3417.field_28601, class_3419.field_15254, 0.6f, pitch);
    }
}
