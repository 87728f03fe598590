/*
 * Each tick, once every gate passes (server world, ownership, cooldown, not riding or busy, a
 * random roll, a player nearby), the mob scans a box around itself for mobs under 70% of its
 * width-times-height bulk. If any turn up, the InstinctEvents.action callback plays the display,
 * then gives each smaller mob Weakness and a path away from this mob. readyAt is the only state
 * kept between ticks.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1429;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5534;

/**
 * Intimidating presence: every nearby mob clearly smaller than this one (animals
 * or pokemon, not owned, not battling) gets Weakness and is sent fleeing away.
 */
public final class IntimidatePresencePassive implements PassiveBehavior {

    private final boolean wildOnly;
    private final double chance;
    private final double radius;
    private final double playerRange;
    private final int weaknessTicks;
    private final int cooldownTicks;
    private final List<String> animation;

    /**
     * World time gate; it stays 0 until the first scan, so the passive is ready at once.
     */
    private long readyAt;

    public IntimidatePresencePassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        // chance is not clamped, so 0 or less never fires and 1 or more always passes the roll;
        // the lines below put floors under radius, player range, Weakness length and cooldown.
        this.chance = params.getDouble("chance", 0.35);
        this.radius = Math.max(4, params.getDouble("radius", 8));
        this.playerRange = Math.max(8, params.getDouble("playerRange", 40));
        this.weaknessTicks = Math.max(40, params.getInt("weaknessTicks", 100));
        this.cooldownTicks = Math.max(80, params.getInt("cooldownTicks", 400));
        this.animation = Anim.namesFor("intimidate_presence", params);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        if (wildOnly && view.owned()) {
            return;
        }
        long now = level.method_8510();
        // Failing here or at the chance and player checks leaves readyAt untouched, so the passive
        // retries on the very next tick.
        if (now < readyAt || mob.method_5765() || Riding.isBusy(mob)) {
            return;
        }
        if (mob.method_6051().method_43058() >= chance) {
            return;
        }
        if (Players.nearest(mob, playerRange) == null) {
            return;
        }
        // Bulk is width times height; e.g. a 1.4 by 1.4 mob has 1.96, so only mobs under 1.372,
        // such as 0.9 by 0.9 = 0.81, count.
        float bulk = mob.method_17681() * mob.method_17682();
        // Targets must be either animals or entities with at least one species id.
        List<class_1314> smaller = level.method_8390(
                class_1314.class,
                mob.method_5829().method_1014(radius),
                other -> other != mob
                        && other.method_5805()
                        && !Riding.isBusy(other)
                        && other.method_17681() * other.method_17682() < bulk * 0.7f
                        && !CobblemonBridge.isOwned(other)
                        && !CobblemonBridge.isBattling(other)
                        && (other instanceof class_1429 || !CobblemonBridge.speciesIds(other).isEmpty())
        );
        // An empty scan waits 100 ticks; a hit waits the full cooldownTicks, set before the action
        // runs.
        readyAt = now + (smaller.isEmpty() ? 100 : cooldownTicks);
        if (smaller.isEmpty()) {
            return;
        }
        InstinctEvents.action(mob, "intimidate_presence", () -> {
            Anim.play(mob, animation);
            level.method_8396(null, mob.method_24515(), class_3417.field_14733,
                    class_3419.field_15254, 0.6f, 1.15f);
            level.method_14199(class_2398.field_11231,
                    mob.method_23317(), mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(),
                    5, 0.3, 0.2, 0.3, 0.02);

            for (class_1314 timid : smaller) {
                timid.method_6092(new class_1293(
                        class_1294.field_5911, weaknessTicks, 0, false, true));
                // Send the smaller mob fleeing away from the bully.
                class_243 away = class_5534.method_31534(timid, 12, 5, mob.method_19538());
                // The search can find no spot within 12 blocks out and 5 up or down; that mob
                // keeps its Weakness but is not moved.
                if (away != null) {
                    timid.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, 1.25);
                }
            }
        });
    }
}
