/*
 * Tests, without moving anything, whether an entity could be shifted by a given offset. The offset
 * is walked in quarter-block steps. At each step the box is checked for loaded area, the border,
 * hazard blocks and collisions, and optionally for ground below.
 */
package com.torrador.util;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;

/**
 * Collision-aware checks for small movements.
 */
public final class MinorMotion {
    private MinorMotion() {
    }

    /**
     * Checks the move along {@code delta} in sub-steps, refusing the whole move
     * if any step would leave loaded chunks or the world border, touch fluid or
     * fire, or collide. When {@code maxDrop} is non-negative the destination
     * must also have safe solid ground within that many blocks below.
     */
    public static boolean safeStep(class_1297 entity, class_243 delta, int maxDrop) {
        // Rejects non-finite offsets and any offset longer than 6 blocks, since the squared length
        // is compared with 36.
        if (!Double.isFinite(delta.method_1027()) || delta.method_1027() > 36.0) {
            return false;
        }
        class_1937 level = entity.method_37908();
        // One step per started quarter block: a length of 1.0 gives 4 steps, 0.3 gives 2, and a
        // zero offset still gets 1.
        int steps = Math.max(1, (int) Math.ceil(delta.method_1033() / 0.25));
        for (int i = 1; i <= steps; i++) {
            class_243 offset = delta.method_1021((double) i / steps);
            class_238 moved = entity.method_5829().method_997(offset);
            // Grown by 0.01 so that blocks merely touching the box are also scanned for loading,
            // border and hazards.
            class_238 box = moved.method_1014(0.01);
            for (class_2338 pos : class_2338.method_10097(
                    class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
                    class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324))) {
                if (!level.method_22340(pos) || !level.method_8621().method_11952(pos)) {
                    return false;
                }
                class_2680 state = level.method_8320(pos);
                if (!state.method_26227().method_15769()
                        || state.method_27852(class_2246.field_10036)
                        || state.method_27852(class_2246.field_22089)) {
                    return false;
                }
            }
            // Collision instead uses the box shrunk by 0.01, so flush contact with a surface is
            // not counted.
            if (!level.method_8587(entity, moved.method_1011(0.01))) {
                return false;
            }
            if (maxDrop >= 0) {
                // Ground is searched from the block under the stepped feet, down through maxDrop
                // more blocks: maxDrop 0 checks one block and 2 checks three. The first block with
                // a non-empty collision shape gives support. On the way down, fluid, the three
                // listed blocks, an unloaded cell or going below the world bottom fails the move.
                class_2338 foot = class_2338.method_49638(entity.method_19538().method_1019(offset)).method_10074();
                boolean supported = false;
                for (int depth = 0; depth <= maxDrop; depth++) {
                    class_2338 ground = foot.method_10087(depth);
                    if (!level.method_22340(ground) || ground.method_10264() < level.method_31607()) {
                        return false;
                    }
                    class_2680 covered = level.method_8320(ground);
                    if (!covered.method_26227().method_15769()
                            || covered.method_27852(class_2246.field_10092)
                            || covered.method_27852(class_2246.field_17350)
                            || covered.method_27852(class_2246.field_23860)) {
                        return false;
                    }
                    if (!covered.method_26220(level, ground).method_1110()) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    return false;
                }
            }
        }
        return true;
    }
}
