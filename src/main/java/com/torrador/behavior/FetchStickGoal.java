package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.EndOfTick;
import com.torrador.util.Friendship;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Sprint;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_7923;

/** Fetch: a player holding one of the configured items gets the mon's attention, and a
 *  thrown one is fetched and brought back to the thrower, then dropped at their feet.
 *
 *  While waiting the mon stays close, tilts its head now and then and may hop, depending
 *  on its nature. It gives up when the thrower puts the item away, walks off or waits too long.
 *  Owned mons only play with their owner; wild ones refuse players they would flee from
 *  unless they are calm around them.
 */
public final class FetchStickGoal extends class_1352 implements CleanupAware {

    public static final String STICK_TAG = "torrador_stick";
    
    private static final double THROW_NOTICE_RANGE = 32.0;

    /** Fetchers and the item ids they respond to. Weak keys: entries vanish with the mobs. */
    private static final Map<class_1308, Set<String>> FETCHERS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Used when no items are configured. */
    private static final List<String> DEFAULT_ITEMS = List.of("minecraft:stick", "minecraft:bone");
    /** Instinct ids that make a mon refuse players it isn't calm around. */
    private static final List<String> DEFAULT_FLEE_INSTINCTS = List.of("flee_from_player");
    /** Active natures hop more, calm ones never hop. */
    private static final List<String> DEFAULT_ACTIVE = List.of("hasty", "jolly", "naive",
            "rash", "naughty", "brave", "impish");
    private static final List<String> DEFAULT_CALM = List.of("calm", "relaxed", "quiet",
            "sassy", "gentle", "careful", "bashful");

    /** Brain movement hold, refreshed every tick the goal runs. */
    private static final int BRAIN_HOLD_TICKS = 20;

    private enum Phase { WAIT, FETCH, RETURN }

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final double speed;
    private final double minSpeed;
    private final double maxSpeed;
    private final int accelerationTicks;
    private final String speedMode;
    private final double speedStatRef;
    private double currentSpeed;
    private final int cooldownTicks;
    private final Set<String> items;
    private final Set<String> fleeInstincts;
    private final int recentHurtTicks;

    private final boolean attention;

    private final double attentionRange;

    private final double waitDistance;

    private final double attentionSpeed;
    
    private final int maxWaitTicks;

    // consecutive ticks the waiting thrower may go without holding a fetch item.
    private final int putAwayTicks;

    // head tilt amplitude while waiting; 0 disables it.
    private final float tiltDegrees;
    private final int tiltMinGap;
    private final int tiltMaxGap;
    private final int tiltTicks;

    private final Set<String> activeNatures;
    private final Set<String> calmNatures;
    private final double activeHopChance;
    private final double hopChance;

    private Phase phase = Phase.FETCH;
    private int startTick;
    /** Last tick we were hurt, seen by polling.*/
    private int hurtAt;
    private class_1542 stick;
    private class_1657 thrower;
    private class_1799 carried = class_1799.field_8037;
    private class_1799 previousHand = class_1799.field_8037;
    /** Copy of the stick shown in the main hand on the way back, so the mon is seen carrying it.
    Reverted on drop, unless something else has taken the hand since.*/
    private class_1799 shownInMouth = null;
    private int ticks;
    /** Consecutive waiting ticks the thrower hasn't held a fetch item.*/
    private int notHolding;
    private int nextTilt;
    private double hopPerTick;
    private long readyAt;

    public FetchStickGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.range = Math.max(6, params.getDouble("searchRange", 20));
        this.speed = Math.max(0.1, params.getDouble("speed", 0.9));
        this.minSpeed = Math.max(0.1, params.getDouble("minSpeed", 0.55));
        this.maxSpeed = Math.max(this.minSpeed, params.getDouble("maxSpeed", 1.1));
        this.accelerationTicks = Math.max(1, params.getInt("accelerationTicks", 30));
        this.speedMode = params.getString("speedMode", "speed_stat");
        this.speedStatRef = Math.max(1.0, params.getDouble("speedStatRef", 200));
        this.cooldownTicks = Math.max(40, params.getInt("cooldownTicks", 80));
        this.items = readItems(params);
        List<String> flee = params.getStringList("fleeInstincts");
        this.fleeInstincts = Set.copyOf(flee.isEmpty() ? DEFAULT_FLEE_INSTINCTS : flee);
        this.recentHurtTicks = Math.max(0, params.getInt("recentHurtTicks", 200));
        this.attention = params.getBoolean("attention", true);
        this.attentionRange = Math.max(2, params.getDouble("attentionRange", 10));
        this.waitDistance = Math.max(1, params.getDouble("waitDistance", 2.5));
        this.attentionSpeed = Math.max(0.1, params.getDouble("attentionSpeed", 1.0));
        this.maxWaitTicks = Math.max(100, params.getInt("maxWaitTicks", 1200));
        this.putAwayTicks = Math.max(1, params.getInt("putAwayTicks", 40));
        // The tilt is clamped to 0..45 degrees.
        this.tiltDegrees = (float) Math.max(0, Math.min(45, params.getDouble("tiltDegrees", 22)));
        this.tiltMinGap = Math.max(10, params.getInt("tiltMinGapTicks", 40));
        this.tiltMaxGap = Math.max(tiltMinGap, params.getInt("tiltMaxGapTicks", 90));
        this.tiltTicks = Math.max(4, params.getInt("tiltTicks", 24));
        this.activeNatures = lower(params.getStringList("activeNatures"), DEFAULT_ACTIVE);
        this.calmNatures = lower(params.getStringList("calmNatures"), DEFAULT_CALM);
        this.activeHopChance = Math.max(0, Math.min(1, params.getDouble("activeHopChance", 0.04)));
        this.hopChance = Math.max(0, Math.min(1, params.getDouble("hopChance", 0.008)));
        // Register so tryThrow knows which items this mob fetches.
        FETCHERS.put(mob, items);
        // Claims movement, look and jump controls.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
    }

    private static Set<String> lower(List<String> raw, List<String> fallback) {
        Set<String> out = new LinkedHashSet<>();
        for (String s : raw.isEmpty() ? fallback : raw) {
            // The fallback applies only to an empty list. A list holding only blanks yields an
            // empty set.
            if (s != null && !s.isBlank()) out.add(s.trim().toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(out);
    }

    private static Set<String> readItems(Params params) {
        Set<String> out = new LinkedHashSet<>();
        for (String raw : params.getStringList("items")) {
            String id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) continue;
            // Bare ids get the "minecraft:" prefix, so "stick" becomes "minecraft:stick". Blank
            // entries never reach the set, so "" never matches.
            out.add(id.indexOf(':') < 0 ? "minecraft:" + id : id);
        }
        if (out.isEmpty()) out.addAll(DEFAULT_ITEMS);
        return Set.copyOf(out);
    }

    private static String idOf(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        class_2960 key = class_7923.field_41178.method_10221(stack.method_7909());
        return key == null ? "" : key.toString();
    }

    /** Item-use interception: throws one of the held item if a living fetcher nearby in this level
     *  wants it. True when thrown. */
    public static boolean tryThrow(class_3218 level, class_1657 player) {
        class_1799 inHand = player.method_6047();
        String id = idOf(inHand);
        // An empty hand or an unregistered item gives "" and never throws.
        if (id.isEmpty()) return false;
        /** Iterating a synchronized map needs its lock. */
        boolean anyFetcher = false;
        synchronized (FETCHERS) {
            for (var e : FETCHERS.entrySet()) {
                class_1308 m = e.getKey();
                // 1024 is a squared distance, so a fetcher must be within 32 blocks of the player.
                if (m != null && m.method_5805() && m.method_37908() == level
                        && e.getValue().contains(id)
                        && m.method_5858(player) <= 1024 && !Riding.isBusy(m)) { anyFetcher = true; break; }
            }
        }
        if (!anyFetcher) return false;
        /** Spawn the thrown copy on the server; creative players keep their item.*/
        class_1799 thrown = inHand.method_46651(1);
        if (!player.method_31549().field_7477) inHand.method_7934(1);
        class_1542 entity = new class_1542(level, player.method_23317(),
                player.method_23320() - 0.15, player.method_23321(), thrown);
        /** Tag as a fetch stick and record who threw it. */
        entity.method_5780(STICK_TAG);
        // findThrown matches this exact string, STICK_TAG + "_owner_" + player UUID, to tie a
        // stick to its thrower.
        entity.method_5780(STICK_TAG + "_owner_" + player.method_5667());
        entity.method_6982(60);
        class_243 look = player.method_5720();
        // Looking straight ahead along +z gives a velocity of (0, 0.15, 1.15). The +0.15 lifts
        // every throw.
        entity.method_18800(look.field_1352 * 1.15, look.field_1351 * 0.9 + 0.15, look.field_1350 * 1.15);
        level.method_8649(entity);
        level.method_8396(null, player.method_24515(),
                class_3417.field_14873, class_3419.field_15248, 0.6f, 0.9f);
        return true;
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        // The full start check runs at most once every 10 ticks. The stop step pushes readyAt
        // further out by the cooldown.
        if (now < readyAt) return false;
        readyAt = now + 10;

        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || CsData.exhausted(mob) || inAggro()) return false;
        // With the default 200 this refuses to start if the mon was hurt in the last 200 ticks.
        if (hurtSince(mob.field_6012 - recentHurtTicks)) return false;

        /** A thrown stick nearby starts the fetch right away. */
        class_1542 thrown = findThrown(null);
        if (thrown != null) { phase = Phase.FETCH; return true; }
        if (!attention) return false;
        class_1657 best = null;
        double bestDist = attentionRange * attentionRange;
        for (class_1657 player : mob.method_37908().method_18456()) {
            if (!Players.isValid(player) || !holding(player)) continue;
            double d = mob.method_5858(player);
            // bestDist starts at attentionRange squared, so only players within attentionRange
            // count. A player exactly at the limit is accepted.
            if (!(d > bestDist) && allowedPlayer(player)) { best = player; bestDist = d; }
        }
        if (best == null) return false;
        thrower = best;
        phase = Phase.WAIT;
        return true;
    }

    /** Finds the nearest tagged stick in range. With {@code by} given, only one that player threw;
     *  otherwise one thrown by a nearby player this mon plays with, who becomes the thrower.
     */
    private class_1542 findThrown(class_1657 by) {
        List<class_1542> sticks = mob.method_37908().method_8390(class_1542.class,
                mob.method_5829().method_1014(range),
                item -> item.method_5805() && item.method_5752().contains(STICK_TAG)
                        && items.contains(idOf(item.method_6983())));
        if (sticks.isEmpty()) return null;
        /** Nearest first. */
        sticks.sort(Comparator.comparingDouble(mob::method_5858));
        for (class_1542 candidate : sticks) {
            if (by != null) {
                if (candidate.method_5752().contains(STICK_TAG + "_owner_" + by.method_5667())) {
                    stick = candidate; return candidate;
                }
                continue;
            }
            for (class_1657 player : mob.method_37908().method_18456()) {
                // range * range * 4 is (2 * range) squared. With the default 20, the thrower must
                // be within 40 blocks.
                if (!Players.isValid(player) || mob.method_5858(player) > range * range * 4) continue;
                if (!candidate.method_5752().contains(STICK_TAG + "_owner_" + player.method_5667())) continue;
                if (!allowedPlayer(player)) continue;
                stick = candidate; thrower = player; return candidate;
            }
        }
        return null;
    }

    private boolean allowedPlayer(class_1657 player) {
        if (view.owned()) {
            Object owner = mob instanceof class_1321 pet ? pet.method_6139() : null;
            // An owned mon whose owner can't be read plays with any player.
            return owner == null || owner.equals(player.method_5667());
        }
        /** Not owned: depends on how the mon feels about the player.*/
        return willingFor(player);
    }

    private boolean holding(class_1657 player) {
        return items.contains(idOf(player.method_6047()))
                || items.contains(idOf(player.method_6079()));
    }

    @Override
    public boolean method_6266() {
        // Any hit recorded after the goal started ends it, whatever the phase.
        if (Riding.isBusy(mob) || inAggro() || hurtSince(startTick)) return false;
        return switch (phase) {
            /** Give up when the player has walked away or stopped playing, or waited out the bit. */
            case WAIT -> ticks <= maxWaitTicks && notHolding <= putAwayTicks
                    && thrower != null && thrower.method_5805()
                    && thrower.method_37908() == mob.method_37908()
                    && Players.isValid(thrower)
                    && mob.method_5858(thrower) <= attentionRange * attentionRange * 4;
            // A fetch that has not reached the stick within 300 ticks is abandoned.
            case FETCH -> ticks <= 300 && stick != null && stick.method_5805();
            case RETURN -> ticks <= 300 && thrower != null && thrower.method_5805()
                    && thrower.method_37908() == mob.method_37908()
                    && mob.method_5858(thrower) <= range * range * 4;
        };
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        ticks = 0;
        notHolding = 0;
        startTick = mob.field_6012;
        carried = class_1799.field_8037;
        // Marked busy for 300 ticks at start, then refreshed to 40 every tick while running.
        CsData.markBusy(mob, 300);
        /** Keep the pokemon brain from steering the mob while the goal runs. */
        CobblemonBridge.holdBrainMovement(mob, BRAIN_HOLD_TICKS);
        if (phase == Phase.WAIT) {
            // The first tilt comes 10 to 29 ticks into waiting.
            nextTilt = 10 + mob.method_6051().method_43048(20);
            hopPerTick = hopChanceFor();
            mob.method_5942().method_6335(thrower, attentionSpeed);
        } else {
            beginFetch();
        }
    }

    /**
     * Resets ticks so the 300-tick fetch limit counts from the throw. Also clears any tilt and
     * restarts acceleration from minSpeed.
     */
    private void beginFetch() {
        phase = Phase.FETCH;
        ticks = 0;
        currentSpeed = minSpeed;
        Anim.tilt(mob, 0, 0);
        Sprint.begin(mob);
        mob.method_5942().method_6335(stick, Sprint.nav(mob, currentSpeed));
    }

    private double hopChanceFor() {
        String nature = CobblemonBridge.nature(mob);
        int colon = nature.indexOf(':');
        // A namespaced nature such as "ns:calm" is compared as "calm".
        if (colon >= 0) nature = nature.substring(colon + 1);
        if (calmNatures.contains(nature)) return 0;
        return activeNatures.contains(nature) ? activeHopChance : hopChance;
    }

    @Override
    public void method_6268() {
        ticks++;
        CsData.markBusy(mob, 40);
        // On a non-server level only ticks and the busy mark advance.
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        CobblemonBridge.holdBrainMovement(mob, BRAIN_HOLD_TICKS);
        switch (phase) {
            case WAIT -> tickWait();
            case FETCH -> tickFetch(level);
            case RETURN -> tickReturn(level);
        }
    }

    /** Waits near the thrower, watching them, until they throw. */
    private void tickWait() {
        if (thrower == null) return;
        /** The thrower threw a stick. */
        if (ticks % 3 == 0 && findThrown(thrower) != null) {
            beginFetch();
            return;
        }
        /** Count ticks the thrower isn't holding a fetch item.*/
        notHolding = holding(thrower) ? 0 : notHolding + 1;
        mob.method_5988().method_6226(thrower, 30.0f, 30.0f);
        double dist = mob.method_5858(thrower);
        double near = waitDistance * waitDistance;
        // Hysteresis: the mon follows only beyond waitDistance + 1 and stops only within
        // waitDistance. With 2.5 it follows past 3.5 blocks, stops inside 2.5, and between the two
        // keeps whatever it was doing.
        if (dist > (waitDistance + 1) * (waitDistance + 1)) {
            /** Too far: follow the thrower.*/
            if (ticks % 10 == 0 || mob.method_5942().method_6357()) {
                mob.method_5942().method_6335(thrower, attentionSpeed);
            }
            return;
        }
        if (dist <= near) mob.method_5942().method_6340();
        /** Occasional head tilt to a random side. */
        if (--nextTilt <= 0 && tiltDegrees > 0) {
            float side = mob.method_6051().method_43056() ? 1 : -1;
            Anim.tilt(mob, side * tiltDegrees, tiltTicks);
            nextTilt = tiltTicks + tiltMinGap + mob.method_6051().method_43048(tiltMaxGap - tiltMinGap + 1);
        }
        /** Random hops, more likely for active natures. */
        if (hopPerTick > 0 && mob.method_24828() && mob.method_6051().method_43058() < hopPerTick) {
            mob.method_5993().method_6233();
        }
    }

    private void tickFetch(class_3218 level) {
        // The step is (maxSpeed - minSpeed) / accelerationTicks. With the defaults, (1.1 - 0.55) /
        // 30 ≈ 0.018 per tick, capped at targetSpeed.
        currentSpeed = Math.min(targetSpeed(), currentSpeed + (maxSpeed - minSpeed) / accelerationTicks);
        Sprint.refresh(mob, currentSpeed);
        if (stick == null || !stick.method_5805()) return;
        boolean repath = ticks % 10 == 0 || (ticks % 3 == 0 && mob.method_5942().method_6357());
        mob.method_5988().method_6226(stick, 30.0f, 30.0f);
        if (repath) mob.method_5942().method_6335(stick, Sprint.nav(mob, currentSpeed));
        if (mob.method_5858(stick) <= 2.5) {
            // Copy the stack before discarding the item entity, which would otherwise take the
            // stack with it.
            carried = stick.method_6983().method_46651(1);
            stick.method_31472();
            /** Carry it visibly on the way back.*/
            showInMouth(carried);
            phase = Phase.RETURN;
            ticks = 0;
            level.method_8396(null, mob.method_24515(), class_3417.field_15197,
                    class_3419.field_15254, 0.7f, 1.1f);
            if (thrower != null) mob.method_5942().method_6335(thrower, Sprint.nav(mob, currentSpeed));
        }
    }

    private void tickReturn(class_3218 level) {
        currentSpeed = Math.min(targetSpeed(), currentSpeed + (maxSpeed - minSpeed) / accelerationTicks);
        Sprint.refresh(mob, currentSpeed);
        if (thrower == null) return;
        boolean repath = ticks % 10 == 0 || (ticks % 3 == 0 && mob.method_5942().method_6357());
        mob.method_5988().method_6226(thrower, 30.0f, 30.0f);
        // 4.0 is a squared distance, 2 blocks. Inside it the mon stops and drops the stick rather
        // than repathing.
        if (repath && mob.method_5858(thrower) > 4.0) mob.method_5942().method_6335(thrower, Sprint.nav(mob, currentSpeed));
        if (mob.method_5858(thrower) <= 4.0) {
            mob.method_5942().method_6340();
            
            /** Drop the stick at the thrower's feet, reported as the "fetch_stick" action. */
            InstinctEvents.action(mob, "fetch_stick", () -> {
                dropStick(level);
                level.method_8396(null, mob.method_24515(), class_3417.field_14724,
                        class_3419.field_15254, 0.8f, 1.25f);
                level.method_14199(class_2398.field_11201, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(),
                        3, 0.2, 0.2, 0.2, 0.02);
            });
            /** Go back to waiting while the thrower still holds an item, otherwise end the goal now. */
            if (attention && holding(thrower)) {
                phase = Phase.WAIT;
                ticks = 0;
                notHolding = 0;
                nextTilt = 10 + mob.method_6051().method_43048(20);
                hopPerTick = hopChanceFor();
                Sprint.end(mob);
            } else {
                // Any value above 300 fails the RETURN check in the continue test, so this ends
                // the goal on the next check, and the stop step then runs and starts the cooldown.
                ticks = 100000;
            }
        }
    }

    /** In aggro: has a target, is engaged, or its brain remembers an attack target.*/
    private boolean inAggro() {
        if (mob.method_5968() != null || CsData.engaged(mob) || FightOrFlightCompat.isEngaged(mob)) return true;
        try {
            class_4095<?> brain = mob.method_18868();
            // A failing brain query counts as not in aggro rather than aborting the check.
            return brain.method_18896(class_4140.field_22355) || brain.method_18896(class_4140.field_22333);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Polls the last-hurt timestamp while an attacker is known and checks it against {@code sinceTick}.*/
    private boolean hurtSince(int sinceTick) {
        if (mob.method_6065() != null) hurtAt = mob.method_6117();
        // hurtAt only updates while an attacker is known, and 0 counts as never hurt. A hit with
        // no attacker on record is not seen.
        return hurtAt > 0 && hurtAt >= sinceTick;
    }

    /** Willing when calm around the player, or when the mon has none of the flee instincts. */
    private boolean willingFor(class_1657 player) {
        if (Friendship.calmAround(mob, player)) return true;
        for (String id : BehaviorTracker.idsFor(mob)) {
            if (fleeInstincts.contains(id)) return false;
        }
        return true;
    }

    private double targetSpeed() {
        double factor = switch (speedMode) {
            case "fixed" -> 1.0;
            // The size is clamped to 0.25..4 before the square root, so the factor is 0.5..2.
            case "size" -> Math.sqrt(Math.max(0.25, Math.min(4.0, mob.method_17681())));
            // The factor runs from 0.75 to 1.25. With a stat of 100 and the reference 200 it is
            // 1.0, so speed 0.9 stays 0.9 inside [0.55, 1.1].
            default -> 0.75 + Math.min(1.0, CobblemonBridge.speedStat(mob, 70) / speedStatRef) * 0.5;
        };
        // The result always lies in [minSpeed, maxSpeed]. The constructor keeps maxSpeed >=
        // minSpeed.
        return Math.max(minSpeed, Math.min(maxSpeed, speed * factor));
    }

    @Override
    public void method_6270() {
        // Ending mid-return still drops the carried stick, so it is never lost.
        if (mob.method_37908() instanceof class_3218 level) dropStick(level);
        Anim.tilt(mob, 0, 0);
        stick = null;
        thrower = null;
        phase = Phase.FETCH;
        mob.method_5942().method_6340();
        Sprint.end(mob);
        CsData.clearBusy(mob);
        // The cooldown is at least 40 ticks before the next start check.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        /** Drop any carried stick so it isn't lost when the goal is torn down. */
        if (mob.method_37908() instanceof class_3218 level) dropStick(level);
        Sprint.end(mob);
        CsData.clearBusy(mob);
        FETCHERS.remove(mob, items);
    }

    /** Put a copy of the stick in the mob's main hand for the walk back, remembering what was there. */
    private void showInMouth(class_1799 stack) {
        previousHand = mob.method_5998(class_1268.field_5808);
        shownInMouth = stack.method_7972();
        mob.method_6122(class_1268.field_5808, shownInMouth);
        /** The shown copy never drops on death.*/
        mob.method_5946(class_1304.field_6173, 0.0f);
    }

    private void dropStick(class_3218 level) {
        if (shownInMouth != null) {
            /** Only revert if we're still the one holding it, something else may have taken the hand. */
            if (mob.method_5998(class_1268.field_5808) == shownInMouth) {
                mob.method_6122(class_1268.field_5808, previousHand);
                mob.method_5946(class_1304.field_6173, 0.085f);
            }
            shownInMouth = null;
            previousHand = class_1799.field_8037;
        }
        // The carried stack is cleared before the drop spawns, so the stop step and cleanup both
        // calling this never drop the stick twice.
        if (carried.method_7960()) return;
        class_1799 dropped = carried;
        carried = class_1799.field_8037;
        class_1542 drop = new class_1542(level, mob.method_23317(),
                mob.method_23320() - 0.15, mob.method_23321(), dropped);
        drop.method_6988();
        EndOfTick.add(level, drop);
    }
}
