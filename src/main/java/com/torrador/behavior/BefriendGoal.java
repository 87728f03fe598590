package com.torrador.behavior;

import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.platform.Platform;
import com.torrador.util.CrowdCalls;
import com.torrador.util.Friendship;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Befriending: a mob fetches and eats a {@code favoriteFood} item thrown by a player within
 * {@code throwRange}, becomes that player's ally, then follows them and defends them.
 *
 * <h2>Ritual</h2>
 * <ol>
 *   <li><b>Fetch.</b> Only while the mob has no target and no recent attacker. It paths to the
 *       thrown item, eats it and takes the thrower as its owner for {@code allyTicks}.</li>
 *   <li><b>Follow + defend.</b> While the owner is valid, in the same world and within
 *       {@code maxDistance}, the mob follows beyond {@code followStart} and stops within
 *       {@code followStop}. A recent non-player attacker of the owner within {@code defendRange}
 *       is engaged.</li>
 * </ol>
 *
 * <p>With {@code wildOnly}, an owned Pokémon never befriends anyone.
 *
 * <h3>Optional fight integration (no hard dependency)</h3>
 * <p>If FightOrFlight or cobblestrike is loaded, defending only sets the target and leaves the
 * fight to that mod. Otherwise the goal runs a simple melee bite itself.
 */
public final class BefriendGoal extends class_1352 {

    /** Fetching thrown food, or following the owner as an ally. */
    private enum Phase { FETCH, ALLY }

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final Friendship.FoodSpec food;
    private final double throwRange;
    private final int scanIntervalTicks;
    private final double speed;
    private final int allyTicks;
    /** Beyond this distance from the owner, the ally phase ends. */
    private final double maxDistance;
    private final double followStart;
    private final double followStop;
    private final double defendRange;
    private final int defendWindowTicks;
    private final double biteDamage;
    private final int biteCooldownTicks;
    /** Crowd-call group raised on befriending, or empty to not. */
    private final String crowdGroup;
    private final double crowdChance;
    private final int crowdValidTicks;
    private final int crowdMax;

    private Phase phase = Phase.FETCH;
    /** Thrown favourite food being pathed to; null in the ally phase. */
    private class_1542 fetch;
    private class_1657 owner;
    private long nextScan;
    private int phaseTicks;
    private int repathTimer;
    private int biteCooldown;

    public BefriendGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.food = new Friendship.FoodSpec(params.getStringList("favoriteFood"));
        this.throwRange = Math.max(3.0, params.getDouble("throwRange", 10.0));
        this.scanIntervalTicks = Math.max(2, params.getInt("scanIntervalTicks", 10));
        this.speed = params.getDouble("speed", 1.2);
        this.allyTicks = Math.max(200, params.getInt("allyTicks", 6000));
        this.maxDistance = Math.max(8.0, params.getDouble("maxDistance", 32.0));
        this.followStart = Math.max(3.0, params.getDouble("followStart", 6.0));
        // The stop distance is kept at least one block below followStart and never under 1.5. For
        // example, followStart 6 caps it at 5. Between the two distances the current path is left
        // alone, so the mob does not flip between moving and stopping.
        this.followStop = Math.max(1.5, Math.min(followStart - 1.0, params.getDouble("followStop", 3.0)));
        this.defendRange = Math.max(4.0, params.getDouble("defendRange", 24.0));
        this.defendWindowTicks = Math.max(20, params.getInt("defendWindowTicks", 100));
        this.biteDamage = Math.max(0.0, params.getDouble("biteDamage", 2.0));
        this.biteCooldownTicks = Math.max(5, params.getInt("biteCooldownTicks", 20));
        this.crowdGroup = params.getString("crowdGroup", "");
        this.crowdChance = params.getDouble("crowdChance", 0.0);
        this.crowdValidTicks = Math.max(100, params.getInt("crowdValidTicks", 1800));
        this.crowdMax = Math.max(1, params.getInt("crowdMax", 4));
        Friendship.register(mob, food);
        // Claims both control flags, so other goals that need either one cannot run alongside this
        // one.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    /** True when FightOrFlight or cobblestrike is loaded and runs the fight. */
    private static boolean combatModPresent() {
        return FightOrFlightCompat.present() || Platform.isModLoaded("cobblestrike");
    }

    @Override
    public boolean method_6264() {
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob)) return false;
        UUID ally = Friendship.allyOf(mob);
        if (ally != null) {
            class_1657 a = mob.method_37908().method_18470(ally);
            // A recorded ally who is absent, invalid or in another world keeps the goal from
            // starting, but the ally record is not cleared here.
            if (a == null || !Players.isValid(a) || a.method_37908() != mob.method_37908()) return false;
            // With a combat mod loaded, an existing target hands control to that mod.
            if (mob.method_5968() != null && combatModPresent()) return false;
            owner = a;
            phase = Phase.ALLY;
            return true;
        }
        // Not an ally yet — look for a thrown favourite food nearby.
        if (food.isEmpty()) return false;
        long now = mob.method_37908().method_8510();
        // Scans are throttled: at most one per scanIntervalTicks. A slot is used up even when the
        // checks below fail.
        if (now < nextScan) return false;
        nextScan = now + scanIntervalTicks;

        // Only fetch while not fighting and not recently hurt.
        if (mob.method_5968() != null || mob.method_6065() != null) return false;
        class_1542 item = nearestThrownFood(throwRange);
        if (item == null) return false;
        fetch = item;
        // The filter in nearestThrownFood only passes items whose owner is a player, so this cast
        // holds.
        owner = (class_1657) item.method_24921();
        phase = Phase.FETCH;
        return true;
    }

    /** Nearest favourite food thrown by a valid player in this world. */
    private class_1542 nearestThrownFood(double range) {
        List<class_1542> items = mob.method_37908().method_8390(class_1542.class,
                mob.method_5829().method_1014(range),
                it -> Friendship.isThrownByPlayer(it) && food.accepts(it.method_6983())
                        && it.method_24921() instanceof class_1657 p && Players.isValid(p)
                        && p.method_37908() == mob.method_37908());
        if (items.isEmpty()) return null;
        // Sorting by squared distance gives the same order as true distance.
        items.sort(Comparator.comparingDouble(mob::method_5858));
        return items.get(0);
    }

    @Override
    public boolean method_6266() {
        if (Riding.isBusy(mob) || (wildOnly && view.owned())) return false;
        if (phase == Phase.FETCH) {
            // Give up the fetch after 200 ticks, or once the mob has a target.
            return fetch != null && fetch.method_5805() && !fetch.method_6983().method_7960()
                    && phaseTicks < 200 && owner != null && Players.isValid(owner)
                    && mob.method_5968() == null;
        }
        if (owner == null || !Players.isValid(owner) || owner.method_37908() != mob.method_37908()) return false;
        if (!Friendship.isAllyOf(mob, owner)) return false;
        // Squared comparison; the default maxDistance 32 gives 1024.
        if (mob.method_5858(owner) > maxDistance * maxDistance) return false;
        // With a combat mod present, having a target ends this goal.
        return mob.method_5968() == null || !combatModPresent();
    }

    @Override
    public boolean method_38846() {
        // Ticking every game tick keeps phaseTicks and the repath and bite countdowns in real
        // ticks.
        return true;
    }

    @Override
    public void method_6269() {
        // Counters restart each run. repathTimer 0 makes the first tick path at once.
        phaseTicks = 0;
        repathTimer = 0;
        biteCooldown = 0;
        if (phase == Phase.FETCH) BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        if (phase == Phase.FETCH) {
            tickFetch();
        } else {
            tickAlly();
        }
    }

    // -- FETCH --

    private void tickFetch() {
        mob.method_5988().method_20248(fetch.method_23317(), fetch.method_23318(), fetch.method_23321());
        // 2.56 is 1.6 squared, so the mob eats once it is within 1.6 blocks.
        if (mob.method_5858(fetch) <= 2.5600000000000005) {
            eat(fetch);
            Friendship.makeAlly(mob, owner, allyTicks);
            hearts();
            // With the default crowdChance of 0, or an empty group, no crowd call is ever raised.
            if (!crowdGroup.isEmpty() && mob.method_6051().method_43058() < crowdChance) {
                CrowdCalls.raise(owner, crowdGroup, mob.method_37908().method_8510(),
                        crowdValidTicks, crowdMax);
            }
            // The goal switches to the ally phase without restarting. Resetting phaseTicks times
            // the food check from here.
            phase = Phase.ALLY;
            phaseTicks = 0;
            fetch = null;
            return;
        }
        // Repath every 10 ticks, not every tick.
        if (--repathTimer <= 0) {
            repathTimer = 10;
            mob.method_5942().method_6337(fetch.method_23317(), fetch.method_23318(), fetch.method_23321(), speed);
        }
    }

    /** Consume one item from the stack, swing and play the eating sound. */
    private void eat(class_1542 item) {
        // The stack is copied, shrunk and written back. A single item leaves nothing, so the item
        // entity is discarded instead.
        class_1799 stack = item.method_6983().method_7972();
        stack.method_7934(1);
        if (stack.method_7960()) item.method_31472();
        else item.method_6979(stack);
        mob.method_6104(class_1268.field_5808);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_20614, class_3419.field_15254, 0.8f, 1.2f);
    }

    private void hearts() {
        if (mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_11201, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(),
                    5, 0.3, 0.2, 0.3, 0.02);
        }
    }

    // -- ALLY --

    private void tickAlly() {
        // Food thrown close by the owner is eaten and renews the friendship.
        if (phaseTicks % 20 == 0) {
            // Only food within 6 blocks is scanned, once per 20 ticks. It must be the owner's own
            // throw and within 4 blocks (16 is 4 squared).
            class_1542 more = nearestThrownFood(6.0);
            if (more != null && more.method_24921() == owner && mob.method_5858(more) < 16)
                { eat(more); Friendship.makeAlly(mob, owner, allyTicks); hearts(); }
        }

        // Defend the owner from hostile attackers.
        class_1309 threat = attackerOfOwner();
        if (threat != null) {
            engage(threat);
            return;
        }

        // No threat: follow the owner.
        mob.method_5988().method_6226(owner, 30f, 30f);
        double d = mob.method_5858(owner);
        if (d > followStart * followStart) {
            if (--repathTimer <= 0) { repathTimer = 10; mob.method_5942().method_6335(owner, speed); }
        } else if (d <= followStop * followStop) {
            mob.method_5942().method_6340();
        }
    }

    /** A hostile living attacker hitting the owner within the defend window and range. */
    private class_1309 attackerOfOwner() {
        class_1309 attacker = owner.method_6065();
        if (attacker == null || !attacker.method_5805() || attacker == mob) return null;
        // Hits older than defendWindowTicks are ignored; by default the owner must have been hit
        // within the last 100 ticks.
        if (owner.field_6012 - owner.method_6117() > defendWindowTicks) return null;
        // Players are never fought on the owner's behalf.
        if (attacker instanceof class_1657 || attacker == owner) return null;
        if (attacker.method_5858(mob) > defendRange * defendRange) return null;
        // Tamed animals are left alone.
        if (attacker instanceof class_1321 pet && pet.method_6181()) return null;
        if (attacker instanceof class_1308 other) {
            // An ally of the same owner is on our side.
            if (Friendship.isAllyOf(other, owner)) return null;
            // Owned Pokémon are left alone.
            PokemonView otherView = PokemonView.resolve(other);
            if (otherView != null && otherView.owned()) return null;
        }
        return attacker;
    }

    private void engage(class_1309 attacker) {
        mob.method_5988().method_6226(attacker, 40f, 40f);
        // The target is only reset when it changes.
        if (mob.method_5968() != attacker) Targets.set(mob, attacker);
        // No bite runs here, so the bite cooldown is not counted down either.
        if (combatModPresent()) return; // The combat mod resolves the fight.

        // Fallback melee bite.
        if (biteCooldown > 0) { biteCooldown--; }
        // Reach is both widths plus half a block. Two mobs 0.6 wide give 1.7, compared as 2.89.
        double reach = mob.method_17681() + attacker.method_17681() + 0.5;
        if (mob.method_5858(attacker) > reach * reach) {
            if (--repathTimer <= 0) {
                repathTimer = 10;
                // The chase runs at 1.2 times the follow speed.
                mob.method_5942().method_6335(attacker, speed * 1.2);
            }
            return;
        }
        // biteDamage 0 turns the bite off; the swing and cooldown are skipped too.
        if (biteCooldown <= 0 && biteDamage > 0) {
            biteCooldown = biteCooldownTicks;
            mob.method_6104(class_1268.field_5808);
            attacker.method_5643(mob.method_48923().method_48812(mob), (float) biteDamage);
        }
    }

    @Override
    public void method_6270() {
        // owner and phase stay set; method_6264 reassigns both before the next run.
        mob.method_5942().method_6340();
        fetch = null;
        phaseTicks = 0;
    }
}
