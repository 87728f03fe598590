/*
 * Squirts ink at a recent, nearby attacker and flings the mob away from it. method_6264 checks the
 * cooldown, ownership, state and attacker, then stores the attacker for method_6269 to use.
 * method_6269 opens a 25-tick window and applies the effects. method_6266 keeps the goal going
 * until that window ends, and method_6270 clears state and starts the cooldown.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Reflex: when it was just hurt by an attacker within ink range, it squirts
 * black ink — the attacker and nearby mobs targeting it get Blindness +
 * Slowness — and it tumbles away. Wild-only by default.
 */
public final class BlindingInkGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;

    private final boolean wildOnly;
    private final double inkRadius;
    private final int blindnessTicks;
    private final int slownessTicks;
    private final double escape;
    private final int cooldownTicks;

    private class_1309 attacker;
    private long until;
    private long readyAt;

    /**
     * Each setting is clamped from below, so a configured inkRadius of 1.0 becomes 2.0 and a
     * cooldownTicks of 30 becomes 60.
     */
    public BlindingInkGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", true);
        this.inkRadius = Math.max(2.0, p.getDouble("inkRadius", 4.5));
        this.blindnessTicks = Math.max(20, p.getInt("blindnessTicks", 80));
        this.slownessTicks = Math.max(20, p.getInt("slownessTicks", 60));
        this.escape = Math.max(0.3, p.getDouble("escape", 0.7));
        this.cooldownTicks = Math.max(60, p.getInt("cooldownTicks", 240));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) {
            return false;
        }
        if (wildOnly && view.owned()) {
            return false;
        }
        if (mob.method_5765() || Riding.isBusy(mob) || CsData.exhausted(mob)) {
            return false;
        }
        class_1309 hurtBy = mob.method_6065();
        if (hurtBy == null || !hurtBy.method_5805()) {
            return false;
        }
        // The gap between the two counters must be 20 or less: 1000 and 985 gives 15 and passes,
        // while 1000 and 979 gives 21 and fails.
        if (mob.field_6012 - mob.method_6117() > 20) {
            return false;
        }
        // Squared distance is compared with the squared radius, so no square root is needed; the
        // default 4.5 gives a limit of 20.25.
        if (mob.method_5858(hurtBy) > inkRadius * inkRadius) {
            return false;
        }
        // A player for whom either check returns true is never inked.
        if (hurtBy instanceof class_1657 p && (p.method_7325() || p.method_7337())) {
            return false;
        }
        this.attacker = hurtBy;
        return true;
    }

    @Override
    public boolean method_6266() {
        return mob.method_37908().method_8510() < until && !Riding.isBusy(mob);
    }

    @Override
    public void method_6269() {
        // The same 25 ticks are used for the continue window and for the busy mark. If the level
        // check below fails, the window still runs, but with no effect.
        until = mob.method_37908().method_8510() + 25L;
        CsData.markBusy(mob, 25);
        if (!(mob.method_37908() instanceof class_3218 level) || attacker == null) {
            return;
        }
        // The lambda keeps this local reference even after method_6270 sets the field to null.
        class_1309 culprit = attacker;
        InstinctEvents.action(mob, "blinding_ink", () -> {
            level.method_14199(class_2398.field_11233, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(),
                    32, 0.6, 0.4, 0.6, 0.08);
            level.method_8396(null, mob.method_24515(), class_3417.field_15121,
                    class_3419.field_15254, 1.0F, 0.9F);

            blind(culprit);
            List<class_1308> nearby = level.method_8390(class_1308.class,
                    mob.method_5829().method_1014(inkRadius),
                    e -> e != mob && e.method_5805() && e.method_5968() == mob);
            for (class_1308 m : nearby) {
                blind(m);
            }

            class_243 away = mob.method_19538().method_1020(culprit.method_19538());
            // If the two positions nearly coincide (squared length under 1.0E-4), the direction
            // from method_5720, negated, is used instead.
            class_243 dir = away.method_1027() < 1.0E-4 ? mob.method_5720().method_22882() : away.method_1029();
            // Only the horizontal components scale with escape; the upward push is a fixed 0.25.
            mob.method_18800(dir.field_1352 * escape, 0.25, dir.field_1350 * escape);
            mob.field_6007 = true;
        });
    }

    @Override
    public void method_6270() {
        attacker = null;
        CsData.clearBusy(mob);
        // The cooldown is counted from the stop time, so with the default 240 the goal cannot
        // start again for 240 ticks.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }

    private void blind(class_1309 target) {
        target.method_6092(new class_1293(class_1294.field_5919, blindnessTicks, 0));
        // Slowness uses amplifier 1, while blindness uses 0.
        target.method_6092(new class_1293(class_1294.field_5909, slownessTicks, 1));
    }
}
