/*
 * Lights the block space above a moving mob with a short-lived light block when that space is dark
 * and is either air or water. Each tick() call runs a chain of early returns: server level only,
 * the wild-only filter, busy or exhausted mobs, the gap timer, an unchanged spot, too much light,
 * and an unsuitable block. Only when every check passes does it arm the gap timer, record the spot
 * and pass TempBlocks.place to InstinctEvents.action, asking for the block to stay for
 * durationTicks.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;
import com.torrador.util.TempBlocks;

import net.minecraft.class_1308;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_6089;

/**
 * Periodically leaves a temporary light block above the mob while it moves through dark spots.
 */
public final class LivingLanternPassive implements PassiveBehavior {
    private final boolean wildOnly;
    private final int lightLevel;
    private final int durationTicks;
    private final int maxAmbientLight;
    private final int placeGapTicks;

    /**
     * Last spot chosen for a light; a mob standing still keeps the same spot, so nothing more is
     * placed until it moves.
     */
    private class_2338 lastPos;
    private long readyAt;

    public LivingLanternPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", false);
        // Clamped to 1..15; for example 20 becomes 15 and 0 becomes 1.
        this.lightLevel = Math.max(1, Math.min(15, params.getInt("lightLevel", 12)));
        this.durationTicks = Math.max(20, params.getInt("durationTicks", 60));
        this.maxAmbientLight = Math.max(0, Math.min(15, params.getInt("maxAmbientLight", 7)));
        this.placeGapTicks = Math.max(5, params.getInt("placeGapTicks", 10));
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && view.owned()) return;
        if (Riding.isBusy(mob) || CsData.exhausted(mob)) return;
        long now = level.method_8510();
        if (now < readyAt) return;

        class_2338 pos = mob.method_24515().method_10084();
        if (pos.equals(lastPos)) return;
        // Spots brighter than the threshold are skipped; with the default of 7, only fairly dark
        // spots get a light.
        if (level.method_22339(pos) > maxAmbientLight) return;

        boolean water = level.method_8316(pos).method_15767(class_3486.field_15517);
        class_2680 current = level.method_8320(pos);
        // Only air is replaced, or a water block when the spot holds water; in that case the light
        // state below is marked waterlogged so the water stays.
        if (!(current.method_26215() || (water && current.method_27852(class_2246.field_10382)))) return;

        class_2680 light = class_2246.field_31037.method_9564()
                .method_11657(class_6089.field_31187, lightLevel)
                .method_11657(class_2741.field_12508, water);
        // The gap and spot are recorded here, before the action call, so the next attempt waits
        // placeGapTicks from now whatever the action does.
        readyAt = now + placeGapTicks;
        lastPos = pos.method_10062();
        InstinctEvents.action(mob, "living_lantern", () ->
                TempBlocks.place(level, lastPos, light, durationTicks, mob));
    }
}
