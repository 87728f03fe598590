/*
 * Spawns a temporary puddle at the Pokémon's feet and, while it lasts, poisons players inside it;
 * each instance holds at most one puddle. Every tick either services the live puddle, returning
 * early so no second one appears, or clears an expired one and tries to create a new one. Creation
 * needs the cooldown to have passed, the Pokémon on the ground and out of water, not busy riding
 * or exhausted, and a random roll under chance. The cooldown is armed before
 * InstinctEvents.action, whose callback places the puddle, plays the animation and sound.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Occasionally leaves a short-lived toxic puddle where the Pokémon stands, poisoning players who
 *  wade through it. The puddle is real server-side area denial, not just particles. */
public final class ToxicPuddlePassive implements PassiveBehavior {

    private final boolean wildOnly;
    private final double chance;
    private final int cooldownTicks;
    private final double radius;
    private final int durationTicks;
    private final int poisonTicks;

    /**
     * Puddle centre, or null when no puddle is active.
     */
    private class_243 puddle;
    /**
     * World time at which the active puddle expires; readyAt is the earliest time a new one may be
     * rolled.
     */
    private long puddleUntil;
    private long readyAt;

    public ToxicPuddlePassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = params.getDouble("chance", 0.35);
        // Lower bounds keep cooldown and duration at 40 ticks or more and radius at 1 or more;
        // poisonTicks 0 turns off poisoning.
        this.cooldownTicks = Math.max(40, params.getInt("cooldownTicks", 140));
        this.radius = Math.max(1.0, params.getDouble("puddleRadius", 1.8));
        this.durationTicks = Math.max(40, params.getInt("puddleDurationTicks", 100));
        this.poisonTicks = Math.max(0, params.getInt("poisonTicks", 60));
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (this.wildOnly && view.owned()) return;
        long now = level.method_8510();
        if (this.puddle != null) {
            if (now < this.puddleUntil) {
                // Visuals, then poison any player standing in it.
                level.method_14199(class_2398.field_11249, this.puddle.field_1352, this.puddle.field_1351 + 0.1, this.puddle.field_1350,
                        4, this.radius * 0.5, 0.05, this.radius * 0.5, 0.0);
                level.method_14199(class_2398.field_11241, this.puddle.field_1352, this.puddle.field_1351 + 0.15, this.puddle.field_1350,
                        3, this.radius * 0.5, 0.05, this.radius * 0.5, 0.0);
                if (this.poisonTicks > 0) {
                    // The box only prefilters: radius sideways, 1 below to 1.5 above; creative,
                    // spectator and already-poisoned players are excluded so the effect is not
                    // reapplied every tick.
                    List<class_3222> players = level.method_8390(class_3222.class,
                            new class_238(this.puddle.field_1352 - this.radius, this.puddle.field_1351 - 1.0,
                                    this.puddle.field_1350 - this.radius, this.puddle.field_1352 + this.radius,
                                    this.puddle.field_1351 + 1.5, this.puddle.field_1350 + this.radius),
                            p -> !p.method_7337() && !p.method_7325() && !p.method_6059(class_1294.field_5899));
                    for (class_3222 player : players) {
                        // The final test is a 3D sphere on full positions, e.g. radius 1.8 with a
                        // player 1.5 away sideways and 1 up gives 3.25 > 3.24, so no poison.
                        if (player.method_19538().method_1025(this.puddle) <= this.radius * this.radius) {
                            // Poison for poisonTicks at amplifier 0.
                            player.method_6092(new class_1293(class_1294.field_5899, this.poisonTicks, 0));
                        }
                    }
                }
                return;
            }
            // An expired puddle is dropped and the same tick falls through to a new roll, which
            // readyAt usually blocks since the default cooldown exceeds the default duration.
            this.puddle = null;
        }
        // Maybe spawn a puddle where we stand.
        if (now < this.readyAt || !mob.method_24828() || mob.method_5799()) return;
        if (Riding.isBusy(mob) || CsData.exhausted(mob)) return;
        // The roll repeats on every eligible tick, so at 0.35 a puddle usually appears within a
        // few ticks of readyAt.
        if (mob.method_6051().method_43058() >= this.chance) return;
        this.readyAt = now + this.cooldownTicks;
        // Position and time are captured at the roll, so the puddle sits where the roll happened
        // and its duration counts from that tick.
        class_243 at = mob.method_19538();
        InstinctEvents.action(mob, "toxic_puddle", () -> {
            this.puddle = at;
            this.puddleUntil = now + this.durationTicks;
            Anim.play(mob, "ci_toxic_puddle");
            // Sound pitch ranges from 0.75 to 0.95.
            level.method_8396(null, mob.method_24515(), class_3417.field_15095, class_3419.field_15254, 0.6f,
                    0.75f + mob.method_6051().method_43057() * 0.2f);
        });
    }

    @Override
    public void remove(class_1308 mob) {
        // Only the puddle is cleared; readyAt keeps its value.
        this.puddle = null;
    }
}
