/*
 * Runs a gliding leap from tree to tree. The start check is throttled by readyAt and requires
 * standing on a tree-tagged block and a random roll below chance; findPerch then picks a landing
 * block. Start gives an upward kick and marks the mob busy for maxGlideTicks. Each tick then
 * steers the mob horizontally toward the perch at glideSpeed while it descends at sink, with fall
 * distance zeroed. The glide ends on reaching the perch, on landing after the first 8 ticks, or
 * when until passes.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * While standing on a tree block, with the trigger chance the Pokémon leaps upward, then glides toward a random tree
 * block with air above it, a few blocks lower and at least six blocks away, sinking gently on the way and taking no
 * fall damage.
 *
 * <p>Params: {@code chance} (0.3) per attempt, {@code searchRange} (14), {@code glideSpeed} (0.4), {@code sink} (0.06), {@code maxGlideTicks} (80), {@code cooldownTicks} (240), {@code wildOnly} (true).
 */
public final class TreeGlideGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance;
    private final int searchRange;
    private final double glideSpeed;
    private final double sink;
    private final int maxGlideTicks;
    private final int cooldownTicks;

    /**
     * Chosen landing block; tick aims at the block above it.
     */
    private class_2338 perch;
    /**
     * Tick at which the glide times out. Tick sets it to now on arrival, so the next continue
     * check fails.
     */
    private long until;
    /**
     * Leap start tick, used for the 6-tick window without steering and the 8-tick grace period
     * while still grounded.
     */
    private long startedAt;
    private long readyAt;

    public TreeGlideGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = params.getDouble("chance", 0.3);
        this.searchRange = Math.max(6, params.getInt("searchRange", 14));
        this.glideSpeed = Math.max(0.2, params.getDouble("glideSpeed", 0.4));
        // sink is clamped into [0.01, 0.2], so a configured 0.5 becomes 0.2.
        this.sink = Math.max(0.01, Math.min(0.2, params.getDouble("sink", 0.06)));
        this.maxGlideTicks = Math.max(30, params.getInt("maxGlideTicks", 80));
        this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 240));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) {
            return false;
        }
        // readyAt is advanced before any check, so every refusal, including a failed roll or no
        // perch found, waits 40 ticks.
        readyAt = now + 40;
        if (wildOnly && view.owned()) {
            return false;
        }
        if (!mob.method_24828() || mob.method_5765() || mob.method_5968() != null
                || Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) {
            return false;
        }
        // Tests the block directly below the mob's position.
        if (!isTree(mob.method_37908().method_8320(mob.method_24515().method_10074()))) {
            return false;
        }
        if (mob.method_59922().method_43058() >= chance) {
            return false;
        }
        perch = findPerch();
        return perch != null;
    }

    @Override
    public boolean method_6266() {
        long now = mob.method_37908().method_8510();
        if (perch == null || now >= until || Riding.isBusy(mob) || CsData.engaged(mob)) {
            return false;
        }
        // give up early if already landed after a few ticks
        return !mob.method_24828() || (now - startedAt) <= 8;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        long now = mob.method_37908().method_8510();
        startedAt = now;
        // until caps the glide at maxGlideTicks, the same length given to markBusy.
        until = now + maxGlideTicks;
        mob.method_5942().method_6340();
        CsData.markBusy(mob, maxGlideTicks);
        InstinctEvents.action(mob, "tree_glide", () -> {
            // The 0.42 kick is added to the current velocity, so existing horizontal motion
            // carries through the first 6 unsteered ticks.
            mob.method_18799(mob.method_18798().method_1031(0.0, 0.42, 0.0));
            mob.field_6007 = true;
            mob.method_37908().method_8396(null, mob.method_24515(), class_3417.field_14925,
                    class_3419.field_15254, 0.7F, 1.1F);
        });
    }

    @Override
    public void method_6268() {
        if (perch == null || !(mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        long now = level.method_8510();
        class_243 target = class_243.method_24955(perch.method_10084());
        mob.method_5988().method_20248(target.field_1352, target.field_1351, target.field_1350);
        class_243 to = target.method_1020(mob.method_19538());
        // Only horizontal squared distance is used. A limit of 2.0 is about 1.41 blocks, so
        // arrival ignores height.
        double horizSq = to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350;
        if (horizSq <= 2.0) {
            until = now; // reached the perch
            return;
        }
        // steer and sink toward the perch once the leap has had a few ticks
        if (now - startedAt > 6) {
            // The vertical part is dropped before normalising, so horizontal speed equals
            // glideSpeed exactly. Vertical velocity is overwritten with -sink each tick, for
            // example 0.06 downward. The horizontal vector cannot be zero here, because horizSq
            // exceeds 2.
            class_243 dir = new class_243(to.field_1352, 0.0, to.field_1350).method_1029();
            mob.method_18800(dir.field_1352 * glideSpeed, -sink, dir.field_1350 * glideSpeed);
        }
        // Fall distance is zeroed every tick during the glide; stop and cleanup zero it again.
        mob.field_6017 = 0.0F;
        if (mob.field_6012 % 5 == 0) {
            level.method_14199(class_2398.field_11204, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    1, 0.1, 0.05, 0.1, 0.01);
        }
    }

    @Override
    public void method_6270() {
        // The cooldown is counted from the tick the goal stops, not from when the glide started.
        perch = null;
        mob.field_6017 = 0.0F;
        CsData.clearBusy(mob);
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        mob.field_6017 = 0.0F;
        CsData.clearBusy(mob);
    }

    /**
     * Makes up to 12 random tries in a square of side 2 × searchRange + 1, which is 29 with
     * defaults. Offsets closer than 6 horizontally are skipped; for example, dx 4 and dz 4 give
     * 32, below 36. dy is 1 to 4 below the mob. Returns spot.method_10062() for the first try
     * passing all three block checks, or null.
     */
    private class_2338 findPerch() {
        class_2338 origin = mob.method_24515();
        for (int attempt = 0; attempt < 12; attempt++) {
            int dx = mob.method_59922().method_43048(searchRange * 2 + 1) - searchRange;
            int dz = mob.method_59922().method_43048(searchRange * 2 + 1) - searchRange;
            if (dx * dx + dz * dz < 36) {
                continue; // needs a real glide of ~6+ blocks
            }
            int dy = -1 - mob.method_59922().method_43048(4);
            class_2338 spot = origin.method_10069(dx, dy, dz);
            if (isTree(mob.method_37908().method_8320(spot))
                    && mob.method_37908().method_8320(spot.method_10084()).method_26215()
                    && mob.method_37908().method_22340(spot)) {
                return spot.method_10062();
            }
        }
        return null;
    }

    /**
     * Either of two block tags counts. It is used for the block underfoot and for perch
     * candidates.
     */
    private static boolean isTree(class_2680 state) {
        return state.method_26164(class_3481.field_15503) || state.method_26164(class_3481.field_15475);
    }
}
