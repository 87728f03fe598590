/*
 * Scans for a living class_7260 within detectRange, at most once every scanIntervalTicks, and when
 * one is found makes the mob cower. Start stops navigation, saves the silence state, sets the
 * frozen flag and two entity flags, marks the mob busy and shrinks it through VisualState. The
 * goal ends on timeout, when the Warden dies or moves farther than detectRange times the square
 * root of 1.5, or when the mob becomes busy or engaged. release undoes the visual and flag changes
 * only while frozen is set, so calling it again from stop and cleanup is harmless, and it always
 * clears the busy mark.
 */
package com.torrador.behavior;

import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;
import com.torrador.util.VisualState;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_7260;

/**
 * Makes the Pokémon cower while a living Warden is within range: it stops
 * moving, goes silent, keeps looking at the Warden and shrinks slightly until
 * the Warden leaves, the cower time runs out, or it gets busy otherwise.
 *
 * Tunable: wildOnly, detectRange, cowerTicks, cooldownTicks,
 * scanIntervalTicks, shrinkScale.
 */
public final class WardenSenseGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double detectRange;
    private final int maxTicks;
    private final int cooldownTicks;
    private final int scanIntervalTicks;
    private final float shrink;

    private class_7260 warden;
    /**
     * World time at which cowering ends, set once at start.
     */
    private long until;
    private long readyAt;
    /**
     * Silence state before cowering, so release restores it instead of forcing sound back on.
     */
    private boolean wasSilent;
    /**
     * Guards release so restoration happens once per cowering run.
     */
    private boolean frozen;

    public WardenSenseGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.detectRange = Math.max(8.0, params.getDouble("detectRange", 24.0));
        this.maxTicks = Math.max(40, params.getInt("cowerTicks", 200));
        this.cooldownTicks = Math.max(40, params.getInt("cooldownTicks", 80));
        this.scanIntervalTicks = Math.max(10, params.getInt("scanIntervalTicks", 30));
        this.shrink = (float) Math.max(0.5, params.getDouble("shrinkScale", 0.88));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
            class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // Set before the other checks, so failed scans also wait the full interval.
        readyAt = now + scanIntervalTicks;
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || CsData.engaged(mob)) return false;
        List<class_7260> found = mob.method_37908().method_8390(class_7260.class,
            mob.method_5829().method_1014(detectRange), class_1309::method_5805);
        if (found.isEmpty()) return false;
        // The first match in the list, not necessarily the nearest one.
        warden = found.get(0);
        return true;
    }

    @Override
    public boolean method_6266() {
        return mob.method_37908().method_8510() < until
            && warden != null && warden.method_5805()
            && mob.method_5858(warden) <= detectRange * detectRange * 1.5
            && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        until = mob.method_37908().method_8510() + maxTicks;
        mob.method_5942().method_6340();
        wasSilent = mob.method_5701();
        frozen = true;
        mob.method_5803(true);
        mob.method_5660(true);
        // The busy mark lasts the whole cower time, which keeps other goals from claiming the mob.
        CsData.markBusy(mob, maxTicks);
        VisualState.scale(mob, shrink, 10);
    }

    @Override
    public void method_6268() {
        // Keep it from walking off while cowering.
        mob.method_5942().method_6340();
        if (warden != null) mob.method_5988().method_6226(warden, 15.0f, 15.0f);
        // Small particles above the head every few ticks.
        if (mob.field_6012 / 2 % 2 != 0) return;
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        level.method_14199(class_2398.field_18306,
                mob.method_23317() + (mob.method_6051().method_43058() - 0.5) * 0.3,
                mob.method_23318() + mob.method_17682() + 0.35,
                mob.method_23321() + (mob.method_6051().method_43058() - 0.5) * 0.3,
                1, 0.02, 0.0, 0.02, 0.0);
    }

    @Override
    public void method_6270() {
        warden = null;
        release();
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        release();
    }

    private void release() {
        if (frozen) {
            frozen = false;
            mob.method_5660(false);
            // Restores the saved silence state rather than clearing it outright.
            mob.method_5803(wasSilent);
            VisualState.clear(mob);
        }
        CsData.clearBusy(mob);
    }
}
