package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Magikarp's "splash around" behavior on dry land.
 *
 * <ul>
 *   <li>Eligible only while the mob is on the ground, <em>not</em> in water, not
 *       riding anything and not otherwise busy (target, exhausted, engaged,
 *       walking a path).</li>
 *   <li>Eligibility is re-rolled at most every 20 ticks; each roll fires a flop
 *       sequence with probability {@code chance}.</li>
 *   <li>A sequence flops {@code flopCount} times with a {@code flopIntervalTicks}
 *       gap between flops, occasionally popping a bigger jump.  Each flop applies
 *       Y velocity plus a small random X/Z nudge.</li>
 *   <li>Sound + small splash particles per flop.</li>
 *   <li>After the sequence ends, {@code cooldownTicks} pass before it can
 *       start again.</li>
 * </ul>
 */
public final class MagikarpFlopGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;

    private final boolean wildOnly;
    /** chance per eligibility roll to trigger a flop window. */
    private final double chance;
    /** Y velocity per normal flop. */
    private final double flopBoost;
    /** rare chance a flop becomes a bigger one. */
    private final double highJumpChance;
    /** Y velocity for the bigger flop. */
    private final double highJumpBoost;
    /** flops per window. */
    private final int flopCount;
    /** ticks between flops in a window. */
    private final int flopIntervalTicks;
    /** ticks before another window can fire after the current one ends. */
    private final int cooldownTicks;

    private int flopsLeft;
    private long nextFlop;
    /** earliest world time the goal is willing to re-roll. */
    private long readyAt;

    public MagikarpFlopGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", false);
        this.chance = p.getDouble("chance", 0.45);
        // The floors keep every flop a visible hop: boost at least 0.2, big jump at least 0.4, at
        // least 8 ticks apart and at least 20 ticks of cooldown.
        this.flopBoost = Math.max(0.2, p.getDouble("flopBoost", 0.4));
        this.highJumpChance = p.getDouble("highJumpChance", 0.08);
        this.highJumpBoost = Math.max(0.4, p.getDouble("highJumpBoost", 0.8));
        this.flopCount = Math.max(1, p.getInt("flopCount", 3));
        this.flopIntervalTicks = Math.max(8, p.getInt("flopIntervalTicks", 14));
        this.cooldownTicks = Math.max(20, p.getInt("cooldownTicks", 100));
        // Claims the movement and jump controls while flopping.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // readyAt serves both as the 20-tick re-roll gate and as the post-sequence cooldown set
        // when flopping stops.
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // Only re-evaluate every 20 ticks rather than every tick.
        readyAt = now + 20L;

        if (wildOnly && view.owned()) return false;
        if (!mob.method_24828()) return false;             // already airborne
        if (mob.method_5816() || mob.method_5765()) return false; // in water / riding something
        if (mob.method_5968() != null) return false;       // fighting something
        if (Riding.isBusy(mob)) return false;
        if (CsData.exhausted(mob)) return false;
        if (CsData.engaged(mob)) return false;
        if (!mob.method_5942().method_6357()) {
            // mid-path; a flop would interrupt it
            return false;
        }
        return mob.method_6051().method_43058() < chance;
    }

    @Override
    public boolean method_6266() {
        // Ends as soon as the last flop is used. Entering water also ends the sequence early, and
        // stopping then applies the full cooldown.
        return flopsLeft > 0 && !mob.method_5816() && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        flopsLeft = flopCount;
        // Zero lets the first grounded tick flop immediately.
        nextFlop = 0L;
        // stop navigating so the flops are vertical-ish, then trail a
        // bit per flop below.
        mob.method_5942().method_6340();
        // Busy time covers the nominal sequence plus 20 ticks. With the defaults, 3 × 14 + 20 = 62
        // ticks.
        CsData.markBusy(mob, flopCount * flopIntervalTicks + 20);
    }

    @Override
    public boolean method_38846() {
        // Ticks every game tick so flop timing and the ground check are not skipped.
        return true;
    }

    @Override
    public void method_6268() {
        long now = mob.method_37908().method_8510();
        if (now < nextFlop) return;
        // Airborne ticks consume no flop, so a sequence can run longer than flopCount ×
        // flopIntervalTicks.
        if (!mob.method_24828()) {
            // flop only counts when we're back on the ground; idle until we
            // are. This catches the natural arc down without scheduling
            // more velocity applications while we're airborne.
            return;
        }
        nextFlop = now + flopIntervalTicks;
        flopsLeft--;

        boolean big = mob.method_6051().method_43058() < highJumpChance;
        double vy = big ? highJumpBoost : flopBoost;
        // small lateral jitter so the fish "hops" around rather than hop in
        // place.
        double vx = (mob.method_6051().method_43058() - 0.5) * 0.25;
        double vz = (mob.method_6051().method_43058() - 0.5) * 0.25;

        final double fvx = vx, fvy = vy, fvz = vz;
        InstinctEvents.action(mob, "magikarp_flop", () -> {
            mob.method_18800(fvx, fvy, fvz);
            mob.field_6007 = true;
            mob.method_37908().method_8396(null, mob.method_24515(),
                    class_3417.field_14563, class_3419.field_15254, 0.8f,
                    0.9f + mob.method_6051().method_43057() * 0.3f);
            // small splash particles at the mob's feet.
            class_1937 w = mob.method_37908();
            if (w instanceof class_3218 sw) {
                sw.method_14199(class_2398.field_11202, mob.method_23317(),
                        mob.method_23318() + 0.15, mob.method_23321(),
                        6, 0.25, 0.1, 0.25, 0.08);
            }
        });
    }

    @Override
    public void method_6270() {
        // Clearing flopsLeft makes the continue check fail even when stopping is triggered from
        // outside.
        flopsLeft = 0;
        CsData.clearBusy(mob);
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Also clears the busy mark here, so it is not left set when this cleanup runs instead of
        // a normal stop.
        CsData.clearBusy(mob);
    }
}
