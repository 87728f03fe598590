/*
 * Gated per tick: only on a server level, on the ground, out of water, nearly still and not busy,
 * exhausted or engaged does a mob roll for a ring, and a successful roll inside the cooldown
 * window seeds eight ring points through InstinctEvents.action. surface picks a standable air
 * block near each point, pick chooses the block state, and TempBlocks.place is handed
 * durationTicks for each placed block. readyAt belongs to this instance, not to any one mob.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Riding;
import com.torrador.util.TempBlocks;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Fairy Ring: while standing still on the ground, occasionally seed a small ring of grass/flowers that remove themselves.
 */
public final class FairyRingPassive implements PassiveBehavior {

    private final boolean wildOnly;
    private final double chance;
    private final int cooldownTicks;
    private final int durationTicks;
    private final int ringRadius;
    private final boolean includeFlowers;
    private final List<String> animation;

    /**
     * Game time before which no roll is made; it starts at 0, so the first eligible tick may roll
     * at once.
     */
    private long readyAt;

    public FairyRingPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = params.getDouble("chance", 0.2);
        this.cooldownTicks = Math.max(100, params.getInt("cooldownTicks", 400));
        this.durationTicks = Math.max(100, params.getInt("durationTicks", 600));
        // Clamped to 2..4 blocks; a value of 9 becomes 4.
        this.ringRadius = Math.max(2, Math.min(4, params.getInt("ringRadius", 2)));
        this.includeFlowers = params.getBoolean("includeFlowers", true);
        this.animation = Anim.namesFor("fairy_ring", params);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && view.owned()) return;
        // This is the squared velocity length, so any speed above 0.02 blocks per tick counts as
        // moving.
        if (!mob.method_24828() || mob.method_5799()
                || mob.method_18798().method_37268() > 0.0004) return;
        if (Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return;

        long now = level.method_8510();
        if (now < readyAt) return;
        if (mob.method_6051().method_43058() >= chance) return;
        // The cooldown starts on a successful roll, before any placement, so a ring that places
        // nothing still waits the full cooldown.
        readyAt = now + cooldownTicks;

        class_2338 center = mob.method_24515();
        InstinctEvents.action(mob, "fairy_ring", () -> {
            Anim.play(mob, animation);
            int placed = 0;
            // Eight points at 45° steps with rounded offsets; with radius 2, 0° gives (2,0,0) and
            // 45° gives (1,0,1), since 1.414 rounds to 1.
            for (int deg = 0; deg < 360; deg += 45) {
                double rad = Math.toRadians(deg);
                class_2338 base = center.method_10069(
                        (int) Math.round(Math.cos(rad) * ringRadius), 0,
                        (int) Math.round(Math.sin(rad) * ringRadius));
                class_2338 spot = surface(level, base);
                if (spot == null) continue;
                class_2680 flora = pick(mob);
                if (flora.method_26184(level, spot) && TempBlocks.place(level, spot, flora, durationTicks, mob)) {
                    level.method_14199(class_2398.field_11211,
                            spot.method_10263() + 0.5, spot.method_10264() + 0.3, spot.method_10260() + 0.5,
                            3, 0.2, 0.2, 0.2, 0.02);
                    placed++;
                }
            }
            // The sound plays only if at least one block was placed.
            if (placed > 0) {
                level.method_8396(null, center, class_3417.field_33433, class_3419.field_15254, 0.7F, 1.2F);
            }
        });
    }

    private static class_2338 surface(class_3218 level, class_2338 base) {
        // Tries one above, level with, then one below the ring point; the first air block over a
        // block with a sturdy top face wins.
        for (int dy = 1; dy >= -1; dy--) {
            class_2338 pos = base.method_10069(0, dy, 0);
            if (level.method_8320(pos).method_26215()
                    && level.method_8320(pos.method_10074())
                            .method_26206(level, pos.method_10074(), class_2350.field_11036)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * With flowers on, each of the four states comes out a quarter of the time; with them off,
     * each of the two non-flower states comes out half the time.
     */
    private class_2680 pick(class_1308 mob) {
        if (includeFlowers && mob.method_6051().method_43056()) {
            return mob.method_6051().method_43056() ? class_2246.field_10182.method_9564()
                    : class_2246.field_10573.method_9564();
        }
        return mob.method_6051().method_43056() ? class_2246.field_10559.method_9564()
                : class_2246.field_10251.method_9564();
    }
}
