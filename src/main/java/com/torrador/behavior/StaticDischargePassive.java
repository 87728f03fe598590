/*
 * Gives a mob a chance-based discharge. Each tick runs early-exit checks (server level, ownership,
 * riding, exhaustion, cooldown), then rolls against the configured chance, which storms raise. On
 * success it stamps the cooldown and passes InstinctEvents.action a callback. That callback plays
 * the animation, emits particles and a sound at mid-height, and may hurt and slow the nearest
 * qualifying player within shockRange. readyAt, compared with world time, is the only mutable
 * state.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CISounds;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

public final class StaticDischargePassive implements PassiveBehavior {
    private final boolean wildOnly;
    private final double chance;
    private final double stormChanceMultiplier;
    private final int cooldownTicks;
    private final double shockRange;
    private final float damage;
    private final int slownessTicks;
    private final int particleCount;
    private final List<String> animation;
    /**
     * World time before which tick does nothing; it starts at 0, so the first eligible tick can
     * fire at once.
     */
    private long readyAt;

    public StaticDischargePassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = params.getDouble("chance", 0.25);
        // Clamps guard against bad config: the storm multiplier never lowers the chance, and the
        // cooldown is at least 20 ticks.
        this.stormChanceMultiplier = Math.max(1.0, params.getDouble("stormChanceMultiplier", 2.0));
        this.cooldownTicks = Math.max(20, params.getInt("cooldownTicks", 100));
        this.shockRange = Math.max(0.0, params.getDouble("shockRange", 2.2));
        this.damage = (float) Math.max(0.0, params.getDouble("damage", 1.0));
        this.slownessTicks = Math.max(0, params.getInt("slownessTicks", 40));
        this.particleCount = Math.max(1, params.getInt("particleCount", 15));
        this.animation = Anim.namesFor("static_discharge", params);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && view.owned()) return;
        if (Riding.isBusy(mob)) return;
        if (CsData.exhausted(mob)) return;

        long now = level.method_8510();
        if (now < readyAt) return;

        // Thunderstorms raise the trigger chance, capped at 1.
        double effective = level.method_8546() ? Math.min(1.0, chance * stormChanceMultiplier) : chance;
        // With chance 0.25 and multiplier 2.0, a storm gives 0.5; chance 0.6 would give 1.2,
        // capped to 1.0. A failed roll leaves readyAt unchanged, so the roll repeats next tick.
        if (mob.method_6051().method_43058() >= effective) return;
        // The cooldown is stamped before the action is handed off: at time 1000 with 100 ticks,
        // ticks up to 1099 return early.
        readyAt = now + cooldownTicks;

        InstinctEvents.action(mob, "static_discharge", () -> {
            Anim.play(mob, animation);
            double y = mob.method_23318() + mob.method_17682() * 0.5;
            level.method_14199(class_2398.field_29644, mob.method_23317(), y, mob.method_23321(),
                particleCount, mob.method_17681() * 0.4, mob.method_17682() * 0.4, mob.method_17681() * 0.4, 0.05);
            level.method_8396(null, mob.method_24515(), CISounds.STATIC_DISCHARGE.get(), class_3419.field_15254, 0.6f, 0.9f + mob.method_6051().method_43057() * 0.25f);

            // A zero range keeps the visuals and sound but skips the shock; damage and slowness
            // are each applied only when configured above zero.
            if (shockRange <= 0.0) return;
            class_1657 near = Players.nearest(mob, shockRange);
            if (near == null || near.method_7337() || near.method_7325()) return;
            if (damage > 0.0f) {
                near.method_5643(level.method_48963().method_48809(), damage);
            }
            if (slownessTicks > 0) {
                near.method_6092(new class_1293(class_1294.field_5909, slownessTicks, 1));
            }
        });
    }
}
