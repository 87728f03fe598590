/*
 * Builds rage stacks from distinct hits and turns them into buffs, then into a forced exhaustion
 * at the threshold. Each call compares the mob's last-hurt stamp with lastHurtSeen to count a new
 * hit once, or drops one stack after decayTicks without hits. Strength and speed are reapplied for
 * 60 ticks on every call, so they last only while stacks remain. At maxStacks the stacks reset,
 * exhaustedUntil is set, and the exhaustion effects go through InstinctEvents.action.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5534;

/**
 * Each separate hit adds a rage stack; stacks grant strength and, from two
 * stacks on, speed, and the configured rage animation plays on fresh hits. At
 * the threshold the stacks reset: the creature drops its target and attacker,
 * is weakened and slowed for a while, and moves away from whoever hit it last.
 * Stacks decay one at a time if no new hit arrives.
 */
public final class ProgressiveRagePassive implements PassiveBehavior {

    private final boolean wildOnly;
    private final int maxStacks;
    private final int decayTicks;
    private final int exhaustTicks;
    private final List<String> animation;

    private int stacks;
    /**
     * Starts at -1, so the first real last-hurt stamp counts as a new hit.
     */
    private int lastHurtSeen = -1;
    private long lastHitAt;
    private long lastFreshHitAt;
    private long exhaustedUntil;

    public ProgressiveRagePassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        // maxStacks is at least 3; decayTicks and exhaustTicks are at least 40.
        this.maxStacks = Math.max(3, params.getInt("maxStacks", 6));
        this.decayTicks = Math.max(40, params.getInt("decayTicks", 200));
        this.exhaustTicks = Math.max(40, params.getInt("exhaustTicks", 200));
        this.animation = Anim.namesFor("progressive_rage", params);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && view.owned()) return;
        if (mob.method_5765() || Riding.isBusy(mob)) return;

        long now = level.method_8510();
        class_1309 attacker = mob.method_6065();
        int stamp = mob.method_6117();

        if (now < exhaustedUntil) {
            // Hits taken while exhausted are marked as seen, so they add no stacks once exhaustion
            // ends.
            lastHurtSeen = stamp;
            Targets.clear(mob);
            return;
        }

        if (attacker != null && stamp != lastHurtSeen) {
            lastHurtSeen = stamp;
            lastHitAt = now;
            lastFreshHitAt = now;
            stacks++;
        } else if (stacks > 0 && now - lastHitAt > decayTicks) {
            stacks--;
            lastHitAt = now;
        }
        if (stacks <= 0) return;

        if (stacks >= maxStacks) {
            stacks = 0;
            // The exhaustion window starts whatever the event hook does with the action.
            exhaustedUntil = now + exhaustTicks;
            class_1309 from = attacker;
            InstinctEvents.action(mob, "progressive_rage", () -> {
                Targets.clear(mob);
                mob.method_6015(null);
                mob.method_6092(new class_1293(class_1294.field_5909, exhaustTicks, 0, false, false));
                mob.method_6092(new class_1293(class_1294.field_5911, exhaustTicks, 0, false, false));
                level.method_8396(null, mob.method_24515(), class_3417.field_15102,
                        class_3419.field_15254, 0.7f, 0.85f);
                level.method_14199(class_2398.field_17430, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(), 10, 0.3, 0.2, 0.3, 0.02);
                if (mob instanceof class_1314 path && from != null) {
                    class_243 away = class_5534.method_31534(path, 16, 6, from.method_19538());
                    if (away != null) path.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, 1.0);
                }
            });
            return;
        }

        // Escalation while active, derived from the stored stack count.
        int amplifier = Math.min(2, (stacks - 1) / 2);
        mob.method_6092(new class_1293(class_1294.field_5910, 60, amplifier, false, false));
        if (stacks >= 2) {
            mob.method_6092(new class_1293(class_1294.field_5904, 60,
                    Math.min(1, stacks / 4), false, false));
        }

        // The animation repeats each call for under 30 ticks after a new hit.
        if (stamp == lastHurtSeen && now - lastFreshHitAt < 30) Anim.play(mob, animation);
        level.method_14199(class_2398.field_11231, mob.method_23317(), mob.method_23318() + mob.method_17682() + 0.2,
                mob.method_23321(), Math.min(6, stacks), 0.3, 0.2, 0.3, 0.02);
    }

    @Override
    public void remove(class_1308 mob) {
        // lastHurtSeen is kept, so a hit recorded earlier is not counted again.
        stacks = 0;
        exhaustedUntil = 0;
    }
}
