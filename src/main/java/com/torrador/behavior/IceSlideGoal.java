/*
 * Has the Pokémon occasionally slide in a straight line. It starts only when the block at or below
 * the mob's feet carries tag class_3481.field_15467 or field_29823, and a chance roll passes. The
 * mob's current yaw becomes a fixed horizontal heading, and its horizontal velocity is set
 * directly for up to slideTicks. Timing uses world time: readyAt gates the start and until ends
 * the slide. A CsData busy mark is set in method_6269 and cleared both in method_6270 and in
 * cleanup.
 */
package com.torrador.behavior;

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
 * Occasionally the Pokémon slides across a slippery surface in a straight line for a
 * moment instead of walking.
 */
public final class IceSlideGoal extends class_1352 implements CleanupAware {

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance;
    private final int slideTicks;
    private final int cooldownTicks;
    private final double slideSpeed;

    /**
     * Both hold absolute world times from method_8510, not counters.
     */
    private long until;
    private long readyAt;
    /**
     * Horizontal heading chosen in method_6264 and reused on every tick of that slide.
     */
    private class_243 dir = class_243.field_1353;

    public IceSlideGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.chance = params.getDouble("chance", 0.25);
        // Lower bounds keep a slide at least 20 ticks and the pause after it at least 40 ticks.
        this.slideTicks = Math.max(20, params.getInt("slideTicks", 50));
        this.cooldownTicks = Math.max(40, params.getInt("cooldownTicks", 160));
        this.slideSpeed = Math.max(0.1, params.getDouble("slideSpeed", 0.3));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        if (!mob.method_24828() || mob.method_5799() || mob.method_5968() != null) return false;
        if (Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return false;
        if (!slippery(mob.method_24515().method_10074()) && !slippery(mob.method_24515())) return false;
        // A failed roll or a blocked path postpones the next try by 40 ticks. With the default
        // chance of 0.25, about one eligible check in four starts a slide.
        if (mob.method_6051().method_43058() >= chance) {
            readyAt = now + 40;
            return false;
        }
        // Commit to the heading the creature is already facing.
        class_243 look = class_243.method_1030(0, mob.method_36454());
        // The vertical part is dropped so the slide stays level.
        class_243 flat = new class_243(look.field_1352, 0, look.field_1350).method_1029();
        // Committing requires ground and no solid block two blocks ahead; while sliding only one
        // block ahead is checked.
        if (!safeAhead(flat, 2.0)) {
            readyAt = now + 40;
            return false;
        }
        dir = flat;
        return true;
    }

    @Override
    public boolean method_6266() {
        // Any of these failing ends the slide early, before until is reached.
        return mob.method_37908().method_8510() < until
                && mob.method_24828()
                && !mob.field_5976
                && !Riding.isBusy(mob)
                && !CsData.engaged(mob)
                && safeAhead(dir, 1.0)
                && (slippery(mob.method_24515().method_10074()) || slippery(mob.method_24515()));
    }

    @Override
    public void method_6269() {
        // With the default slideTicks of 50, the slide lasts at most 50 ticks from now, and the
        // busy mark uses the same length.
        until = mob.method_37908().method_8510() + slideTicks;
        mob.method_5942().method_6340();
        CsData.markBusy(mob, slideTicks);
        mob.method_37908().method_8396(null, mob.method_24515(), class_3417.field_15060,
                class_3419.field_15254, 0.7f, 1.2f);
    }

    @Override
    public void method_6268() {
        // Locked heading: set velocity directly so steering can't bend the slide.
        class_243 vel = mob.method_18798();
        // Vertical velocity is kept and only horizontal velocity is overwritten. For example, a
        // slideSpeed of 0.3 with dir (0, 0, 1) gives (0, vy, 0.3).
        mob.method_18800(dir.field_1352 * slideSpeed, vel.field_1351, dir.field_1350 * slideSpeed);
        mob.field_6007 = true;
        mob.method_5988().method_20248(
                mob.method_23317() + dir.field_1352 * 4, mob.method_23320(), mob.method_23321() + dir.field_1350 * 4);

        // Particles appear on every third value of field_6012, and only on a class_3218 level.
        if (mob.field_6012 % 3 == 0 && mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_28013,
                    mob.method_23317(), mob.method_23318() + 0.1, mob.method_23321(), 2, 0.2, 0.05, 0.2, 0.02);
        }
    }

    @Override
    public void method_6270() {
        CsData.clearBusy(mob);
        // The cooldown counts from when the slide stops; with the default 160, the next slide can
        // come no sooner than 160 ticks later.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }

    private boolean slippery(class_2338 pos) {
        class_2680 state = mob.method_37908().method_8320(pos);
        return state.method_26164(class_3481.field_15467)
                || state.method_26164(class_3481.field_29823);
    }

    /** True when there is solid ground and no wall {@code distance} blocks ahead. */
    private boolean safeAhead(class_243 direction, double distance) {
        // The point distance blocks along the heading becomes a block position, with ground
        // checked one block below it.
        class_2338 ahead = class_2338.method_49638(mob.method_19538().method_1019(direction.method_1021(distance)));
        return mob.method_37908().method_8320(ahead.method_10074()).method_51366()
                && !mob.method_37908().method_8320(ahead).method_51366();
    }
}
