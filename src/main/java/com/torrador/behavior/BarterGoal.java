/*
 * Makes the mob walk to a dropped currency item, inspect it for inspectTicks, then take one from
 * its stack and throw loot-table rewards toward the nearest player. It uses the same cycle of
 * scan, approach, timed phase and cooldown through method_6264, method_6269, method_6268 and
 * method_6270, with coin holding the chosen item between them. While running, the mob is marked
 * busy in CsData and reserved through TCWorldRebornCompat. method_6270 releases both, but cleanup
 * only clears the busy mark.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.DeathDrops;
import com.torrador.util.GameplayCompat;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.Comparator;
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
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Investigate a currency item on the ground (by default only ones thrown by a player)
 * and "barter": inspect the offered item, consume one of it, and toss rewards from a
 * loot table towards the nearest player.
 *
 * Reserves the mob through TCWorldRebornCompat while running and marks it busy.
 */
public final class BarterGoal extends class_1352 implements CleanupAware {
    /**
     * Used when currencyItems is empty; these are bare paths, which isCurrency compares against an
     * id's path.
     */
    private static final List<String> DEFAULT_CURRENCY =
            List.of("gold_nugget", "gold_ingot", "emerald", "amethyst_shard");

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range, speed;
    private final int inspectTicks, cooldownTicks, scanIntervalTicks;
    private final String lootTable;
    private final List<String> currency;
    /**
     * Defaults to true, so only items whose method_24921 result is a player are accepted.
     */
    private final boolean thrownOnly;

    private class_1542 coin;
    private int timer;
    private boolean inspecting;
    private long readyAt;

    public BarterGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        wildOnly = p.getBoolean("wildOnly", false);
        range = Math.max(3.0, p.getDouble("searchRange", 8.0));
        speed = Math.max(0.5, p.getDouble("speed", 1.0));
        inspectTicks = Math.max(30, p.getInt("inspectTicks", 60));
        cooldownTicks = Math.max(60, p.getInt("cooldownTicks", 200));
        scanIntervalTicks = Math.max(10, p.getInt("scanIntervalTicks", 40));
        lootTable = p.getString("lootTable", "torrador:gameplay/barter");
        List<String> configured = p.getStringList("currencyItems");
        // A configured list replaces the defaults entirely rather than adding to them.
        currency = configured.isEmpty() ? DEFAULT_CURRENCY : configured;
        thrownOnly = p.getBoolean("thrownOnly", true);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // Set before the remaining checks, so every failed scan also waits scanIntervalTicks.
        readyAt = now + scanIntervalTicks;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob)
                || CsData.engaged(mob)) return false;
        // The box is grown with range, range * 2 and range, so 8, 16 and 8 with defaults.
        List<class_1542> items = mob.method_37908().method_8390(class_1542.class,
                mob.method_5829().method_1009(range, range * 2.0, range), it -> it.method_5805()
                        && !it.method_6983().method_7960() && isCurrency(it.method_6983())
                        && (!thrownOnly || it.method_24921() instanceof class_1657)
                        && !DeathDrops.isDeathDrop(it));
        if (items.isEmpty()) return false;
        // The nearest qualifying item becomes coin.
        items.sort(Comparator.comparingDouble(mob::method_5858));
        coin = items.get(0);
        return true;
    }

    @Override
    public boolean method_6266() {
        return timer > 0 && coin != null && coin.method_5805() && !coin.method_6983().method_7960()
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        // Gives 100 ticks to reach the coin; if timer runs out first, method_6266 ends the goal.
        timer = inspectTicks + 100;
        inspecting = false;
        CsData.markBusy(mob, timer);
        // This reservation is undone by the release in method_6270.
        TCWorldRebornCompat.reserve(mob);
        mob.method_5942().method_6335(coin, speed);
    }

    @Override
    public void method_6268() {
        timer--;
        if (coin == null || !(mob.method_37908() instanceof class_3218 level)) return;
        mob.method_5988().method_6226(coin, 30.0F, 30.0F);
        if (mob.method_5858(coin) > 2.25D) {
            if (mob.field_6012 % 15 == 0) mob.method_5942().method_6335(coin, speed);
            return;
        }
        mob.method_5942().method_6340();
        // Entering inspection resets timer to inspectTicks and plays the animation and sound once;
        // after that, particles appear only every 15 ticks.
        if (!inspecting) {
            inspecting = true;
            timer = inspectTicks;
            Anim.play(mob, "ci_barter", "cry");
            level.method_8396(null, mob.method_24515(), class_3417.field_26980,
                    class_3419.field_15254, 0.8F, 1.3F);
        }
        if (timer % 15 == 0) {
            level.method_14199(class_2398.field_11207, mob.method_23317(), mob.method_23320(),
                    mob.method_23321(), 2, 0.2, 0.2, 0.2, 0.02);
        }
        // Completing at timer 1 keeps method_6266 from ending the goal first at 0.
        if (timer == 1) complete(level);
    }

    private void complete(class_3218 level) {
        class_1542 payment = coin;
        // Returns early if the item has lost its stack since it was chosen.
        if (payment == null || payment.method_6983().method_7960()) return;
        // Roll the reward before consuming, so an empty table leaves the item untouched.
        List<class_1799> results = GameplayCompat.roll(level, mob, mob.method_19538(),
                lootTable, class_173.field_22403);
        // With no rewards, nothing is consumed and no event fires; the goal just winds down as
        // timer runs out.
        if (results.isEmpty()) return;
        InstinctEvents.action(mob, "barter", () -> {
            // Shrinks a copy and sets it back on the entity, or removes the entity if the copy is
            // empty, so 3 nuggets become 2 and a single nugget disappears.
            class_1799 rest = payment.method_6983().method_7972();
            rest.method_7934(1);
            if (rest.method_7960()) payment.method_31472();
            else payment.method_6979(rest);

            // Toss direction points at the nearest player within 12, scaled to 0.25; with nobody
            // near, the method_5720 vector scaled to 0.2 is used.
            class_1657 nearest = Players.nearest(mob, 12.0);
            class_243 dir = nearest != null
                    ? nearest.method_19538().method_1020(mob.method_19538()).method_1029().method_1021(0.25)
                    : mob.method_5720().method_1021(0.2);
            for (class_1799 reward : results) {
                if (reward.method_7960()) continue;
                class_1542 out = new class_1542(level, mob.method_23317(), mob.method_23320() - 0.2,
                        mob.method_23321(), reward.method_7972());
                // Only x and z come from dir; the upward part is always 0.2.
                out.method_18800(dir.field_1352, 0.2, dir.field_1350);
                out.method_6988();
                level.method_8649(out);
            }
            level.method_8396(null, mob.method_24515(), class_3417.field_26980,
                    class_3419.field_15254, 0.9F, 1.2F);
        });
    }

    private boolean isCurrency(class_1799 stack) {
        // Matching the path alone means the bare default names accept that path in any namespace.
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return currency.contains(id.toString()) || currency.contains(id.method_12832());
    }

    @Override
    public void method_6270() {
        // Undoes the reserve taken in method_6269.
        TCWorldRebornCompat.release(mob);
        coin = null;
        timer = 0;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // The cooldown starts from the stop time whether or not a trade happened.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Only clears the busy mark; the TCWorldRebornCompat release happens in method_6270.
        CsData.clearBusy(mob);
    }
}
