/*
 * Makes the mob stop, face a nearby player and back away whenever that player comes within
 * retreatRange. method_6264 runs the gates and a random roll, then stores the chosen player, which
 * method_6269, method_6268 and method_6266 all rely on. method_6270 clears that player and sets
 * readyAt, the earliest world time at which method_6264 may pass again. startedAt, set in
 * method_6269, caps the whole watch at maxTicks.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_5532;

/**
 * Watches the player—freezes in place, turns its head to the player, and keeps
 * its distance, backing away if they get too close. Wild Pokémon only by default.
 *
 * <p>Params: wildOnly, range, retreatRange, retreatSpeed, startChance,
 * noticeSneaking, maxTicks, cooldownTicks.
 */
public final class WatchGoal extends class_1352 {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range, retreatRange, retreatSpeed, startChance;
    private final boolean noticeSneaking;
    private final int maxTicks, cooldownTicks;
    private final List<String> animation;

    private class_1657 player;
    private long startedAt, readyAt, lastPlan;

    public WatchGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", true);
        // A configured range of 2 becomes 4, a maxTicks below 40 becomes 40, and a negative
        // cooldownTicks becomes 0.
        this.range = Math.max(4.0, p.getDouble("range", 12.0));
        this.retreatRange = Math.max(1.5, p.getDouble("retreatRange", 4.0));
        this.retreatSpeed = p.getDouble("retreatSpeed", 0.9);
        this.startChance = p.getDouble("startChance", 0.05);
        this.noticeSneaking = p.getBoolean("noticeSneaking", false);
        this.maxTicks = Math.max(40, p.getInt("maxTicks", 400));
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 600));
        this.animation = Anim.namesFor("watch", p);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        // readyAt stays 0 until the first stop, then becomes now + cooldownTicks (600 by default).
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5765() || mob.method_5968() != null || CsData.engaged(mob)) return false;

        class_1657 nearest = Players.nearest(mob, range);
        if (nearest == null) return false;
        if (!noticeSneaking && nearest.method_5715()) return false;
        if (!mob.method_6057(nearest)) return false;
        // Rolled last: with startChance 0.05, about one in twenty checks that pass every other
        // gate starts a watch.
        if (mob.method_6051().method_43058() >= startChance) return false;
        this.player = nearest;
        return true;
    }

    @Override
    public boolean method_6266() {
        if (player == null || !Players.isValid(player) || player.method_37908() != mob.method_37908()) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null || CsData.engaged(mob)) return false;
        if (mob.method_37908().method_8510() - startedAt > maxTicks) return false;
        if (!noticeSneaking && player.method_5715()) return false;
        // Squared distances avoid a root: range 12 gives (12 + 4)² = 256, so the watch ends once
        // the player is past 16 blocks.
        return mob.method_5858(player) <= (range + 4) * (range + 4); // give up well past awareness
    }

    @Override
    public void method_6269() {
        startedAt = mob.method_37908().method_8510();
        // Zeroing lastPlan lets the first retreat check in method_6268 replan at once.
        lastPlan = 0;
        mob.method_5942().method_6340();
        BehaviorIcons.show(mob);
        Anim.play(mob, animation);
    }

    @Override
    public void method_6268() {
        if (player == null) return;
        // Look at the player and turn the body towards them a few degrees per tick.
        mob.method_5988().method_6226(player, 30f, 30f);
        double dx = player.method_23317() - mob.method_23317();
        double dz = player.method_23321() - mob.method_23321();
        // atan2(dz, dx) in degrees, minus 90: a player straight along +z (dx 0, dz 1) gives 90 −
        // 90 = 0.
        float targetYaw = (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90f;
        float smooth = class_3532.method_15388(mob.method_36454(), targetYaw, 8f);
        mob.method_36456(smooth);
        mob.method_5636(smooth);

        long now = mob.method_37908().method_8510();
        if (mob.method_5739(player) < retreatRange) {
            // Replans at most every 10 ticks; a null position keeps the current path until the
            // next replan.
            if (now - lastPlan >= 10) {
                lastPlan = now;
                var away = class_5532.method_31511(mob, 8, 4, player.method_19538());
                if (away != null) mob.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, retreatSpeed);
            }
        } else if (!mob.method_5942().method_6357()) {
            mob.method_5942().method_6340();
        }
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
        player = null;
        // Any stop starts the cooldown, including a player leaving or maxTicks running out.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }
}
