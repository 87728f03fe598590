/*
 * Has a mob now and then stop and howl at night. The start check rolls a chance, raised at moon
 * phase 0, but only when the level and sky checks pass. Start plays the howl sound and particles
 * and marks the mob busy. Each tick then holds it still and gazing upward, and stop sets the
 * cooldown. readyAt throttles the start check, so a failed check waits 100 ticks instead of
 * retrying every tick.
 */
package com.torrador.behavior;

import com.torrador.core.CISounds;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

/**
 * At night under a clear, open sky, now and then stand still and howl at the
 * moon (more likely at full moon), then wait out a cooldown.
 */
public final class MoonHowlGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance;
    private final double fullMoonMultiplier;
    private final int howlTicks;
    private final int cooldownTicks;
    private final float soundVolume;

    private long until;
    private long readyAt;

    public MoonHowlGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.chance = params.getDouble("chance", 0.15);
        this.fullMoonMultiplier = Math.max(1.0, params.getDouble("fullMoonMultiplier", 2.5));
        this.howlTicks = Math.max(20, params.getInt("howlTicks", 60));
        this.cooldownTicks = Math.max(200, params.getInt("cooldownTicks", 600));
        this.soundVolume = (float) params.getDouble("soundVolume", 1.0);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        // This gate is set by the cooldown in stop and by the back-offs on failed checks below.
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob)
                || CsData.exhausted(mob) || CsData.engaged(mob)) return false;
        if (!mob.method_37908().method_23886() || mob.method_37908().method_8419()
                || !mob.method_37908().method_8311(mob.method_24515())) {
            // Failing the time or sky conditions backs off 100 ticks.
            readyAt = now + 100;
            return false;
        }
        // At moon phase 0 the chance is multiplied and capped at 1. For example, 0.15 × 2.5 =
        // 0.375, while 0.5 × 2.5 is capped to 1.0.
        double effective = mob.method_37908().method_30273() == 0
                ? Math.min(1.0, chance * fullMoonMultiplier) : chance;
        if (mob.method_6051().method_43058() >= effective) {
            // A failed roll also waits 100 ticks, so with chance 0.15 an eligible night brings one
            // try per 100 ticks, and roughly one try in seven succeeds.
            readyAt = now + 100;
            return false;
        }
        return true;
    }

    @Override
    public boolean method_6266() {
        // Ends when the howl time runs out, or when a target, a rider or an engagement appears;
        // stop sets the cooldown either way.
        return mob.method_37908().method_8510() < until && mob.method_5968() == null
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        until = mob.method_37908().method_8510() + howlTicks;
        mob.method_5942().method_6340();
        CsData.markBusy(mob, howlTicks);
        mob.method_37908().method_8396(null, mob.method_24515(), CISounds.MOON_HOWL.get(),
                class_3419.field_15254, soundVolume, 0.9f + mob.method_6051().method_43057() * 0.2f);
        if (mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_11224, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() + 0.3, mob.method_23321(), 3, 0.3, 0.2, 0.3, 0);
        }
    }

    @Override
    public void method_6268() {
        mob.method_5942().method_6340();
        // Looks at a point 6 blocks above its own eye height, which tilts the head skyward.
        mob.method_5988().method_20248(mob.method_23317(), mob.method_23320() + 6.0, mob.method_23321());
    }

    @Override
    public void method_6270() {
        CsData.clearBusy(mob);
        // The cooldown applies however the howl ended; cleanup only clears the busy mark and
        // leaves readyAt unchanged.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }
}
