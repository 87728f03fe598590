/*
 * Gives a Pokémon a chance to ignite fire near it. On a server level, once readyAt is reached and
 * a chance roll passes, it first tries to light an unlit campfire within searchRange, found
 * through PlaceMemory. If no campfire is lit on that call and igniteGround is set, it may place
 * temporary fire at its feet through TempBlocks. Both paths set readyAt before handing the visible
 * work to InstinctEvents.action, so the cooldown counts from the decision.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.BlockEdits;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;
import com.torrador.util.TempBlocks;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3922;
import net.minecraft.class_4770;

/**
 * Lights unlit campfires nearby and, optionally, places short-lived fire on the ground
 * where the Pokémon stands.
 */
public final class IgniteFirePassive implements PassiveBehavior {

    private final boolean wildOnly;
    private final double chance;
    private final int cooldownTicks;
    private final int searchRange;
    private final boolean lightCampfires;
    private final boolean igniteGround;
    private final int fireDurationTicks;
    private final int memoryTicks;
    private final List<String> animation;

    /**
     * Absolute world time before which tick does nothing.
     */
    private long readyAt;

    public IgniteFirePassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.chance = params.getDouble("chance", 0.3);
        // Lower bounds: a cooldown of at least 60 ticks, a search range of at least 2, fire
        // lasting at least 20 ticks and a memory of at least 40 ticks.
        this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 200));
        this.searchRange = Math.max(2, params.getInt("campfireSearchRange", 6));
        this.lightCampfires = params.getBoolean("lightCampfires", true);
        this.igniteGround = params.getBoolean("igniteGround", false);
        this.fireDurationTicks = Math.max(20, params.getInt("fireDurationTicks", 60));
        this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 300));
        this.animation = Anim.namesFor("ignite_fire", params);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && view.owned()) return;
        // Skips when method_5721 is true, when Riding.isBusy reports the mob, or when CsData marks
        // it exhausted.
        if (mob.method_5721() || Riding.isBusy(mob) || CsData.exhausted(mob)) return;

        long now = level.method_8510();
        if (now < readyAt) return;
        // A failed roll leaves readyAt unchanged, so the roll repeats on the next tick. With the
        // default 0.3, about three ticks in ten past the cooldown go on.
        if (mob.method_6051().method_43058() >= chance) return;

        if (lightCampfires) {
            class_2338 unlit = PlaceMemory.find(level, "unlit_campfire", mob.method_24515(),
                    searchRange, memoryTicks, IgniteFirePassive::isUnlitCampfire);
            // The LATER result returns at once, without trying ground fire on this call.
            if (unlit == PlaceMemory.LATER) return;
            if (unlit != null) {
                // The lit state copies the current block state with property field_12548 set to
                // true.
                class_2680 lit = level.method_8320(unlit)
                        .method_11657(class_2741.field_12548, true);
                // If BlockEdits.allow refuses, no cooldown is set and execution falls through to
                // ground ignition.
                if (BlockEdits.allow(level, mob, unlit, lit)) {
                    readyAt = now + cooldownTicks;
                    InstinctEvents.action(mob, "ignite_fire", () -> {
                        Anim.play(mob, animation);
                        level.method_8652(unlit, lit, 3);
                        level.method_8396(null, unlit, class_3417.field_15013,
                                class_3419.field_15245, 0.7f, 1.1f);
                        level.method_14199(class_2398.field_11240,
                                unlit.method_10263() + 0.5, unlit.method_10264() + 0.5, unlit.method_10260() + 0.5,
                                12, 0.25, 0.2, 0.25, 0.03);
                    });
                    return;
                }
            }
        }

        if (igniteGround && mob.method_24828()) {
            class_2338 pos = mob.method_24515();
            // Fire goes at the feet only when the state there gives true for method_26215 and
            // class_4770.method_30032 accepts the position with field_11036.
            if (level.method_8320(pos).method_26215()
                    && class_4770.method_30032(level, pos, class_2350.field_11036)) {
                class_2680 fire = class_4770.method_24416(level, pos);
                readyAt = now + cooldownTicks;
                InstinctEvents.action(mob, "ignite_fire", () -> {
                    // The sound plays only when TempBlocks.place reports success.
                    if (TempBlocks.place(
                            level, pos, fire, fireDurationTicks, mob)) {
                        level.method_8396(null, pos, class_3417.field_15145,
                                class_3419.field_15245, 0.5f, 1.0f);
                    }
                });
            }
        }
    }

    /**
     * Matches a class_3922 block whose field_12548 property exists and is false, and whose
     * field_12508 property is absent or false.
     */
    private static boolean isUnlitCampfire(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof class_3922
                && state.method_28498(class_2741.field_12548)
                && !state.method_11654(class_2741.field_12548)
                && (!state.method_28498(class_2741.field_12508)
                || !state.method_11654(class_2741.field_12508));
    }
}
