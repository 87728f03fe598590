/*
 * Periodically scans for creepers near the mob and, when any are found, hands InstinctEvents a
 * callback that plays an animation and a sound, optionally calms each creeper, and sends it
 * running away from the mob. The only state is readyAt, which limits scans to one every
 * cooldownTicks.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1548;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5534;

public final class ScareCreepersPassive implements PassiveBehavior {
    private final boolean wildOnly;
    private final double scareRadius;
    private final double fleeSpeed;
    private final int cooldownTicks;
    private final boolean defuse;

    private long readyAt;

    public ScareCreepersPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", false);
        // Floors: the radius is at least 3, the flee speed at least 0.8, and the cooldown at least
        // 10 ticks.
        this.scareRadius = Math.max(3.0, params.getDouble("scareRadius", 8.0));
        this.fleeSpeed = Math.max(0.8, params.getDouble("fleeSpeed", 1.35));
        this.cooldownTicks = Math.max(10, params.getInt("cooldownTicks", 30));
        this.defuse = params.getBoolean("defuseSwelling", true);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (! (mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        if (wildOnly && view.owned()) {
            return;
        }
        if (Riding.isBusy(mob) || CsData.exhausted(mob)) {
            return;
        }
        long now = level.method_8510();
        if (now < readyAt) {
            return;
        }
        // The cooldown starts before the scan, so an empty scan also waits cooldownTicks (30 by
        // default) before the next one.
        readyAt = now + cooldownTicks;
        // The mob's box is grown by scareRadius on every side, so the area is a box rather than a
        // sphere; only living creepers for which method_7000 is false are kept.
        List<class_1548> creepers = level.method_8390(class_1548.class,
                mob.method_5829().method_1014(scareRadius),
                c -> c.method_5805() && ! c.method_7000());
        if (creepers.isEmpty()) {
            return;
        }
        InstinctEvents.action(mob, "scare_creepers", () -> {
            Anim.play(mob, "ci_scare_creepers");
            level.method_8396(null, mob.method_24515(), class_3417.field_14938, class_3419.field_15254,
                    0.7F, 0.95F + mob.method_6051().method_43057() * 0.2F);
            for (class_1548 creeper : creepers) {
                if (defuse) {
                    // A fuse speed of -1 makes a swelling creeper shrink back, and its target is
                    // cleared through Targets.
                    creeper.method_7005(-1);
                    Targets.clear(creeper);
                }
                // Picks a random spot up to 16 blocks across and 7 up or down, leading away from
                // the mob's position; when none is found the creeper is not moved but still gets
                // the particles.
                class_243 away = class_5534.method_31534(creeper, 16, 7, mob.method_19538());
                if (away != null) {
                    creeper.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, fleeSpeed);
                }
                level.method_14199(class_2398.field_11231, creeper.method_23317(),
                        creeper.method_23318() + creeper.method_17682() + 0.2, creeper.method_23321(),
                        2, 0.2, 0.1, 0.2, 0.01);
            }
        });
    }
}
