/*
 * AI goal that walks a mob to farmland that is dry or under an unripe crop, and waters the area
 * around it. The start check rolls a chance, then asks PlaceMemory for a nearby match of
 * needsWater, and sets readyAt, a world-time gate, to back off when nothing is available. While
 * running, the goal re-paths every 20 ticks. Within reach it wets the farmland in a box, may
 * advance crops, and ends. A CsData busy mark is set when the goal starts and cleared on stop or
 * cleanup, and stopping also starts the cooldown.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.BlockEdits;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2344;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class CropWateringGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance;
    private final int searchRange;
    private final int waterRadius;
    private final double growChance;
    private final double speed;
    private final int cooldownTicks;
    private final int memoryTicks;
    private final int giveUpTicks;

    /**
     * Farmland cell chosen at start; cleared on stop.
     */
    private class_2338 target;
    /**
     * Ticks since start, compared with giveUpTicks.
     */
    private int ticks;
    /**
     * Countdown until the next path request.
     */
    private int repath;
    /**
     * World time before which the goal may not start.
     */
    private long readyAt;
    /**
     * Set after watering, so the continue check fails and the goal stops.
     */
    private boolean done;

    public CropWateringGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.chance = params.getDouble("chance", 0.35D);
        // Lower bounds keep the search, timing and memory windows from becoming tiny; waterRadius
        // is clamped to 1..4.
        this.searchRange = Math.max(4, params.getInt("searchRange", 10));
        this.waterRadius = Math.max(1, Math.min(4, params.getInt("waterRadius", 2)));
        this.growChance = params.getDouble("growChance", 0.25D);
        this.speed = Math.max(0.4D, params.getDouble("speed", 0.9D));
        this.cooldownTicks = Math.max(80, params.getInt("cooldownTicks", 240));
        this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 400));
        this.giveUpTicks = Math.max(60, params.getInt("giveUpTicks", 200));
        // Declares the two control types the goal occupies, so goals needing the same controls do
        // not run with it.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Checked first: cooldown, ownership, an active target, riding, and the CsData exhausted
        // and engaged states.
        long ready = this.mob.method_37908().method_8510();
        if (ready < this.readyAt
                || (this.wildOnly && this.view.owned())
                || this.mob.method_5968() != null
                || Riding.isBusy(this.mob)
                || CsData.exhausted(this.mob)
                || CsData.engaged(this.mob)) {
            return false;
        }
        // A failed roll retries after 40 ticks instead of rolling every tick.
        if (this.mob.method_6051().method_43058() >= this.chance) {
            this.readyAt = ready + 40L;
            return false;
        }
        // The search uses the key "dry_farmland", the mob's position, searchRange and memoryTicks.
        // LATER asks for a retry after 10 ticks; null means nothing was found, with a retry after
        // 120 ticks.
        class_2338 found = PlaceMemory.find(this.mob.method_37908(), "dry_farmland", this.mob.method_24515(),
                this.searchRange, this.memoryTicks, CropWateringGoal::needsWater);
        if (found == PlaceMemory.LATER) {
            this.readyAt = ready + 10L;
            return false;
        }
        if (found == null) {
            this.readyAt = ready + 120L;
            return false;
        }
        this.target = found;
        return true;
    }

    @Override
    public boolean method_6266() {
        // Continues until watering is done, the give-up time runs out, a target appears, riding
        // starts or CsData marks the mob engaged.
        return !this.done && this.target != null && this.ticks < this.giveUpTicks
                && this.mob.method_5968() == null
                && !Riding.isBusy(this.mob) && !CsData.engaged(this.mob);
    }

    @Override
    public void method_6269() {
        this.done = false;
        this.ticks = 0;
        this.repath = 0;
        // The busy mark lasts giveUpTicks, the longest the goal can run before giving up.
        CsData.markBusy(this.mob, this.giveUpTicks);
        navigate();
    }

    @Override
    public void method_6268() {
        this.ticks++;
        if (this.target == null) {
            return;
        }
        this.mob.method_5988().method_20248(this.target.method_10263() + 0.5D, this.target.method_10264() + 0.5D,
                this.target.method_10260() + 0.5D);
        // Measured to the point above the block; since this is a squared distance, 6.25 means
        // within 2.5 blocks.
        double distance = this.mob.method_5649(this.target.method_10263() + 0.5D, this.target.method_10264() + 1.0D,
                this.target.method_10260() + 0.5D);
        if (distance <= 6.25D) {
            this.mob.method_5942().method_6340();
            water();
            this.done = true;
            return;
        }
        // The countdown set in navigate (20) re-paths about once a second while the mob walks.
        if (this.repath-- <= 0) {
            navigate();
        }
    }

    @Override
    public void method_6270() {
        this.target = null;
        this.mob.method_5942().method_6340();
        CsData.clearBusy(this.mob);
        // The cooldown counts from stop time, whether the goal succeeded or gave up.
        this.readyAt = this.mob.method_37908().method_8510() + this.cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(this.mob);
    }

    private void navigate() {
        this.repath = 20;
        if (this.target != null) {
            this.mob.method_5942().method_6337(this.target.method_10263() + 0.5D, this.target.method_10264() + 1.0D,
                    this.target.method_10260() + 0.5D, this.speed);
        }
    }

    /**
     * Wraps all world edits in InstinctEvents.action. With waterRadius 2 the box is 5 × 3 × 5, one
     * layer above and below the target, and each farmland cell in it is processed.
     */
    private void water() {
        if (!(this.mob.method_37908() instanceof class_3218 world)) {
            return;
        }
        class_2338 origin = this.target;
        InstinctEvents.action(this.mob, "crop_watering", () -> {
        world.method_8396(null, origin, class_3417.field_14946, class_3419.field_15254, 0.5F, 1.3F);
        for (class_2338 pos : class_2338.method_10097(origin.method_10069(-this.waterRadius, -1, -this.waterRadius),
                origin.method_10069(this.waterRadius, 1, this.waterRadius))) {
            class_2680 state = world.method_8320(pos);
            if (!state.method_27852(class_2246.field_10362)) {
                continue;
            }
            // A copy is taken because the loop's position may be reused between iterations, and it
            // is stored in edits and particles.
            class_2338 immutable = pos.method_10062();
            // Only farmland below the value 7 is raised to 7, and only where BlockEdits allows the
            // change.
            if (state.method_11654(class_2344.field_11009) < 7) {
                class_2680 wet = state.method_11657(class_2344.field_11009, 7);
                if (BlockEdits.allow(world, this.mob, immutable, wet)) {
                    world.method_8652(immutable, wet, 2);
                }
            }
            class_2338 above = immutable.method_10084();
            class_2680 crop = world.method_8320(above);
            class_2248 cropBlock = crop.method_26204();
            // The crop above may get one random growth tick, with probability growChance, when it
            // is not yet mature and the edit is allowed.
            if (cropBlock instanceof class_2302 growable && !growable.method_9825(crop)
                    && this.mob.method_6051().method_43058() < this.growChance
                    && BlockEdits.allow(world, this.mob, above, crop)) {
                // Con suerte, el cultivo recibe un tick aleatorio de crecimiento.
                crop.method_26199(world, above, world.field_9229);
                world.method_14199(class_2398.field_11211, above.method_10263() + 0.5D,
                        above.method_10264() + 0.4D, above.method_10260() + 0.5D, 4, 0.2D, 0.2D, 0.2D, 0.02D);
            }
            // Particles appear on every farmland cell, even cells that were already wet.
            world.method_14199(class_2398.field_11202, immutable.method_10263() + 0.5D, immutable.method_10264() + 1.1D,
                    immutable.method_10260() + 0.5D, 3, 0.3D, 0.1D, 0.3D, 0.05D);
        }
        });
    }

    /**
     * Also accepts fully wet farmland while the crop above is unripe, so the mob keeps returning
     * to help it grow.
     */
    private static boolean needsWater(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        if (!state.method_27852(class_2246.field_10362)) {
            return false;
        }
        if (state.method_11654(class_2344.field_11009) < 7) {
            return true;
        }
        class_2338 above = pos.method_10084();
        class_2680 crop = level.method_8320(above);
        return crop.method_26204() instanceof class_2302 growable && !growable.method_9825(crop);
    }
}
