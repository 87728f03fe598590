/*
 * A goal that walks the mob to a nearby player and drops rolled loot in front of them, once a
 * cooldown has passed and a random roll succeeds. The start check stores the chosen player in the
 * shared player field. The start step marks the mob busy for 120 ticks and paths toward that
 * player. Each tick keeps the mob looking at the player, re-paths every 15 ticks, and hands over
 * the gift when close enough. The stop step clears player and the busy mark and pushes readyAt
 * forward by cooldownTicks, whether or not a gift was given.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.GameplayCompat;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Now and then the mob walks up to a nearby player and drops a few items rolled from a
 * loot table at their feet. Skipped while the mob has a target, is ridden or busy, is
 * exhausted or engaged; after each attempt it waits out a cooldown.
 */
public final class AffectionGiftGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean ownedOnly;
    private final double chance;
    private final double playerRange;
    private final double speed;
    private final int cooldownTicks;
    private final String lootTable;

    /**
     * Set only by the start check and cleared on stop; give copies it into a local before building
     * its callback.
     */
    private class_1657 player;
    private int ticks;
    private boolean done;
    /**
     * World time before which the start check refuses to run; it starts at zero, so the first
     * check is not delayed.
     */
    private long readyAt;

    /**
     * Reading params clamps three of them: playerRange is at least 4, speed at least 0.5 and
     * cooldownTicks at least 200, so a configured cooldown of 100 becomes 200; chance is used as
     * given.
     */
    public AffectionGiftGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.ownedOnly = params.getBoolean("ownedOnly", true);
        this.chance = params.getDouble("chance", 0.30);
        this.playerRange = Math.max(4.0, params.getDouble("playerRange", 10.0));
        this.speed = Math.max(0.5, params.getDouble("speed", 1.05));
        this.cooldownTicks = Math.max(200, params.getInt("cooldownTicks", 6000));
        this.lootTable = params.getString("lootTable", "torrador:gameplay/affection_gift");
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        if (ownedOnly && !view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) {
            return false;
        }
        // With the default chance 0.30, a roll of 0.5 fails here and the next attempt comes 100
        // ticks later instead of after the full cooldown.
        if (mob.method_6051().method_43058() >= chance) {
            readyAt = now + 100; // quick recheck
            return false;
        }
        class_1657 near = Players.nearest(mob, playerRange);
        if (near == null || near.method_7325()) {
            readyAt = now + 100;
            return false;
        }
        player = near;
        return true;
    }

    @Override
    public boolean method_6266() {
        // The 120-tick cap matches the busy mark set at start. The leash is 1.5 times the squared
        // range, so with range 10 the player may be about 12.2 blocks away before the goal gives
        // up.
        return !done && ticks < 120 && player != null && player.method_5805() && !Riding.isBusy(mob)
            && !CsData.engaged(mob)
            && mob.method_5858(player) <= playerRange * playerRange * 1.5;
    }

    @Override
    public void method_6269() {
        // The same goal object is reused across runs, so per-run state must be reset on each
        // start.
        done = false;
        ticks = 0;
        CsData.markBusy(mob, 120);
        mob.method_5942().method_6335(player, speed);
    }

    @Override
    public void method_6268() {
        ticks++;
        if (player == null || !(mob.method_37908() instanceof class_3218 level)) return;
        mob.method_5988().method_6226(player, 30.0F, 30.0F);
        // Re-pathing every 15 ticks follows a moving player without recomputing the route every
        // tick.
        if (ticks % 15 == 0) {
            mob.method_5942().method_6335(player, speed);
        }
        // A squared distance of 5.0 means about 2.24 blocks.
        if (mob.method_5858(player) <= 5.0) { // squared distance: close enough to hand over the gift
            mob.method_5942().method_6340();
            give(level);
            // Setting done ends the run even when the loot roll came back empty, so the cooldown
            // still applies.
            done = true;
        }
    }

    private void give(class_3218 level) {
        List<class_1799> stacks = GameplayCompat.roll(level, mob, mob.method_19538(), lootTable,
            class_173.field_16235);
        if (stacks.isEmpty()) return;
        class_1657 target = player;
        InstinctEvents.action(mob, "affection_gift", () -> {
            // The unit vector toward the player is scaled to 0.25; only its x and z are used, with
            // a fixed upward speed of 0.2.
            class_243 toPlayer = target.method_19538().method_1020(mob.method_19538()).method_1029().method_1021(0.25);
            for (class_1799 stack : stacks) {
                if (stack.method_7960()) continue;
                class_1542 item = new class_1542(level, mob.method_23317(), mob.method_23320() - 0.2,
                    mob.method_23321(), stack.method_7972());
                item.method_18800(toPlayer.field_1352, 0.2, toPlayer.field_1350);
                item.method_6988();
                level.method_8649(item);
            }
            level.method_8396(null, mob.method_24515(), class_3417.field_15197, class_3419.field_15254, 0.8F,
                1.2F);
            level.method_14199(class_2398.field_11201, mob.method_23317(), mob.method_23318() + mob.method_17682()
                    + 0.2, mob.method_23321(), 4, 0.25, 0.2, 0.25, 0.02);
        });
    }

    @Override
    public void method_6270() {
        player = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // The cooldown is counted from when the goal stops, not from when it started.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }
}
