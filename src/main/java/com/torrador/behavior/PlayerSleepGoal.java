/*
 * Puts an owned Pokémon to sleep beside its owner once PlayerIdleTracker reports the owner idle
 * for at least idleThreshold ticks within ownerRange. method_6269 fixes the current yaw as an
 * anchor and hands the mob to Dormancy with a Hold whose pulse plays zzz particles and sound and
 * whose shouldWake re-checks the owner. While Dormancy holds the mob, method_6266 only mirrors
 * Dormancy.isDormant. If Dormancy declines, the goal keeps the pose itself each tick and polls the
 * owner every wakeCheckIntervalTicks. method_6270 calls Dormancy.wake and clears the dormant flag
 * on every stop.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.Dormancy;
import com.torrador.core.Params;
import com.torrador.core.PlayerIdleTracker;
import com.torrador.core.PokemonView;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1308;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Once the owner has been idle for a while nearby, the Pokémon settles down to sleep
 * and stays there until the owner becomes active again or moves out of range.
 */
public final class PlayerSleepGoal extends class_1352 {
    private final class_1308 mob;
    private final PokemonView view;
    private final int idleThreshold;
    private final double ownerRange;
    private final int wakeCheckIntervalTicks;
    private final int particleIntervalTicks;

    private int wakeCheckTimer;
    private int phaseTicks;
    private float anchorYRot;
    private boolean dormant;
    private int pulseTicks;

    public PlayerSleepGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        // Each setting is clamped to a floor, so a zero or negative config cannot make sleep start
        // at once or make the modulo in method_6268 divide by zero; for example, idleTicks 0
        // becomes 20.
        this.idleThreshold = Math.max(20, params.getInt("idleTicks", 2400));
        this.ownerRange = Math.max(4.0, params.getDouble("ownerRange", 16.0));
        this.wakeCheckIntervalTicks = Math.max(1, params.getInt("wakeCheckIntervalTicks", 10));
        this.particleIntervalTicks = Math.max(5, params.getInt("particleIntervalTicks", 40));
        // Claims three control flags, so other goals that use any of them are held off for the
        // whole sleep.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // Only owned, unridden mobs for which method_24828 is true may start.
        if (!view.owned() || Riding.isBusy(mob) || !mob.method_24828()) return false;
        if (mob.method_5968() != null) return false;
        if (mob.method_6065() != null && mob.method_6065().method_5805()) return false;
        class_3222 owner = owner();
        if (owner == null) return false;
        // Squared distances avoid a square root; the default range of 16 compares against 256.
        if (owner.method_5858(mob) > ownerRange * ownerRange) return false;
        return PlayerIdleTracker.idleTicks(owner) >= idleThreshold;
    }

    @Override
    public boolean method_6266() {
        // Once Dormancy has accepted the mob, its Hold.shouldWake owns the wake decision, and this
        // goal only follows Dormancy's state.
        if (dormant) return Dormancy.isDormant(mob);
        if (mob.method_5968() != null) return false;
        if (mob.method_6065() != null || mob.field_6235 > 0) return false;
        // Throttles the owner lookup: with the default of 10, the owner is re-checked on every
        // 10th call, and the goal keeps running in between.
        if (--wakeCheckTimer > 0) return true;
        wakeCheckTimer = wakeCheckIntervalTicks;
        class_3222 owner = owner();
        if (owner == null || owner.method_5858(mob) > ownerRange * ownerRange) return false;
        // Keep sleeping while the owner stays idle nearby.
        return PlayerIdleTracker.idleTicks(owner) >= idleThreshold;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        phaseTicks = 0;
        wakeCheckTimer = wakeCheckIntervalTicks;
        // The yaw at the moment of starting becomes the fixed facing for the whole sleep,
        // reapplied by settleAndPark and method_6268.
        anchorYRot = mob.method_36454();
        mob.method_5942().method_6340();
        BehaviorIcons.show(mob);
        settleAndPark();
    }

    private void settleAndPark() {
        mob.method_36456(anchorYRot);
        mob.method_5636(anchorYRot);
        mob.method_5847(anchorYRot);
        mob.method_36457(0.0F);
        pulseTicks = 0;
        // Dormancy.enter reports whether it took over; on false the goal stays non-dormant, so
        // method_6266 and method_6268 handle the checks and the pose themselves.
        dormant = Dormancy.enter(mob, new Dormancy.Hold() {
            @Override
            public boolean resting() {
                return true;
            }

            @Override
            public int intervalTicks() {
                return wakeCheckIntervalTicks;
            }

            @Override
            public void pulse(class_1308 m) {
                // Each pulse counts as at least 10 ticks; with the defaults of 10 and 40,
                // particles and sound fire on every fourth pulse, and then the counter restarts.
                pulseTicks += Math.max(10, wakeCheckIntervalTicks);
                if (pulseTicks < particleIntervalTicks) return;
                pulseTicks = 0;
                CobblemonBridge.trySendEntityParticle(m, "cobblemon:sleep_zzz", "root");
                m.method_37908().method_43128(null, m.method_23317(), m.method_23318(), m.method_23321(),
                        class_3417.field_18062, class_3419.field_15254, 0.5F, 1.0F);
            }

            @Override
            public boolean shouldWake(class_1308 m) {
                class_3222 owner = owner();
                // Wakes when the owner is gone, out of range, or no longer idle; while
                // method_18276 holds for the owner, a short idle count alone does not wake it.
                return owner == null
                        || owner.method_5858(m) > ownerRange * ownerRange
                        || (!owner.method_18276() && PlayerIdleTracker.idleTicks(owner) < idleThreshold);
            }
        }, "rest");
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        mob.method_5942().method_6340();
        // Hold the pose: keep the navigator frozen, the head level, and the body planted.
        mob.method_36456(anchorYRot);
        mob.method_5636(anchorYRot);
        mob.method_5847(anchorYRot);
        mob.method_36457(0.0F);
        // phaseTicks is zeroed in method_6269, so with the default of 40 the first zzz comes on
        // tick 40, not tick 0.
        if (phaseTicks % particleIntervalTicks == 0) {
            CobblemonBridge.trySendEntityParticle(mob, "cobblemon:sleep_zzz", "root");
            mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_18062, class_3419.field_15254, 0.5F, 1.0F);
        }
    }

    @Override
    public void method_6270() {
        Dormancy.wake(mob);
        dormant = false;
        phaseTicks = 0;
    }

    private class_3222 owner() {
        // Any mob that is not a class_1321, or whose owner is not a class_3222, yields null, which
        // blocks starting and ends the goal.
        if (mob instanceof class_1321 tamable && tamable.method_35057() instanceof class_3222 player) {
            return player;
        }
        return null;
    }
}
