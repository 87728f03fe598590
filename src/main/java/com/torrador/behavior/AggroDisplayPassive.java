package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;

import net.minecraft.class_1308;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Flavour: a creature that is fighting something periodically throws a threat display —
 * an animation and, optionally, a growl. Entirely cosmetic, and it only fires while the
 * mob has a target or carries the engagement mark.
 */
public final class AggroDisplayPassive implements PassiveBehavior {
    private final int minIntervalTicks;
    private final int maxIntervalTicks;
    private final boolean sound;

    private long nextAt;

    public AggroDisplayPassive(Params params) {
        this.minIntervalTicks = Math.max(20, params.getInt("minIntervalTicks", 100));
        this.maxIntervalTicks = Math.max(minIntervalTicks, params.getInt("maxIntervalTicks", 300));
        this.sound = params.getBoolean("sound", true);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        boolean engaged = mob.method_5968() != null || CsData.engaged(mob);
        long now = mob.method_37908().method_8510();
        if (!engaged) {
            // 0 marks "not engaged", so the next engagement starts with the short first delay
            // again.
            nextAt = 0;
            return;
        }
        if (nextAt == 0) {
            // Just engaged: the first display comes after half the minimum interval.
            nextAt = now + minIntervalTicks / 2;
            return;
        }
        if (now < nextAt) return;

        // Uniform over [min, max] inclusive: defaults give 100 to 300 ticks. max is never below
        // min, so the bound is at least 1.
        nextAt = now + minIntervalTicks + mob.method_6051().method_43048(maxIntervalTicks - minIntervalTicks + 1);
        Anim.play(mob, "ci_aggro");

        if (sound) {
            // Pitch varies between 0.8 and 1.1.
            mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_14575, class_3419.field_15254, 0.7F, 0.8F + mob.method_6051().method_43057() * 0.3F);
        }
    }
}
