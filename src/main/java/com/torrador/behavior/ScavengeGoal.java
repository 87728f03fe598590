/*
 * Runs a mob goal that goes to dropped food items near a recorded carrion spot, eats them in timed
 * bites, and may instead grab the stack or a player's held food and run off. The start check scans
 * once every 20 ticks, picks the matching item closest to the spot, and stores it with the site.
 * Each tick then works through the APPROACH, EAT and FLEE phases. Stopping drops any carried
 * stack, releases claimed flight and sets a cooldown that the start check counts down. Flight is
 * claimed and released through flightClaimed, so gravity and the reservation are changed once per
 * claim.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CleanupAware;
import com.torrador.core.LandingGuard;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.DeathDrops;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5532;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * {@code scavenge} — eats dropped food lying around the carrion spot recorded
 * in {@link com.torrador.util.CsData#carrion}. Eats in slow, noisy
 * bites, flinches if a player walks up, and sometimes just takes the food and
 * runs.
 *
 * <p>Without a carrion spot the goal never starts.
 */
public final class ScavengeGoal extends class_1352 implements CleanupAware {

    /**
     * Phases move forward only: APPROACH goes to EAT through beginEating, and APPROACH or EAT goes
     * to FLEE through beginFlee. Every phase ends by setting finished.
     */
    private enum Phase { APPROACH, EAT, FLEE }

    /**
     * Fallback ids used when the "foodItems" list is empty. The constructor skips ids that fail to
     * parse or are not registered, so a list of only bad ids gives an empty set rather than these
     * defaults.
     */
    private static final List<String> DEFAULT_FOODS = List.of(
            "minecraft:bone", "minecraft:chicken", "minecraft:cooked_chicken",
            "minecraft:beef", "minecraft:cooked_beef", "minecraft:porkchop",
            "minecraft:cooked_porkchop", "minecraft:mutton", "minecraft:cooked_mutton",
            "minecraft:rabbit", "minecraft:cooked_rabbit", "minecraft:rotten_flesh",
            "minecraft:cod", "minecraft:salmon");

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    /**
     * isFood accepts a stack if its item is in this set or if it carries any tag in foodTags.
     */
    private final Set<class_1792> foodItems = new HashSet<>();
    private final List<class_6862<class_1792>> foodTags = new ArrayList<>();
    private final double searchRadius, speed, flightSpeed;
    private final int eatTicks, bitesPerVisit;
    private final double stealChance, playerStealChance, playerStealRange,
            spookRange, cautionRange, cautionStop, fleeDistance;
    private final double circleRadius, startHeight;
    private final int descentTicks, maxApproachTicks;
    private final int cooldownTicks;
    private final double landingGlideSpeed;
    private final int landingMaxTicks;

    private Phase phase = Phase.APPROACH;
    private class_243 site;
    private class_1542 food;
    /**
     * Holds a stolen stack, and is empty when nothing is carried. It is dropped back into the
     * world when the mob is hurt or the goal stops, but it is simply cleared after a successful
     * flee, as if eaten.
     */
    private class_1799 carried = class_1799.field_8037;
    /**
     * tickFlee measures the mob's straight-line distance from this point to decide when the escape
     * has succeeded.
     */
    private class_243 fleeFrom = class_243.field_1353;
    private boolean flying, flightClaimed;
    private boolean finished;
    private int phaseTicks, bites;
    /**
     * scanTimer starts at 0, so the first allowed check decrements it to -1 and scans at once.
     * After that a scan happens every 20 checks.
     */
    private int scanTimer, cooldown, repathTimer;

    public ScavengeGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", true);

        List<String> foods = p.getStringList("foodItems");
        for (String id : foods.isEmpty() ? DEFAULT_FOODS : foods) {
            class_2960 loc = class_2960.method_12829(id);
            if (loc != null && class_7923.field_41178.method_10250(loc)) {
                foodItems.add(class_7923.field_41178.method_10223(loc));
            }
        }
        List<String> tags = p.getStringList("foodTags");
        for (String id : tags.isEmpty() ? List.of("forge:bones") : tags) {
            class_2960 loc = class_2960.method_12829(id);
            if (loc != null) foodTags.add(class_6862.method_40092(class_7924.field_41197, loc));
        }

        // Lower bounds keep bad config usable: for example, searchRadius 1 becomes 2.0 and
        // eatTicks 3 becomes 5. Chances and ranges are not clamped, so a chance of 0 turns
        // stealing off and a chance of 1 or more always succeeds.
        this.searchRadius = Math.max(2.0, p.getDouble("searchRadius", 10.0));
        this.speed = p.getDouble("speed", 1.1);
        this.flightSpeed = Math.max(0.05, p.getDouble("flightSpeed", 0.25));
        this.eatTicks = Math.max(5, p.getInt("eatTicks", 30));
        this.bitesPerVisit = Math.max(1, p.getInt("bitesPerVisit", 3));
        this.stealChance = p.getDouble("stealChance", 0.35);
        this.playerStealChance = p.getDouble("playerStealChance", 0.2);
        this.playerStealRange = p.getDouble("playerStealRange", 3.0);
        this.spookRange = p.getDouble("spookRange", 4.0);
        this.cautionRange = p.getDouble("cautionRange", 6.0);
        this.cautionStop = p.getDouble("cautionStop", 8.0);
        this.fleeDistance = p.getDouble("fleeDistance", 20.0);
        this.circleRadius = p.getDouble("circleRadius", 8.0);
        this.startHeight = p.getDouble("startHeight", 10.0);
        this.descentTicks = Math.max(20, p.getInt("descentTicks", 120));
        this.maxApproachTicks = Math.max(100, p.getInt("maxApproachTicks", 600));
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 200));
        this.landingGlideSpeed = Math.max(0.04, p.getDouble("landingGlideSpeed", 0.18));
        this.landingMaxTicks = Math.max(20, p.getInt("landingMaxTicks", 200));

        // Claims the movement and look controls while running, so other goals that need those
        // controls are held off.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // The cooldown only counts down during start checks, so it runs out after cooldownTicks
        // checks. Only a cooldown of zero reaches the later gates.
        if (cooldown > 0) { cooldown--; return false; }
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null
                || FightOrFlightCompat.isEngaged(mob)) {
            return false;
        }
        // The scan timer is reached only after the ownership, riding, target and combat gates
        // pass. Ticks blocked by those gates do not advance it.
        if (--scanTimer > 0) return false;
        scanTimer = 20;
        class_243 carrion = CsData.carrion(mob);
        // Compares squared distances to avoid a square root: a carrion spot more than 80 blocks
        // away (squared 6400) is ignored.
        if (carrion == null || mob.method_19538().method_1025(carrion) > 80.0 * 80.0) return false;
        class_1542 found = findFood(carrion);
        // A spot with no matching food left is forgotten, so later checks stop at the null carrion
        // test.
        if (found == null) { CsData.clearCarrion(mob); return false; }
        site = carrion;
        food = found;
        return true;
    }

    @Override
    public boolean method_6266() {
        if (finished) return false;
        if (mob.method_5968() != null) return false;
        // FLEE keeps running even after the carrion spot is cleared. The other phases need the
        // spot to still exist.
        return phase == Phase.FLEE || CsData.carrion(mob) != null;
    }

    /**
     * Asks for a tick every game tick, so phaseTicks counts real ticks and eatTicks, descentTicks
     * and the flee cap are all measured in ticks.
     */
    @Override
    public boolean method_38846() { return true; }

    @Override
    public void method_6269() {
        phase = Phase.APPROACH;
        phaseTicks = 0;
        bites = 0;
        finished = false;
        repathTimer = 0;
        flying = view.isType("flying");
        if (flying) claimFlight();
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        // While flight is claimed, flying is set again every tick and fall distance is reset to
        // zero, so the later landing does not count as a long fall.
        if (flightClaimed) {
            CobblemonBridge.setFlying(mob, true);
            mob.field_6017 = 0.0F;
        }
        // Getting hit while carrying loot drops it and ends the goal.
        if (hurtWhileCarrying()) {
            // Checked before the phase runs, so a hit ends the goal in any phase as soon as
            // something is carried.
            dropCarried();
            finished = true;
            return;
        }

        switch (phase) {
            case APPROACH -> tickApproach();
            case EAT -> tickEat();
            case FLEE -> tickFlee();
        }
    }

    @Override
    public void method_6270() {
        dropCarried();
        releaseFlight();
        mob.method_5942().method_6340();
        mob.method_36457(0.0F);
        // The cooldown is set here, so it applies after every stop, whether the goal ended
        // normally or was interrupted.
        cooldown = cooldownTicks;
        food = null;
        site = null;
        finished = false;
        phase = Phase.APPROACH;
    }

    @Override
    public void cleanup() { releaseFlight(); }

    // ---- approach -----------------------------------------------------

    private void tickApproach() {
        // Approach is limited in time: with the default 600, the mob gives up after 30 seconds
        // without reaching the food.
        if (phaseTicks > maxApproachTicks) { finished = true; return; }
        if (!validFood()) {
            // The food we saw is gone (eaten or picked up). Look for another
            // bit at the site.
            if (repickFood()) { /* retry below */ } else {
                CsData.clearCarrion(mob);
                finished = true;
                return;
            }
        }
        // Opportunistic: walking near a player carrying food → try to steal it.
        if (tryStealFromPlayer()) return;

        class_243 dest = food.method_19538();
        // Look at the food while approaching.
        mob.method_5988().method_20248(dest.field_1352, dest.field_1351, dest.field_1350);

        if (flying) {
            // Flier: spiral down onto the food from startHeight.
            double t = Math.min(1.0, (double) phaseTicks / descentTicks);
            // The angle grows 0.08 radians per tick, about one lap every 79 ticks. Adding the
            // entity id puts fliers heading for the same food at different points on the circle.
            double angle = phaseTicks * 0.08 + (double) mob.method_5628();
            double radius = circleRadius * (1.0 - t) + 0.5;
            class_243 pos = dest.method_1031(Math.cos(angle) * radius, startHeight * (1.0 - t), Math.sin(angle) * radius);
            stepToward(pos, flightSpeed);
            // The flier lands only after the full descent time and once it is within 2.5 blocks of
            // the food (6.25 squared).
            if (t >= 1.0 && mob.method_19538().method_1025(dest) <= 6.25) {
                releaseFlight();
                beginEating();
            }
            return;
        }

        double d2 = mob.method_19538().method_1025(dest);
        // Walkers start eating within 1.6 blocks of the item.
        if (d2 <= 1.6 * 1.6) { beginEating(); return; }
        // Cautious: with a player nearby, hold position once within
        // cautionStop of the food.
        class_1657 watcher = Players.nearest(mob, cautionRange);
        // The player is searched for within cautionRange of the mob, but the mob only holds still
        // once it is within cautionStop of the food. Farther out it keeps walking.
        if (watcher != null && d2 <= cautionStop * cautionStop) {
            mob.method_5942().method_6340();
            return;
        }
        // A new path is requested every 10 ticks instead of every tick, so navigation is not
        // restarted constantly.
        if (--repathTimer <= 0) {
            repathTimer = 10;
            mob.method_5942().method_6337(dest.field_1352, dest.field_1351, dest.field_1350, speed);
        }
    }

    private void beginEating() {
        phase = Phase.EAT;
        // phaseTicks is reset so the first bite finishes eatTicks after arrival.
        phaseTicks = 0;
        mob.method_5942().method_6340();
    }

    // ---- eat ----------------------------------------------------------

    private void tickEat() {
        // If the item vanishes during a bite, the goal ends but the carrion spot is kept. The next
        // scan clears it if no food remains there.
        if (!validFood()) { finished = true; return; }
        mob.method_5942().method_6340();
        mob.method_5988().method_20248(food.method_23317(), food.method_23318(), food.method_23321());
        mob.method_36457(45.0F);  // head down over the food

        // A player too close while eating → flee.
        class_1657 spooker = Players.nearest(mob, spookRange);
        // The flee starts from the player's position at this moment and does not follow them
        // afterward.
        if (spooker != null) { beginFlee(spooker.method_19538()); return; }
        if (tryStealFromPlayer()) return;

        // Eating sounds/particles.
        if (phaseTicks % 8 == 0 && mob.method_37908() instanceof class_3218 sl) {
            sl.method_14199(new class_2392(class_2398.field_11218, food.method_6983()),
                    food.method_23317(), food.method_23318() + 0.2, food.method_23321(), 4, 0.1, 0.1, 0.1, 0.03);
            sl.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_20614, class_3419.field_15254, 0.5F, 1.0F);
        }

        if (phaseTicks < eatTicks) return;

        // A bite is done: sometimes grab the whole stack and run instead of
        // eating.
        if (mob.method_6051().method_43058() < stealChance) {
            // The whole stack is copied before the item entity is discarded, so the copy stays
            // valid.
            carried = food.method_6983().method_7972();
            food.method_31472();
            beginFlee(nearestPlayerOrSite());
            return;
        }

        // Each bite removes one item and heals 1 point, but only while health is below maximum.
        food.method_6983().method_7934(1);
        if (food.method_6983().method_7960()) food.method_31472();
        if (mob.method_6032() < mob.method_6063()) mob.method_6025(1.0F);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_20614, class_3419.field_15254, 0.8F, 0.9F);
        phaseTicks = 0;
        bites++;
        // The visit ends after bitesPerVisit bites (default 3), or earlier once the stack is used
        // up.
        if (bites >= bitesPerVisit || !food.method_5805() || food.method_6983().method_7960()) {
            // Out of (visible) food — release carrion so we don't insist.
            if (!food.method_5805() && findFood(site) == null) CsData.clearCarrion(mob);
            finished = true;
        }
    }

    // ---- flee (got carried items, or got scared) -----------------------

    private void beginFlee(class_243 from) {
        phase = Phase.FLEE;
        phaseTicks = 0;
        fleeFrom = from;
        mob.method_36457(0.0F);
        if (flying) claimFlight();
    }

    private void tickFlee() {
        double d = Math.sqrt(mob.method_19538().method_1025(fleeFrom));
        // Fleeing ends at fleeDistance (default 20 blocks) or after 200 ticks, whichever comes
        // first.
        if (d >= fleeDistance || phaseTicks > 200) {
            // Got away (or gave up): the loot is eaten, heal a little.
            carried = class_1799.field_8037;
            if (mob.method_6032() < mob.method_6063()) mob.method_6025(2.0F);
            finished = true;
            return;
        }
        if (flying) {
            // Fliers move toward a point 2 blocks ahead along the horizontal direction away from
            // fleeFrom and 1 block up, at 1.5 times flight speed. If the mob is exactly on
            // fleeFrom, it moves along +x instead.
            class_243 away = mob.method_19538().method_1020(fleeFrom);
            class_243 dir = new class_243(away.field_1352, 0.0, away.field_1350);
            if (dir.method_1027() < 1.0E-4) dir = new class_243(1.0, 0.0, 0.0);
            dir = dir.method_1029();
            class_243 pos = mob.method_19538().method_1031(dir.field_1352 * 2.0, 1.0, dir.field_1350 * 2.0);
            stepToward(pos, flightSpeed * 1.5);
        } else if (mob.method_5942().method_6357()) {
            class_243 t = class_5532.method_31511(mob, 16, 7, fleeFrom);
            if (t != null) {
                mob.method_5942().method_6337(t.field_1352, t.field_1351, t.field_1350, speed * 1.3);
            }
        }
    }

    // ---- interrupts ---------------------------------------------------

    /** Opportunistically steals one of the nearest player's held food items. */
    private boolean tryStealFromPlayer() {
        if (!carried.method_7960() || phaseTicks % 20 != 0) return false;
        class_1657 player = Players.nearest(mob, playerStealRange);
        if (player == null) return false;
        class_1799 held = player.method_6047();
        if (held.method_7960() || !isFood(held)) return false;
        if (mob.method_6051().method_43058() >= playerStealChance) return false;
        // Takes a copy of one item and shrinks the player's held stack by one.
        carried = held.method_7972();
        carried.method_7939(1);
        held.method_7934(1);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15197, class_3419.field_15254, 0.6F, 1.2F);
        beginFlee(player.method_19538());
        return true;
    }

    private boolean hurtWhileCarrying() {
        // Counts as hurt if the hurt timer is still running or the mob has a recorded attacker.
        return !carried.method_7960() && (mob.field_6235 > 0 || mob.method_6065() != null);
    }

    private void dropCarried() {
        if (carried.method_7960()) return;
        if (mob.method_37908() instanceof class_3218 sl) {
            // The carried stack is spawned as an item 0.3 blocks above the mob's feet.
            class_1542 drop = new class_1542(sl, mob.method_23317(), mob.method_23318() + 0.3, mob.method_23321(), carried);
            sl.method_8649(drop);
        }
        carried = class_1799.field_8037;
    }

    private class_243 nearestPlayerOrSite() {
        class_1657 p = Players.nearest(mob, 24.0);
        // Falls back to the site, then to the mob's own position, so beginFlee always gets a
        // point.
        return p != null ? p.method_19538() : (site != null ? site : mob.method_19538());
    }

    // ---- food ---------------------------------------------------------

    private boolean isFood(class_1799 stack) {
        if (foodItems.contains(stack.method_7909())) return true;
        for (class_6862<class_1792> tag : foodTags) {
            if (stack.method_31573(tag)) return true;
        }
        return false;
    }

    private boolean validFood() {
        return food != null && food.method_5805() && !food.method_6983().method_7960();
    }

    private boolean repickFood() {
        food = findFood(site);
        return food != null;
    }

    private class_1542 findFood(class_243 around) {
        if (around == null) return null;
        // The search box is a cube reaching searchRadius along each axis, so its corners reach
        // farther than the radius. The nearest item is measured from the site, not from the mob.
        class_238 box = new class_238(around, around).method_1014(searchRadius);
        List<class_1542> items = mob.method_37908().method_8390(class_1542.class, box,
                e -> e.method_5805() && isFood(e.method_6983()) && !DeathDrops.isDeathDrop(e));
        class_1542 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1542 e : items) {
            double d = e.method_19538().method_1025(around);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // ---- flight -------------------------------------------------------

    private void stepToward(class_243 target, double spdPerTick) {
        CobblemonBridge.setFlying(mob, true);
        mob.field_6017 = 0.0F;
        class_243 to = target.method_1020(mob.method_19538());
        double len = to.method_1033();
        if (len > 0.001) {
            // Moves the position directly by up to spdPerTick. For a target 10 blocks away at
            // speed 0.25, the step fraction is 0.025, which is 0.25 blocks. Near the target the
            // fraction is capped at 1, so the mob lands exactly on it.
            double step = Math.min(1.0, spdPerTick / len);
            mob.method_5814(mob.method_23317() + to.field_1352 * step, mob.method_23318() + to.field_1351 * step,
                    mob.method_23321() + to.field_1350 * step);
        }
        // Velocity is zeroed so physics does not add drift to the manual move.
        mob.method_18799(class_243.field_1353);
    }

    private void claimFlight() {
        if (flightClaimed) return;
        flightClaimed = true;
        TCWorldRebornCompat.reserve(mob);
        // Gravity and block collision are switched off and navigation is stopped, so stepToward
        // alone moves the mob.
        mob.method_5875(true);
        mob.field_5960 = true;
        mob.method_5942().method_6340();
        CobblemonBridge.setFlying(mob, true);
    }

    private void releaseFlight() {
        if (!flightClaimed) return;
        flightClaimed = false;
        mob.field_5960 = false;
        mob.method_5875(false);
        // Ease down instead of dropping.
        LandingGuard.glide(mob, landingGlideSpeed, landingMaxTicks);
        TCWorldRebornCompat.release(mob);
    }
}
