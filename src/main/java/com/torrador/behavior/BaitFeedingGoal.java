/*
 * Makes the mob find a dropped item that counts as bait, walk to it and eat for a set time, then
 * take one from the stack, heal, and maybe roll a bonus loot table. method_6264 limits how often
 * it scans by using readyAt, then stores the nearest match in bait. method_6269 sets timer and
 * starts navigation. method_6268 counts timer down, walking until close and then switching to the
 * eating phase. method_6270 clears the state and pushes readyAt out by the cooldown, and the busy
 * mark set at start is cleared both there and in cleanup.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.DeathDrops;
import com.torrador.util.GameplayCompat;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Pokemon investigate food left on the ground (configured bait items, or anything
 * edible when none are configured), eat it, and get a small heal.
 *
 * With wildOnly set it only fires on unowned mobs. Death drops are ignored, and a
 * successful meal may roll a bonus loot table.
 */
public final class BaitFeedingGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range, speed;
    private final int eatTicks, cooldownTicks, scanIntervalTicks;
    private final float healAmount;
    private final double bonusChance;
    private final String lootTable;
    private final List<String> baitItems;

    /**
     * The chosen item entity, set by method_6264 and nulled in method_6270; method_6266 ends the
     * goal once it is gone or its stack is empty.
     */
    private class_1542 bait;
    /**
     * Ticks left: first an approach budget of eatTicks + 100, then reset to eatTicks when eating
     * begins; eat runs when it reaches 1.
     */
    private int timer;
    private boolean eating;
    /**
     * World time before which method_6264 returns false at once; it serves as both the scan
     * throttle and the post-meal cooldown.
     */
    private long readyAt;

    public BaitFeedingGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        wildOnly = p.getBoolean("wildOnly", false);
        // Each numeric parameter is clamped to a floor, so a tiny or negative config value cannot
        // make scans or meals run more often; bonusChance is left unclamped.
        range = Math.max(3.0, p.getDouble("searchRange", 10.0));
        speed = Math.max(0.5, p.getDouble("speed", 1.05));
        eatTicks = Math.max(20, p.getInt("eatTicks", 40));
        cooldownTicks = Math.max(40, p.getInt("cooldownTicks", 140));
        scanIntervalTicks = Math.max(10, p.getInt("scanIntervalTicks", 40));
        healAmount = (float) Math.max(0.0, p.getDouble("healAmount", 4.0));
        bonusChance = p.getDouble("bonusLootChance", 0.35);
        lootTable = p.getString("lootTable", "torrador:gameplay/bait_reward");
        // An empty list makes isBait accept any edible stack instead.
        baitItems = p.getStringList("baitItems");
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // readyAt moves forward before the other checks, so a failed scan also waits
        // scanIntervalTicks, 40 ticks with the default.
        readyAt = now + scanIntervalTicks;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob)
                || CsData.engaged(mob)) return false;
        // Death drops are excluded so the mob does not go after items left by a dead entity.
        List<class_1542> items = mob.method_37908().method_8390(class_1542.class,
                mob.method_5829().method_1014(range), it -> it.method_5805()
                        && !it.method_6983().method_7960()
                        && isBait(it.method_6983()) && !DeathDrops.isDeathDrop(it));
        if (items.isEmpty()) return false;
        // Sorting by method_5858 from the mob puts the closest candidate first.
        items.sort(Comparator.comparingDouble(mob::method_5858));
        bait = items.get(0);
        return true;
    }

    @Override
    public boolean method_6266() {
        return timer > 0 && bait != null && bait.method_5805() && !bait.method_6983().method_7960()
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        // The extra 100 ticks bound the approach: if the item is not reached before timer hits 0,
        // method_6266 stops the goal.
        timer = eatTicks + 100;
        eating = false;
        // The busy mark lasts as many ticks as the initial timer.
        CsData.markBusy(mob, timer);
        mob.method_5942().method_6335(bait, speed);
    }

    @Override
    public void method_6268() {
        // The decrement comes first so the countdown runs even on ticks that return early.
        timer--;
        if (bait == null || !(mob.method_37908() instanceof class_3218 level)) return;
        mob.method_5988().method_6226(bait, 30.0F, 30.0F);
        // Out of reach, the mob keeps walking and re-issues navigation every 15 ticks.
        if (mob.method_5858(bait) > 2.5D) {
            if (mob.field_6012 % 15 == 0) mob.method_5942().method_6335(bait, speed);
            return;
        }
        mob.method_5942().method_6340();
        // The first tick in reach restarts the timer at eatTicks, so the meal length does not
        // depend on the walk; with 40, eat runs 39 ticks later, at timer 1.
        if (!eating) {
            eating = true;
            timer = eatTicks;
        }
        class_1799 food = bait.method_6983();
        // Nibble particles + nom sound.
        if (timer % 5 == 0) {
            level.method_14199(new class_2392(class_2398.field_11218, food.method_7972()),
                    mob.method_23317(), mob.method_23320() - 0.1, mob.method_23321(), 4, 0.15, 0.1, 0.15, 0.05);
            level.method_8396(null, mob.method_24515(), class_3417.field_20614,
                    class_3419.field_15254, 0.6F, 1.0F + mob.method_6051().method_43057() * 0.2F);
        }
        // Eating at 1 rather than 0 lets the meal finish before method_6266 sees timer 0 and stops
        // the goal.
        if (timer == 1) eat(level, food);
    }

    private void eat(class_3218 level, class_1799 food) {
        // The lambda captures this local copy of bait rather than the field, which method_6270
        // nulls.
        class_1542 entity = bait;
        InstinctEvents.action(mob, "bait_feeding", () -> {
            // Shrinks the live stack by one; the entity is removed only when that empties it, so a
            // stack of 5 leaves 4 on the ground.
            food.method_7934(1);
            if (food.method_7960()) entity.method_31472();
            Targets.clear(mob);
            if (healAmount > 0.0F) mob.method_6025(healAmount);
            level.method_8396(null, mob.method_24515(), class_3417.field_19149,
                    class_3419.field_15254, 0.5F, 1.15F);
            level.method_14199(class_2398.field_11201, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(), 4, 0.25, 0.2, 0.25, 0.02);
            // Each non-empty stack from the loot table is handed to method_5775 at the mob.
            if (mob.method_6051().method_43058() < bonusChance) {
                for (class_1799 loot : GameplayCompat.roll(level, mob, mob.method_19538(),
                        lootTable, class_173.field_16235)) {
                    if (!loot.method_7960()) mob.method_5775(loot);
                }
            }
        });
    }

    private boolean isBait(class_1799 stack) {
        if (!baitItems.isEmpty()) {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            // Configured ids match either the full namespaced id or just its path.
            return baitItems.contains(id.toString()) || baitItems.contains(id.method_12832());
        }
        return GameplayCompat.isEdible(stack);
    }

    @Override
    public void method_6270() {
        bait = null;
        timer = 0;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // The cooldown starts whenever the goal stops, so an interrupted approach also waits
        // cooldownTicks.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Only the busy mark is released here; the fields and navigation are reset in method_6270.
        CsData.clearBusy(mob);
    }
}
