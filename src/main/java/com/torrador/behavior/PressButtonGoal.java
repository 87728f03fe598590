/*
 * Makes a mob walk to a nearby unpowered button, or a lever when allowed, and press it. The gate
 * check throttles attempts with a cooldown, a jittered check timer and a random chance, then asks
 * PlaceMemory for a pressable block. The tick loop shares target and finished with it: it presses
 * once within reach, re-paths every 20 ticks, and after giveUpTicks either teleports next to the
 * block or gives up. The stop step always restarts the cooldown and check timer, whether or not a
 * press happened.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.OwnsAnimation;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2269;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_2401;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5712;

/**
 * Now and then walks to a nearby unpowered button (or a lever, if allowed) and
 * presses it. When it cannot get within reach in time, it may briefly teleport
 * to a standable spot next to the button instead of endlessly trying to path
 * through a solid wall.
 */
public final class PressButtonGoal extends class_1352 implements OwnsAnimation {

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final int searchRadius;
    private final int checkIntervalTicks;
    private final double chance;
    private final int cooldownTicks;
    private final boolean allowLevers;
    private final boolean phase;
    private final int giveUpTicks;
    private final double reach;
    private final double speed;
    private final int memoryTicks;

    private class_2338 target;
    private int checkTimer;
    private int cooldown;
    private int ticks;
    private int repathTimer;
    private boolean finished;

    public PressButtonGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.searchRadius = Math.max(2, params.getInt("searchRadius", 8));
        // The settings are clamped to minimums: the check interval to 40, searchRadius to 2, reach
        // to 1.2, and giveUpTicks and memoryTicks to 40.
        this.checkIntervalTicks = Math.max(40, params.getInt("checkIntervalTicks", 200));
        this.chance = params.getDouble("chance", 0.20);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 600));
        this.allowLevers = params.getBoolean("allowLevers", false);
        this.phase = params.getBoolean("phase", true);
        this.giveUpTicks = Math.max(40, params.getInt("giveUpTicks", 160));
        this.reach = Math.max(1.2, params.getDouble("reach", 2.2));
        this.speed = params.getDouble("speed", 1.0);
        this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 300));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (cooldown > 0) {
            // The cooldown drops by 2 per call, so the default 600 clears after 300 calls.
            cooldown -= 2;
            return false;
        }
        if (--checkTimer > 0) return false;
        // The next check waits half the interval plus 0 to 19; the default 200 gives 100 to 119
        // calls.
        checkTimer = checkIntervalTicks / 2 + mob.method_6051().method_43048(20);
        if (wildOnly && view.owned()) return false;
        // The mob skips its turn while it has a target of its own or a recorded attacker.
        if (Riding.isBusy(mob) || mob.method_5968() != null || mob.method_6065() != null) return false;
        // Passes only when the random draw is below chance; 0.20 lets about one check in five
        // through.
        if (mob.method_6051().method_43058() >= chance) return false;

        // The memory key depends on allowLevers, so results gathered with and without levers are
        // stored apart.
        class_2338 found = PlaceMemory.find(mob.method_37908(), allowLevers ? "button_lever" : "button",
                mob.method_24515(), searchRadius, memoryTicks, this::isPressable);
        // LATER is a sentinel reply from the place search, not a position; the check is retried
        // after 10 calls instead of a full interval.
        if (found == PlaceMemory.LATER) { checkTimer = 10; return false; }
        if (found == null) return false;
        target = found;
        return true;
    }

    @Override
    public boolean method_6266() {
        // The goal also ends as soon as the mob gets a target or field_6235 is non-zero.
        return !finished && target != null && mob.method_5968() == null && mob.field_6235 == 0;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        ticks = 0;
        repathTimer = 0;
        finished = false;
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        if (finished) return;
        ticks++;
        // The block is rechecked every tick, so a button someone else pressed or a broken block
        // ends the goal.
        if (target == null || !isPressable(mob.method_37908(), target)) {
            finished = true;
            return;
        }
        class_243 center = class_243.method_24953(target);
        mob.method_5988().method_20248(center.field_1352, center.field_1351, center.field_1350);
        // Reach is measured from the mob to the block centre; the default 2.2 is compared as 4.84
        // squared.
        if (mob.method_5707(center) <= reach * reach) {
            press();
            finished = true;
            return;
        }
        if (ticks > giveUpTicks) {
            // A successful teleport leaves finished false, so the next tick finds the block within
            // reach and presses it.
            if (!phase || !slipNextToButton()) finished = true;
            return;
        }
        if (--repathTimer <= 0) {
            repathTimer = 20;
            // The path aims at the centre's x and z but at the block's own y.
            mob.method_5942().method_6337(center.field_1352, target.method_10264(), center.field_1350, speed);
        }
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
        // Both timers restart even after a successful press.
        cooldown = cooldownTicks;
        checkTimer = checkIntervalTicks / 2;
        target = null;
        finished = false;
        ticks = 0;
    }

    private void press() {
        class_1937 level = mob.method_37908();
        class_2680 state = level.method_8320(target);
        Anim.play(mob, "ci_press_button");
        // State is read again here, and a powered button is left alone.
        if (state.method_26204() instanceof class_2269 button && !state.method_11654(class_2741.field_12484)) {
            button.method_21845(state, level, target);
            level.method_8396(null, target, class_3417.field_14791,
                    class_3419.field_15245, 0.3f, 0.6f);
            // The same game event is emitted for a button or a lever; a lever is toggled whatever
            // its current state.
            level.method_33596(mob, class_5712.field_28174, target);
        } else if (allowLevers && state.method_26204() instanceof class_2401 lever) {
            lever.method_21846(state, level, target);
            level.method_33596(mob, class_5712.field_28174, target);
        }
    }

    private boolean slipNextToButton() {
        class_1937 level = mob.method_37908();
        class_2338 best = null;
        double bestSqr = Double.MAX_VALUE;
        // Tries 100 spots: 5 by 5 around the block, from two below to one above it.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -2; dy <= 1; dy++) {
                    class_2338 p = target.method_10069(dx, dy, dz);
                    if (!level.method_22340(p)) continue;
                    // A spot needs air at foot and head height and a floor whose top face is
                    // sturdy.
                    if (!level.method_8320(p).method_26215()) continue;
                    if (!level.method_8320(p.method_10084()).method_26215()) continue;
                    if (!level.method_8320(p.method_10074()).method_26206(level, p.method_10074(), class_2350.field_11036)) continue;
                    // Distance is measured from the spot's floor, where the mob's feet will be, and
                    // must stay within reach minus 0.2. With reach 2.2, that is under 2.0 blocks,
                    // or 4.0 squared.
                    double buttonDist = class_243.method_24953(target).method_1028(p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5);
                    if (buttonDist > (reach - 0.2) * (reach - 0.2)) continue;
                    double mobDist = mob.method_5649(p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5);
                    // Among the spots that pass, the one nearest the mob wins.
                    if (mobDist < bestSqr) {
                        bestSqr = mobDist;
                        best = p;
                    }
                }
            }
        }
        if (best == null) return false;
        // Effects play at the old position and again at the new one.
        portalFx();
        mob.method_5859(best.method_10263() + 0.5, best.method_10264(), best.method_10260() + 0.5);
        portalFx();
        return true;
    }

    private void portalFx() {
        // Particles are sent only on the server level; the sound call runs on either side.
        if (mob.method_37908() instanceof class_3218 server) {
            server.method_14199(class_2398.field_11214, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(), 16, 0.3, 0.4, 0.3, 0.1);
        }
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_14879, class_3419.field_15254, 0.4f, 1.4f);
    }

    private boolean isPressable(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        if (state.method_26204() instanceof class_2269) return !state.method_11654(class_2741.field_12484);
        return allowLevers && state.method_26204() instanceof class_2401;
    }
}
