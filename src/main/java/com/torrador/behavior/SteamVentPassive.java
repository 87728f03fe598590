/*
 * Vents steam from a mob when it is wet, or at any time when periodicVent is set. Each tick checks
 * the server level, ownership and a world-time cooldown. It then requires wetness or periodic
 * venting, plus a random roll below chance, before stamping the next ready time. The effect runs
 * through InstinctEvents.action, which plays the animation, two particle bursts high on the body
 * and a sound.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class SteamVentPassive implements PassiveBehavior {
    private final boolean wildOnly;
    private final double chance;
    private final int cooldownTicks;
    private final int particleCount;
    private final float soundVolume;
    private final boolean inRain;
    private final boolean inWater;
    private final boolean periodicVent;
    private final List<String> animation;
    /**
     * Next world time a vent may fire; it starts at 0, so an eligible mob can vent on its first
     * tick.
     */
    private long readyAt;

    public SteamVentPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.chance = params.getDouble("chance", 0.45);
        this.cooldownTicks = Math.max(20, params.getInt("cooldownTicks", 60));
        this.particleCount = Math.max(1, params.getInt("particleCount", 12));
        // Unlike the other numbers, volume is not clamped, so the configured value reaches the
        // sound call unchanged.
        this.soundVolume = (float) params.getDouble("soundVolume", 0.45);
        this.inRain = params.getBoolean("triggerInRain", true);
        this.inWater = params.getBoolean("triggerInWater", true);
        this.periodicVent = params.getBoolean("periodicVent", false);
        this.animation = Anim.namesFor("steam_vent", params);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && view.owned()) return;

        long now = level.method_8510();
        if (now < readyAt) return;

        // Each source counts only when its flag is on; with both flags off, only periodicVent lets
        // the roll happen.
        boolean wet = (inWater && mob.method_5816()) || (inRain && mob.method_5721());
        if (!wet && !periodicVent) return;
        // A miss leaves readyAt unchanged, so the roll repeats each tick while conditions hold; a
        // hit blocks further vents for cooldownTicks, at least 20.
        if (mob.method_6051().method_43058() >= chance) return;
        readyAt = now + cooldownTicks;

        InstinctEvents.action(mob, "steam_vent", () -> {
            Anim.play(mob, animation);
            double y = mob.method_23318() + mob.method_17682() * 0.75;
            level.method_14199(class_2398.field_17430, mob.method_23317(), y, mob.method_23321(),
                particleCount, mob.method_17681() * 0.3, 0.2, mob.method_17681() * 0.3, 0.03);
            // The second burst is half as dense and slightly lower: 12 particles give 6, while 3
            // give 1, which is raised to the floor of 2.
            level.method_14199(class_2398.field_11204, mob.method_23317(), y - 0.15, mob.method_23321(),
                Math.max(2, particleCount / 2), mob.method_17681() * 0.25, 0.15, mob.method_17681() * 0.25, 0.02);
            level.method_8396(null, mob.method_24515(), class_3417.field_15102, class_3419.field_15254,
                soundVolume, 0.9f + mob.method_6051().method_43057() * 0.3f);
        });
    }
}
