/*
 * Freezes water sources under and beside a mob into temporary ice each time the mob reaches a new
 * block position. tick checks the level, ownership, riding, exhaustion and movement, then scans a
 * flat square on the layer below, clipped to a circle, and hands each eligible block to
 * TempBlocks. nearWater widens the trigger to the four side neighbours. lastCenter is per-instance
 * state that remove clears, so the next tick scans again.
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
import net.minecraft.class_2398;
import net.minecraft.class_2404;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * When the Pokémon walks over or beside water, turns the water source
 * blocks around it into temporary frosted ice (frost walker style), only
 * where there is air above the water.
 */
public final class FrostWalkerPassive implements PassiveBehavior {
    private final boolean wildOnly;
    private final int radius;
    private final int durationTicks;

    private class_2338 lastCenter;

    public FrostWalkerPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", false);
        // The radius is clamped to 1..4, so a configured 10 becomes 4 and 0 becomes 1.
        this.radius = Math.max(1, Math.min(4, params.getInt("freezeRadius", 2)));
        // The duration never drops below 40 ticks, and defaults to 120.
        this.durationTicks = Math.max(40, params.getInt("durationTicks", 120));
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        // Runs only on the server-side level, which is bound here for block reads and particles.
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (this.wildOnly && view.owned()) return;
        if (Riding.isBusy(mob) || CsData.exhausted(mob)) return;
        class_2338 center = mob.method_24515();
        if (center.equals(this.lastCenter)) return; // only recheck as the mob moves
        this.lastCenter = center;
        class_2338 below = center.method_10074();
        // Goes on only when the block beneath is water or one of its four horizontal neighbours
        // is.
        if (!level.method_8320(below).method_27852(class_2246.field_10382) && !nearWater(level, below)) return;

        class_2680 ice = class_2246.field_10110.method_9564();
        int frozen = 0;
        for (class_2338 pos : class_2338.method_10097(
            below.method_10069(-this.radius, 0, -this.radius),
            below.method_10069(this.radius, 0, this.radius))) {
            // A distance limit of radius + 0.5 from the mob's exact position rounds the square
            // into a disc; with radius 2 the limit is 2.5, so the far corners drop out.
            if (!pos.method_19769(mob.method_19538(), this.radius + 0.5)) continue;
            class_2680 state = level.method_8320(pos);
            if (!state.method_27852(class_2246.field_10382)
                || (Integer) state.method_11654(class_2404.field_11278) != 0) continue; // water sources only
            if (!level.method_8320(pos.method_10084()).method_26215()) continue; // keep a free ceiling
            // Only successful placements are counted.
            if (TempBlocks.place(level, pos.method_10062(), ice, this.durationTicks, mob)) frozen++;
        }
        if (frozen > 0) {
            // The count is copied into an effectively final local so the lambda can capture it.
            int count = frozen;
            // The particle count caps at 6, so freezing 9 blocks still emits 6.
            InstinctEvents.action(mob, "frost_walker", () -> level.method_14199(class_2398.field_28013,
                mob.method_23317(), mob.method_23318() + 0.1, mob.method_23321(),
                Math.min(6, count), 0.4, 0.05, 0.4, 0.01));
        }
    }

    /**
     * Checks only the four horizontal neighbours at the same height, not diagonals or the block
     * itself.
     */
    private boolean nearWater(class_3218 level, class_2338 below) {
        for (class_2338 pos : new class_2338[] { below.method_10078(), below.method_10067(),
                below.method_10095(), below.method_10072() }) {
            if (level.method_8320(pos).method_27852(class_2246.field_10382)) return true;
        }
        return false;
    }

    @Override
    public void remove(class_1308 mob) {
        this.lastCenter = null; // placed ice self-reverts via TempBlocks
    }
}
