/*
 * Picks the nearest sleeping player in range who is not claimed, not on cooldown and not
 * method_7337, records this mob for them in the static CLAIMS map, and starts their shared
 * cooldown. It then parks the mob above their bed, or else blinks it in beside them. During FEED
 * it holds the hover spot and drains health in steps of at most one point until drainTotal is
 * reached or the player wakes. Waking switches to LINGER; once that ends the mob lands, may
 * teleport away, and enters DONE, which makes method_6266 return false. shield and onLogout edit
 * the static maps from outside.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PlayerDream;
import com.torrador.core.PokemonView;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Teleport;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Dream eater: seeks out a sleeping player, hovers over their bed (or blinks in beside them) and drains
 * a limited amount of health while they stay asleep, never below {@code minHealth}. Once the player
 * wakes it lingers briefly, then optionally teleports away.
 *
 * <p>A static claim map makes sure only one mob works a given player, and a per-player cooldown keeps
 * the same player from being drained again right away.
 */
public final class DreamEaterGoal extends class_1352 {
    /**
     * DONE is both the idle and the finished state; method_6266 returns false as soon as phase
     * reaches it.
     */
    private enum Phase { FEED, LINGER, DONE }

    /** player UUID -> the dream-eater mob committed to them */
    private static final Map<UUID, class_1308> CLAIMS = new HashMap<>();
    /** player UUID -> game-time the cooldown ends (shared across dream-eaters) */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final int attemptIntervalTicks;
    private final float drainTotal;
    private final int drainIntervalTicks;
    private final float minHealth;
    private final boolean appear;
    private final boolean vanishOnWake;
    private final double vanishMin;
    private final double vanishMax;
    private final int lingerTicks;
    private final int maxTicks;
    private final int playerCooldownTicks;
    private final int cooldownTicks;
    private final boolean bedSleep;
    private final boolean lullabySleep;
    private final boolean hoverOverBed;
    private final double hoverHeight;

    /**
     * Non-null only while the mob is parked above a bed; land() uses it as the flag for undoing
     * method_5875(true).
     */
    private class_243 hover;
    private class_1657 target;
    private Phase phase = Phase.DONE;
    /**
     * Counts ticks of the whole run against maxTicks, while phaseTicks restarts at 0 on each phase
     * change.
     */
    private int ticks;
    private int phaseTicks;
    private int attemptTimer;
    private int cooldown;
    /**
     * Health actually removed this run, which can be less than the bites asked for when the floor
     * is hit.
     */
    private float drained;

    public DreamEaterGoal(class_1308 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", true);
        this.range = p.getDouble("range", 24.0);
        this.attemptIntervalTicks = Math.max(1, p.getInt("attemptIntervalTicks", 10));
        // Hearts become health points at two per heart, so the default 3.0 gives 6.0. Negative
        // input clamps to 0, and then drain never runs because drained < drainTotal is false.
        this.drainTotal = (float) Math.max(0.0, p.getDouble("hearts", 3.0) * 2.0);
        this.drainIntervalTicks = Math.max(1, p.getInt("drainIntervalTicks", 8));
        // Never below 1.0, so draining alone cannot bring a player to zero health.
        this.minHealth = (float) Math.max(1.0, p.getDouble("minHealth", 1.0));
        this.appear = p.getBoolean("appear", true);
        this.vanishOnWake = p.getBoolean("vanishOnWake", true);
        this.vanishMin = p.getDouble("vanishMin", 16.0);
        this.vanishMax = p.getDouble("vanishMax", 32.0);
        this.lingerTicks = Math.max(0, p.getInt("lingerTicks", 20));
        this.maxTicks = Math.max(40, p.getInt("maxTicks", 2400));
        this.playerCooldownTicks = Math.max(0, p.getInt("playerCooldownTicks", 12000));
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 200));
        this.bedSleep = p.getBoolean("bedSleep", true);
        this.lullabySleep = p.getBoolean("lullabySleep", true);
        this.hoverOverBed = p.getBoolean("hoverOverBed", true);
        // Clamped to 0.6..2.5, so an input of 5.0 becomes 2.5.
        this.hoverHeight = Math.max(0.6, Math.min(2.5, p.getDouble("hoverHeight", 1.2)));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // The per-mob cooldown set by method_6270 is counted down here, one per call, before any
        // other check.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null) return false;
        // attemptTimer starts at 0, so the first call scans at once (it drops to -1). After that a
        // scan happens once every attemptIntervalTicks calls: 10 by default.
        if (--attemptTimer > 0) return false;
        attemptTimer = attemptIntervalTicks;

        class_1657 best = null;
        // Starting at range squared (576 for 24) excludes far players. Each closer player narrows
        // the bound, so the loop ends on the nearest.
        double bestSqr = range * range;
        long now = mob.method_37908().method_8510();
        for (class_1657 player : mob.method_37908().method_18456()) {
            if (!isAsleep(player) || player.method_7337() || CLAIMS.containsKey(player.method_5667())) continue;
            Long until = COOLDOWN_UNTIL.get(player.method_5667());
            // A cooldown entry blocks only while game time is before its end value.
            if (until != null && now < until) continue;
            double distSqr = player.method_5858(mob);
            if (distSqr > bestSqr) continue;
            bestSqr = distSqr;
            best = player;
        }
        if (best == null) return false;
        target = best;
        return true;
    }

    /**
     * Extends the player's cooldown to at least {@code until} and drops any claim on them, returning the
     * mob that held the claim, or null.
     */
    public static class_1308 shield(class_1657 player, long until) {
        // Math::max means a shorter until never cuts an existing cooldown: an entry of 5000 stays
        // 5000 when until is 3000.
        COOLDOWN_UNTIL.merge(player.method_5667(), until, Math::max);
        // With the entry gone, the holding mob's method_6266 fails its CLAIMS.get(...) == mob
        // check and its run ends.
        return CLAIMS.remove(player.method_5667());
    }

    @Override
    public boolean method_6266() {
        if (phase == Phase.DONE) return false;
        if (target == null || !Players.isValid(target)) return false;
        if (target.method_37908() != mob.method_37908()) return false;
        if (mob.method_5968() != null) return false;
        // This is how shield and onLogout stop a run that belongs to another mob.
        if (CLAIMS.get(target.method_5667()) != mob) return false;
        return ticks < maxTicks;
    }

    @Override
    public boolean method_38846() {
        // hover and drain timing rely on running every tick
        return true;
    }

    @Override
    public void method_6269() {
        // Needs target from a successful method_6264. The cooldown starts now rather than at the
        // end, so a player whose feeding is cut short still waits playerCooldownTicks (12000 by
        // default).
        CLAIMS.put(target.method_5667(), mob);
        COOLDOWN_UNTIL.put(target.method_5667(), mob.method_37908().method_8510() + playerCooldownTicks);
        ticks = 0;
        phaseTicks = 0;
        drained = 0f;
        phase = Phase.FEED;
        mob.method_5942().method_6340();
        hover = null;
        // The bed hover is tried first. The blink runs only if that fails and the mob is more than
        // 3 blocks away (9.0 is 3 squared).
        boolean placed = hoverOverBed && hoverOverBed(target);
        if (!placed && appear && mob.method_5858(target) > 9.0) appearBeside(target);
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        ticks++;
        phaseTicks++;
        mob.method_5942().method_6340();
        mob.method_5988().method_6226(target, 30f, 30f);
        // Position is reset and velocity zeroed every tick to pin the mob to the spot. The sine
        // offset swings ±0.06 with a period of about 63 ticks.
        if (hover != null && phase == Phase.FEED) {
            double bob = Math.sin(ticks * 0.1) * 0.06; // gentle bob while hovering
            mob.method_5814(hover.field_1352, hover.field_1351 + bob, hover.field_1350);
            mob.method_18799(class_243.field_1353);
        }
        switch (phase) {
            case FEED -> {
                // The wake check comes before draining, so no health is taken on the tick the
                // player is found awake.
                if (!isAsleep(target)) {
                    onWake();
                    return;
                }
                // With defaults (interval 8, drainTotal 6) each drain takes one point, and the
                // sixth drain, at phaseTicks 48, completes it.
                if (phaseTicks % drainIntervalTicks == 0 && drained < drainTotal) drain();
                if (phaseTicks % 4 == 0) feedFx();
            }
            case LINGER -> {
                // phaseTicks is already 1 on the first LINGER tick, so lingerTicks 0 ends LINGER
                // at once.
                if (phaseTicks >= lingerTicks) {
                    land();
                    if (vanishOnWake) Teleport.away(mob, vanishMin, vanishMax);
                    phase = Phase.DONE;
                }
            }
            default -> {
            }
        }
    }

    @Override
    public void method_6270() {
        // land() runs first so the hover is undone however the run ended.
        land();
        // Removes the claim only if it still names this mob, so a claim that another mob took
        // after shield is left alone.
        if (target != null && CLAIMS.get(target.method_5667()) == mob) CLAIMS.remove(target.method_5667());
        target = null;
        phase = Phase.DONE;
        ticks = 0;
        // Restarts the per-mob wait counted down in method_6264.
        cooldown = cooldownTicks;
    }

    /** Asleep means bed sleep or a lullaby dream, each one gated by its own setting. */
    private boolean isAsleep(class_1657 player) {
        if (!Players.isValid(player)) return false;
        // The two sleep sources are independent; disabling both makes every player count as awake.
        return (bedSleep && player.method_6113()) || (lullabySleep && PlayerDream.isDreaming(player));
    }

    private void drain() {
        float current = target.method_6032();
        // At or below the floor, drained is forced to drainTotal so that further drains and the
        // drain burst in feedFx stop.
        if (current <= minHealth) {
            // already at the floor: count the drain as complete
            drained = drainTotal;
            return;
        }
        // A bite is at most one point and no more than what remains. With health 1.5, floor 1.0
        // and bite 1.0, next is 1.0 and only 0.5 is added to drained.
        float bite = Math.min(1f, drainTotal - drained);
        float next = Math.max(minHealth, current - bite);
        target.method_6033(next);
        drained += current - next;
    }

    private void feedFx() {
        // Particles and sound are sent only through a class_3218 level; on any other level this
        // does nothing.
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        class_243 from = target.method_19538().method_1031(0, target.method_17682() * 0.6, 0);
        class_243 to = mob.method_19538().method_1031(0, mob.method_17682() * 0.7, 0);
        // t steps from 0 to 0.95 over each 20 ticks, moving the particles from 60% of the player's
        // height toward 70% of the mob's.
        double t = (phaseTicks % 20) / 20.0;
        class_243 p = from.method_35590(to, t);
        level.method_14199(class_2398.field_11249, p.field_1352, p.field_1351, p.field_1350, 2, 0.08, 0.08, 0.08, 0.0);
        // feedFx runs after drain and only on multiples of 4. So this burst shows on drain ticks
        // divisible by 4, and not on the drain that completes drainTotal.
        if (phaseTicks % drainIntervalTicks == 0 && drained < drainTotal) {
            level.method_14199(class_2398.field_11214, from.field_1352, from.field_1351, from.field_1350, 6, 0.2, 0.2, 0.2, 0.3);
            level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), class_3417.field_14565, class_3419.field_15254, 0.35f, 0.6f);
        }
    }

    private void onWake() {
        // The wake message is sent only if some health was taken.
        if (drained > 0f) {
            target.method_7353(class_2561.method_43471("torrador.dream_eat.wake"), true);
        }
        phase = Phase.LINGER;
        phaseTicks = 0;
    }

    /**
     * Teleports the mob to hover above the sleeping player's bed and switches off its gravity.
     * Returns false if the player isn't in a loaded bed or the spot doesn't fit the mob.
     */
    private boolean hoverOverBed(class_1657 player) {
        // Needs bed sleep; a lullaby dreamer is never placed over a bed.
        if (!player.method_6113()) return false;
        class_2338 head = player.method_18398().orElse(null);
        if (head == null || !mob.method_37908().method_22340(head)) return false;
        class_2680 bed = mob.method_37908().method_8320(head);
        if (!(bed.method_26204() instanceof class_2244)) return false;
        class_2350 facing = bed.method_11654(class_2244.field_11177);
        // The spot is offset 0.35 along the x and z steps of facing.method_10153() and raised 0.56
        // + hoverHeight (1.76 with the default) from class_243.method_24955(head).
        class_243 spot = class_243.method_24955(head).method_1031(facing.method_10153().method_10148() * 0.35, 0.56 + hoverHeight, facing.method_10153().method_10165() * 0.35);
        // The mob's current box is shifted by the move and tested with method_8587; if it doesn't
        // fit, nothing moves and the caller may blink instead.
        if (!mob.method_37908().method_8587(mob, mob.method_5829().method_989(spot.field_1352 - mob.method_23317(), spot.field_1351 - mob.method_23318(), spot.field_1350 - mob.method_23321()))) return false;
        Teleport.fx(mob);
        mob.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
        mob.method_5875(true);
        hover = spot;
        Teleport.fx(mob);
        return true;
    }

    private void land() {
        // Without a hover it does nothing, so the call at the end of LINGER and the one in
        // method_6270 do not clash.
        if (hover == null) return;
        hover = null;
        mob.method_5875(false);
    }

    /**
     * Blink beside the player. Tries random spots around them for one with a sturdy floor, no fluid and
     * room for the mob's current hitbox, then teleports there.
     */
    private void appearBeside(class_1657 player) {
        class_2338 base = player.method_24515();
        // Up to 24 random angles at 1.3 to 2.3 blocks, each tried from one block above the
        // player's level down to two below. The first spot that fits wins; if none does, the mob
        // stays where it is.
        for (int i = 0; i < 24; i++) {
            double angle = mob.method_6051().method_43058() * Math.PI * 2;
            double distance = 1.3 + mob.method_6051().method_43058();
            int x = (int) Math.floor(player.method_23317() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.method_23321() + Math.sin(angle) * distance);
            for (int dy = 1; dy >= -2; dy--) {
                class_2338 feet = new class_2338(x, base.method_10264() + dy, z);
                if (!mob.method_37908().method_22340(feet)) continue;
                class_2338 below = feet.method_10074();
                // The block below must report a sturdy upward face (class_2350.field_11036).
                if (!mob.method_37908().method_8320(below).method_26206(mob.method_37908(), below, class_2350.field_11036)) continue;
                if (!mob.method_37908().method_8316(feet).method_15769()) continue;
                double tx = x + 0.5;
                double tz = z + 0.5;
                // Checks the mob's hitbox moved to the block centre at that height.
                if (!mob.method_37908().method_8587(mob, mob.method_5829().method_989(tx - mob.method_23317(), feet.method_10264() - mob.method_23318(), tz - mob.method_23321()))) continue;
                Teleport.fx(mob);
                mob.method_5859(tx, feet.method_10264(), tz);
                Teleport.fx(mob);
                return;
            }
        }
    }

    /**
     * Drops the claim on a player who logged out. Their cooldown is left in place.
     */
    public static void onLogout(UUID player) {
        // The claiming mob's method_6266 then fails its claim check and ends the run.
        CLAIMS.remove(player);
    }
}
