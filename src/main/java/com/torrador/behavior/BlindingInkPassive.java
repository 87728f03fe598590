package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.Retaliating;
import com.torrador.util.CsData;
import com.torrador.util.EndOfTick;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5532;

/**
 * Ink squirted at anyone who hurts this mob (via {@link Retaliating}): an ink cloud plus Blindness
 * and Slowness on the attacker and on nearby mobs targeting it, and the mob jumps away. At low
 * health it then flees.
 */
public final class BlindingInkPassive implements PassiveBehavior, Retaliating {

    private final boolean wildOnly;
    private final double inkRadius;
    private final int blindnessTicks;
    private final int slownessTicks;
    private final double escape;
    private final int cooldownTicks;
    private final double chance;
    /** At or below this health fraction, after the ink, the mob flees. */
    private final double fleeHealth;
    private final int fleeTicks;

    private long readyAt;
    /** Tick until which we are running from {@link #fleeFrom}. */
    private long fleeUntil;
    /** Who we are running from, or null. */
    private class_1309 fleeFrom;

    public BlindingInkPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.inkRadius = Math.max(2.0, params.getDouble("inkRadius", 4.5));
        this.blindnessTicks = Math.max(20, params.getInt("blindnessTicks", 80));
        this.slownessTicks = Math.max(20, params.getInt("slownessTicks", 60));
        this.escape = Math.max(0.3, params.getDouble("escape", 0.7));
        this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 240));
        // chance is clamped to 0..1 and fleeHealth to 0..0.9, so full health never triggers a
        // flight.
        this.chance = Math.max(0.0, Math.min(1.0, params.getDouble("chance", 0.75)));
        this.fleeHealth = Math.max(0.0, Math.min(0.9, params.getDouble("fleeHealth", 0.35)));
        this.fleeTicks = Math.max(20, params.getInt("fleeTicks", 100));
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        // Keep running while in the flee window.
        if (fleeFrom == null) return;
        // The flight ends when its window runs out or the threat dies.
        if (mob.method_37908().method_8510() >= fleeUntil || !fleeFrom.method_5805()) {
            fleeFrom = null;
            return;
        }
        // Pick a new escape spot once the current path is done.
        if (mob.method_5942().method_6357()) {
            runFrom(mob, fleeFrom);
        }
    }

    @Override
    public void onAttacked(class_1308 self, class_1309 attacker) {
        if (!(self.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && CobblemonBridge.isOwned(self)) return;
        // Spectator and creative players never cause ink.
        if (attacker instanceof class_1657 p && (p.method_7325() || p.method_7337())) return;
        if (self.method_5765() || Riding.isBusy(self)
                || CsData.exhausted(self)) return;
        if (self.method_5858(attacker) > inkRadius * inkRadius) return;

        long time = level.method_8510();
        // readyAt starts at 0, so the first qualifying hit can ink.
        if (time < readyAt) return;

        // Only ink on a hit that actually lowered health, checked at the end of the tick.
        float before = self.method_6032();
        EndOfTick.run(() -> {
            if (!self.method_5805() || self.method_6032() >= before) return;
            // The cooldown is checked again because another deferred hit in the same tick may
            // already have set it.
            if (level.method_8510() < readyAt) return;
            if (self.method_6051().method_43058() >= chance) return;
            readyAt = level.method_8510() + cooldownTicks;
            ink(level, self, attacker);
            // The flight uses health after the hit. With max health 20 and fleeHealth 0.35, the
            // mob flees at 7 or below.
            if (self.method_6032() <= self.method_6063() * fleeHealth) flee(self, attacker);
        });
    }

    private void ink(class_3218 level, class_1308 self, class_1309 culprit) {
        InstinctEvents.action(self, "blinding_ink", () -> {
            level.method_14199(class_2398.field_11233, self.method_23317(),
                    self.method_23318() + self.method_17682() * 0.5, self.method_23321(),
                    32, 0.6, 0.4, 0.6, 0.08);
            level.method_8396(null, self.method_24515(), class_3417.field_15121,
                    class_3419.field_15254, 1.0f, 0.9f);
            // Blind the provoker and any other mob in range that targets this one.
            if (culprit.method_5805()) blind(culprit);
            for (class_1308 m : level.method_8390(class_1308.class,
                    self.method_5829().method_1014(inkRadius),
                    m -> m != self && m != culprit && m.method_5805()
                            && m.method_5968() == self)) {
                blind(m);
            }
            // Break away from the provoker.
            class_243 away = self.method_19538().method_1020(culprit.method_19538());
            // An attacker at the same spot gives no direction, so a direction from the mob's own
            // facing is used.
            class_243 awayDir = away.method_1027() < 0.0001 ? self.method_5720().method_22882() : away.method_1029();
            // Only the horizontal part of awayDir is scaled by escape; the upward push is always
            // 0.25.
            self.method_18800(awayDir.field_1352 * escape, 0.25, awayDir.field_1350 * escape);
            self.field_6007 = true;
        });
    }

    private void flee(class_1308 self, class_1309 threat) {
        this.fleeFrom = threat;
        this.fleeUntil = self.method_37908().method_8510() + fleeTicks;
        Targets.clearIf(self, threat); // stop fighting
        // Busy for the whole flight, matching fleeTicks.
        CsData.markBusy(self, fleeTicks); // busy for the whole flee window
        runFrom(self, threat);
    }

    private static void runFrom(class_1308 self, class_1309 threat) {
        // Only pathfinding mobs can run; others just ink and jump.
        if (!(self instanceof class_1314 runner)) return;
        // The escape target lies up to 14 blocks across and 6 up or down, away from the threat.
        // When none is found, the mob does not move.
        class_243 target = class_5532.method_31511(runner, 14, 6, threat.method_19538());
        if (target != null) runner.method_5942().method_6337(target.field_1352, target.field_1351, target.field_1350, 1.3);
    }

    private void blind(class_1309 m) {
        m.method_6092(new class_1293(class_1294.field_5919, blindnessTicks, 0));
        // Amplifier 1 is Slowness II; Blindness stays at level I.
        m.method_6092(new class_1293(class_1294.field_5909, slownessTicks, 1));
    }
}
