/*
 * Melts snow, and ice when includeIce is on, within a small square at and just below the mob's
 * feet, on a random share of passes. Each candidate block must be loaded, outside the protected
 * spawn square and structures, and allowed to be broken by the mob. Snow is removed and ice
 * becomes water, and a pass stops once maxPerPass blocks have changed. Any melting pass plays one
 * particle puff and one sound.
 */
package com.torrador.behavior;

import com.torrador.core.BlockEdits;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;

import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Melts snow around the mob, and turns ice into water when {@code includeIce} is set. The area
 * around the overworld spawn and, with {@code protectStructures}, structures are left alone.
 */
public final class MeltSnowPassive implements PassiveBehavior {

    private final boolean wildOnly;
    private final int radius;
    private final int maxPerPass;
    private final double chance;
    private final boolean includeIce;
    private final boolean protectStructures;
    private final int protectSpawnRadius;

    public MeltSnowPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", false);
        // Radius is kept between 1 and 6, so a pass checks at most two layers of 13 by 13 blocks.
        this.radius = Math.max(1, Math.min(6, params.getInt("radius", 2)));
        this.maxPerPass = Math.max(1, params.getInt("maxPerPass", 4));
        this.chance = params.getDouble("chance", 0.6);
        this.includeIce = params.getBoolean("includeIce", false);
        this.protectStructures = params.getBoolean("protectStructures", true);
        this.protectSpawnRadius = Math.max(0, params.getInt("protectSpawnRadius", 24));
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (wildOnly && view.owned()) return;
        // Not while in water or riding something.
        if (mob.method_5799() || mob.method_5765()) return;
        class_1937 level = mob.method_37908();
        if (!(level instanceof class_3218 server)) return;
        // With the default 0.6, about 60% of passes do any work.
        if (mob.method_6051().method_43058() >= chance) return;

        class_2338 center = mob.method_24515();
        int melted = 0;
        // Only the layer under the feet (dy -1) and the feet layer are scanned; maxPerPass ends
        // all three loops early, for example after 4 blocks by default out of the 50 positions
        // that radius 2 gives.
        for (int dy = -1; dy <= 0 && melted < maxPerPass; dy++) {
            for (int dx = -radius; dx <= radius && melted < maxPerPass; dx++) {
                for (int dz = -radius; dz <= radius && melted < maxPerPass; dz++) {
                    class_2338 pos = center.method_10069(dx, dy, dz);
                    // Unloaded positions are skipped so the scan never reaches into chunks that
                    // aren't loaded.
                    if (!level.method_22340(pos)) continue;
                    if (melt(server, mob, pos)) melted++;
                }
            }
        }
        // Effects play once per pass, not once per block, and only when something melted.
        if (melted > 0) {
            server.method_14199(class_2398.field_11204, mob.method_23317(), mob.method_23318() + 0.3,
                    mob.method_23321(), 4, radius * 0.4, 0.1, radius * 0.4, 0.01);
            level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_15102, class_3419.field_15254, 0.2f, 1.6f);
        }
    }

    /** True inside the spawn protection ring (overworld worldspawn) or within a structure. */
    private boolean isProtected(class_3218 level, class_2338 pos) {
        // The spawn check uses a square of half-width protectSpawnRadius on X and Z in the
        // overworld only, ignoring height; 0 turns it off.
        if (protectSpawnRadius > 0 && level.method_27983() == class_1937.field_25179) {
            class_2338 spawn = level.method_43126();
            if (Math.abs(pos.method_10263() - spawn.method_10263()) <= protectSpawnRadius
                    && Math.abs(pos.method_10260() - spawn.method_10260()) <= protectSpawnRadius) {
                return true;
            }
        }
        return protectStructures && level.method_27056().method_38852(pos);
    }

    /**
     * Returns true only when the block was actually changed, which is what the caller counts
     * against maxPerPass.
     */
    private boolean melt(class_3218 level, class_1308 mob, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        // Three snow block kinds qualify; ice kinds qualify only with includeIce.
        boolean snow = state.method_27852(class_2246.field_10477)
                || state.method_27852(class_2246.field_10491)
                || state.method_27852(class_2246.field_27879);
        boolean ice = includeIce && (state.method_27852(class_2246.field_10295)
                || state.method_27852(class_2246.field_10110));
        if (!snow && !ice) return false;
        // Skip protected spots.
        if (isProtected(level, pos)) return false;
        // Melting counts as breaking the block.
        if (!BlockEdits.allowBreak(level, mob, pos)) return false;
        // Snow is removed outright; anything else reaching here is ice and is replaced with the
        // default water state.
        if (snow) {
            level.method_8650(pos, false);
            return true;
        }
        level.method_8501(pos, class_2246.field_10382.method_9564());
        return true;
    }
}
