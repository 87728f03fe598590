/*
 * Drives a dig-for-treasure behaviour. The start check throttles itself through readyAt. It needs
 * a player within playerRange and a random roll below chance, then asks PlaceMemory for a
 * remembered treasure_soil spot that passes isDiggable. Once running, the goal walks the mob to
 * the spot, counts timer down from digTicks with periodic particles and sounds, and at timer 1
 * calls unearth to roll lootTable and spawn the items. The static DUG map is shared by every
 * instance, so a spot dug by one Pokémon is refused to all of them until its expiry tick.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.GameplayCompat;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * While a player is near, the Pokémon walks to a remembered {@code treasure_soil} spot with open sky above it, digs
 * there with soil particles and sounds, and unearths items rolled from {@code lootTable}. A dug spot is kept in a
 * per-coordinate expiry map and pays out again only after {@code spotCooldownTicks}.
 *
 * <p>Params: {@code chance} (0.2) per spotting, {@code searchRange} (10), {@code speed} (1.0), {@code digTicks} (60), {@code cooldownTicks} (900), {@code spotCooldownTicks} (24000), {@code memoryTicks} (400), {@code lootTable} ({@code torrador:gameplay/treasure_scent}), {@code wildOnly} (false), {@code playerRange} (16.0).
 */
public final class TreasureScentGoal extends class_1352 implements CleanupAware {
    /** Remembered "already dug" coordinates → the world tick at which they may pay out again. */
    private static final Map<Long, Long> DUG = new HashMap<>();
    /**
     * Cap on DUG entries. At the cap, remember first drops expired entries and clears the whole
     * map if it is still full, so a cleared spot can pay out again before its cooldown ends.
     */
    private static final int MAX_REMEMBERED = 256;

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance;
    private final int searchRange;
    private final double playerRange;
    private final double speed;
    private final int digTicks;
    private final int cooldownTicks;
    private final int spotCooldownTicks;
    private final int memoryTicks;
    private final String lootTable;

    /**
     * Target soil block chosen by the start check. It is null between runs, and the continue check
     * and tick both bail out while it is null.
     */
    private class_2338 spot;
    /**
     * Counts down once per tick. It starts at digTicks + 100 while walking and is reset to
     * digTicks on arrival. The goal ends when it reaches 0, and the dig pays out when it reaches
     * 1.
     */
    private int timer;
    /**
     * Makes the reset to digTicks happen only on the first tick within reach of the spot.
     */
    private boolean digging;
    /**
     * World tick before which the start check refuses. Each early-out pushes it forward by a delay
     * matched to why it failed.
     */
    private long readyAt;

    public TreasureScentGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.chance = params.getDouble("chance", 0.2);
        // Each parameter is clamped to a floor; for example, a configured digTicks of 10 becomes
        // 30 and a cooldownTicks of 50 becomes 200.
        this.searchRange = Math.max(4, params.getInt("searchRange", 10));
        this.playerRange = Math.max(4.0, params.getDouble("playerRange", 16.0));
        this.speed = Math.max(0.5, params.getDouble("speed", 1.0));
        this.digTicks = Math.max(30, params.getInt("digTicks", 60));
        this.cooldownTicks = Math.max(200, params.getInt("cooldownTicks", 900));
        this.spotCooldownTicks = Math.max(0, params.getInt("spotCooldownTicks", 24000));
        this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 400));
        this.lootTable = params.getString("lootTable", "torrador:gameplay/treasure_scent");
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) {
            return false;
        }
        if (wildOnly && view.owned()) {
            return false;
        }
        // These busy-state refusals leave readyAt unchanged, so the check runs again on the very
        // next call.
        if (!mob.method_24828() || mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) {
            return false;
        }
        // With no player within playerRange, the goal retries after 100 ticks instead of searching
        // for soil.
        if (Players.nearest(mob, playerRange) == null) {
            readyAt = now + 100;
            return false;
        }
        // Failed roll: with chance 0.2, about four calls in five land here and wait 80 ticks.
        if (mob.method_59922().method_43058() >= chance) {
            readyAt = now + 80;
            return false;
        }
        // The filter gets the world's current tick and spotCooldownTicks, so only spots with no
        // live DUG entry come back.
        class_2338 found = PlaceMemory.find(mob.method_37908(), "treasure_soil", mob.method_24515(),
                searchRange, memoryTicks, (world, pos) -> isDiggable(world, pos, world.method_8510(), spotCooldownTicks));
        // The LATER sentinel is compared by reference and gets a short 10-tick retry. A null
        // result means nothing qualified, and the goal waits 200 ticks.
        if (found == PlaceMemory.LATER) {
            readyAt = now + 10;
            return false;
        }
        if (found == null) {
            readyAt = now + 200;
            return false;
        }
        spot = found;
        return true;
    }

    @Override
    public boolean method_6266() {
        // Diggability is rechecked on every call, so the goal ends if the block changes, gets
        // covered, or is recorded in DUG by another instance.
        return timer > 0 && spot != null
                && isDiggable(mob.method_37908(), spot, mob.method_37908().method_8510(), spotCooldownTicks)
                && mob.method_5968() == null && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        // The extra 100 ticks are the walking budget. If the mob never gets within reach, timer
        // hits 0 and the goal stops without rolling loot. The same length is passed to markBusy.
        timer = digTicks + 100;
        digging = false;
        CsData.markBusy(mob, timer);
        mob.method_37908().method_8396(null, mob.method_24515(), class_3417.field_42602,
                class_3419.field_15254, 0.7F, 1.1F);
        // Paths to the block centre one above the soil, where the mob will stand while digging.
        mob.method_5942().method_6337(spot.method_10263() + 0.5, spot.method_10264() + 1.0, spot.method_10260() + 0.5, speed);
    }

    @Override
    public void method_6268() {
        // Decrements before any check, so the budget drains even on calls where the world is not a
        // class_3218.
        timer--;
        if (spot == null || !(mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        mob.method_5988().method_20248(spot.method_10263() + 0.5, spot.method_10264() + 0.5, spot.method_10260() + 0.5);
        double dist = mob.method_5649(spot.method_10263() + 0.5, spot.method_10264() + 1.0, spot.method_10260() + 0.5);
        // Out of reach: the path is reissued on every 15th value of field_6012, and no dig
        // progress is made.
        if (dist > 3.0) {
            if (mob.field_6012 % 15 == 0) {
                mob.method_5942().method_6337(spot.method_10263() + 0.5, spot.method_10264() + 1.0, spot.method_10260() + 0.5, speed);
            }
            return;
        }
        mob.method_5942().method_6340();
        // On the first tick in reach, the count restarts at digTicks, so the full dig length runs
        // from arrival no matter how long walking took.
        if (!digging) {
            digging = true;
            timer = digTicks;
        }
        class_2680 soil = level.method_8320(spot);
        // Every sixth timer value emits soil particles and a sound. With digTicks 60, the values
        // 60, 54, … 6 give ten bursts before the payout at 1.
        if (timer % 6 == 0) {
            level.method_14199(new class_2388(class_2398.field_11217, soil),
                    spot.method_10263() + 0.5, spot.method_10264() + 1.05, spot.method_10260() + 0.5, 8, 0.25, 0.1, 0.25, 0.08);
            level.method_8396(null, spot, class_3417.field_28601, class_3419.field_15245, 0.5F, 1.1F);
        }
        // Payout happens once. Right after it, remember puts the spot in DUG, so the next continue
        // check fails. If the goal stops before timer reaches 1, nothing is rolled.
        if (timer == 1) {
            unearth(level);
        }
    }

    /**
     * Rolls lootTable at the spot's centre and records the spot. Then, inside
     * InstinctEvents.action, it spawns a copy of each non-empty stack just above the soil with a
     * 0.25 upward push, followed by one sound and one particle burst.
     */
    private void unearth(class_3218 level) {
        class_2338 pos = spot;
        List<class_1799> items = GameplayCompat.roll(level, mob, pos.method_46558(),
                lootTable, class_173.field_16235);
        // The spot is recorded before the empty check, so an empty roll still locks the spot for
        // spotCooldownTicks.
        remember(pos, level.method_8510());
        if (items.isEmpty()) {
            return;
        }
        InstinctEvents.action(mob, "treasure_scent", () -> {
            for (class_1799 stack : items) {
                if (stack.method_7960()) {
                    continue;
                }
                class_1542 entity = new class_1542(level, pos.method_10263() + 0.5, pos.method_10264() + 1.15,
                        pos.method_10260() + 0.5, stack.method_7972());
                entity.method_18800(0.0, 0.25, 0.0);
                entity.method_6988();
                level.method_8649(entity);
            }
            level.method_8396(null, pos, class_3417.field_14627, class_3419.field_15254, 0.6F, 1.25F);
            level.method_14199(class_2398.field_11211, pos.method_10263() + 0.5, pos.method_10264() + 1.25,
                    pos.method_10260() + 0.5, 6, 0.3, 0.2, 0.3, 0.02);
        });
    }

    @Override
    public void method_6270() {
        // Runs however the goal ended, payout or abandonment. It clears the spot and busy mark and
        // starts the longer cooldownTicks delay.
        spot = null;
        timer = 0;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Releases only the busy mark; spot, timer and readyAt are left as they are.
        CsData.clearBusy(mob);
    }

    /**
     * Static so the PlaceMemory filter can call it with the world it is given. The block must be
     * in one of two tags, the block above must be air and see the sky, and the spot must have no
     * unexpired DUG entry. An unknown spot maps to Long.MIN_VALUE, so any tick passes.
     */
    private static boolean isDiggable(class_1937 level, class_2338 pos, long now, int spotCooldown) {
        class_2680 state = level.method_8320(pos);
        if (!state.method_26164(class_3481.field_29822) && !state.method_26164(class_3481.field_15466)) {
            return false;
        }
        if (!level.method_8320(pos.method_10084()).method_26215() || !level.method_8311(pos.method_10084())) {
            return false;
        }
        long until;
        // DUG is static and shared across instances, so every read and write locks on it.
        synchronized (DUG) {
            Long known = DUG.get(pos.method_10063());
            until = known == null ? Long.MIN_VALUE : known;
        }
        return now >= until;
    }

    /**
     * Below the cap, expired entries are kept. At 256 entries, expired ones are pruned, and if all
     * are still live the map is cleared. The new expiry is now + spotCooldownTicks, for example
     * now + 24000 with defaults.
     */
    private void remember(class_2338 pos, long now) {
        synchronized (DUG) {
            if (DUG.size() >= MAX_REMEMBERED) {
                DUG.values().removeIf(until -> until <= now);
            }
            if (DUG.size() >= MAX_REMEMBERED) {
                DUG.clear();
            }
            DUG.put(pos.method_10063(), now + spotCooldownTicks);
        }
    }
}
