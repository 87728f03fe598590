/*
 * Keeps a mob with a broken disguise moving away from any player who watches it. Once nobody
 * watches, it stands still and mends, replaying an animation, a sound and particles every 20
 * ticks. After mendTicks of unbroken privacy it calls repair, which makes both start and
 * keep-going checks fail and ends the goal. Start, stop and cleanup all reset the unwatched timer,
 * so each new stage counts from zero.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5534;

/**
 * Broken-disguise stage: a mimikyu whose disguise is gone shuffles around a
 * watching player — relocating whenever one stares it down, visibly mending
 * while unobserved, repairing the disguise after a while.
 */
public final class MimikyuHideGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final MimikyuDisguisePassive disguise;
    private final double fleeSpeed;
    private final double safeDistance;
    private final int mendTicks;
    private final double stareDot;

    /**
     * -1 means the mob is being watched or counting hasn't begun. Otherwise it holds the game time
     * at which the current unobserved stretch started.
     */
    private long unwatchedSince = -1;
    /**
     * Starts at 0, so the first unwatched tick always plays the mend effects; after that it stays
     * 20 ticks ahead.
     */
    private long nextSound;

    public MimikyuHideGoal(class_1314 mob, MimikyuDisguisePassive disguise, Params params) {
        this.mob = mob;
        this.disguise = disguise;
        this.fleeSpeed = Math.max(0.8, params.getDouble("fleeSpeed", 1.35));
        this.safeDistance = Math.max(4.0, params.getDouble("safeDistance", 10.0));
        this.mendTicks = Math.max(40, params.getInt("mendTicks", 100));
        // Clamped to 0.2..0.95 before being handed to the stare test; for example, 1.2 becomes
        // 0.95.
        this.stareDot = Math.max(0.2, Math.min(0.95, params.getDouble("stareDot", 0.5)));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        return disguise.isBroken() && !Riding.isBusy(mob) && !mob.method_5765()
                && !CobblemonBridge.isBattling(mob);
    }

    @Override
    public boolean method_6266() {
        return disguise.isBroken() && !Riding.isBusy(mob) && !mob.method_5765()
                && !CobblemonBridge.isBattling(mob);
    }

    @Override
    public void method_6269() {
        unwatchedSince = -1;
        // The busy window outlasts a full mend by 100 ticks; stop and cleanup clear it early.
        CsData.markBusy(mob, mendTicks + 100);
        class_1657 watcher = watcher();
        // If nobody is watching yet, it falls back to the nearest player within 1.5 times
        // safeDistance (15 blocks by default), so the stage still opens with a retreat.
        flee(watcher != null ? watcher : Players.nearest(mob, safeDistance * 1.5));
    }

    @Override
    public void method_6268() {
        long now = mob.method_37908().method_8510();
        class_1657 watcher = watcher();
        if (watcher != null) {
            unwatchedSince = -1;
            // Repaths only once the current path is done, so a steady stare doesn't restart the
            // route every tick.
            if (mob.method_5942().method_6357()) flee(watcher);
            return;
        }
        mob.method_5942().method_6340();
        if (unwatchedSince < 0) unwatchedSince = now;
        if (now >= nextSound && mob.method_37908() instanceof class_3218 level) {
            nextSound = now + 20;
            Anim.play(mob, "ci_disguise_mend", "idle");
            level.method_8396(null, mob.method_24515(), class_3417.field_14975,
                    class_3419.field_15254, 0.5f, 1.4f);
            level.method_14199(class_2398.field_11249, mob.method_23317(), mob.method_23318() + 0.4, mob.method_23321(),
                    6, 0.2, 0.2, 0.2, 0.02);
        }
        // For example, unwatched from tick 1000 with mendTicks 100 repairs at tick 1100; any
        // watcher in between resets the count.
        if (now - unwatchedSince >= mendTicks) disguise.repair(mob);
    }

    private class_1657 watcher() {
        // Players closer than 60% of safeDistance (6 blocks by default) count as watchers without
        // staring. Farther ones, out to safeDistance, must pass the stare test. bestSqr starts at
        // the outer limit and shrinks, so the closest qualifying player wins.
        double closeSqr = (safeDistance * 0.6) * (safeDistance * 0.6);
        class_1657 best = null;
        double bestSqr = safeDistance * safeDistance;
        for (class_1657 player : mob.method_37908().method_18456()) {
            if (!Players.isValid(player) || player.method_7337()) continue;
            double distanceSqr = mob.method_5858(player);
            if (distanceSqr >= bestSqr) continue;
            if (!player.method_6057(mob)) continue;
            if (distanceSqr > closeSqr && !Players.isStaringAt(mob, player, stareDot)) continue;
            best = player;
            bestSqr = distanceSqr;
        }
        return best;
    }

    private void flee(class_1657 from) {
        if (from == null) return;
        // If no spot away from the player is found, the current path is kept.
        class_243 target = class_5534.method_31534(mob, 12, 5, from.method_19538());
        if (target != null) mob.method_5942().method_6337(target.field_1352, target.field_1351, target.field_1350, fleeSpeed);
    }

    @Override
    public void method_6270() {
        CsData.clearBusy(mob);
        unwatchedSince = -1;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
        unwatchedSince = -1;
    }
}
