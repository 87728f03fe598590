/*
 * Runs a wild Pokemon's gathering session as a mob goal. A start check, run at most every
 * checkIntervalTicks, filters on ownership, riding, targets, dimension, weather, the session day,
 * the time window, the region calendar, distance and group size, then fixes the rally at the
 * surface. Starting seeds a per-UUID orbit and claims Flight; each tick steers to a point
 * hoverHeight above the rally (GO), then circles it while sowing (CIRCLE). Stopping releases
 * Flight and records the day, so the next start needs a new day. A demo rally replaces the
 * calendar with a fixed spot and a time limit.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.BlockEdits;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Flight;
import com.torrador.util.GatherCalendar;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2256;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

// "gathering" — wild Pokemon of a species meet at a rally spot and circle above it.
//
// GatherCalendar decides per region and day whether a gathering happens and where its rally
// spot is. On such a day, during the daytime window, a Pokemon within joinRange of the spot —
// with enough of its group nearby — flies there. Each Pokemon joins at most one session per
// gather day.
//
// On site each one orbits the spot on its own path while periodically sowing plants, and now
// and then a sapling, on the ground around it. Movement goes through Flight, claimed while the
// goal runs and released when it stops.
public final class GatheringGoal extends class_1352 implements CleanupAware {
    /**
     * At 20 ticks a second this is four seconds of Flight reporting no progress before the session
     * is marked finished.
     */
    private static final int STUCK_LIMIT_TICKS = 80;
    /**
     * Used both as Flight's arrival radius and as the distance at which GO switches to CIRCLE.
     */
    private static final double ARRIVE_RADIUS = 6.0;

    private enum Phase { GO, CIRCLE }

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final int regionSize;
    private final int minIntervalDays;
    private final int maxIntervalDays;
    /**
     * Start of the daily window, compared against time of day mod 24000; with defaults the window
     * is [1000, 10000).
     */
    private final int startTick;
    private final int durationTicks;
    private final double joinRange;
    private final int minGroup;
    private final boolean requireClear;
    private final List<String> dimensions;
    private final int checkIntervalTicks;
    private final double flySpeed;
    private final double acceleration;
    private final double hoverHeight;
    private final double orbitRadiusMin;
    private final double orbitRadiusMax;
    private final double sowRadius;
    private final int sowIntervalTicks;
    private final double sowChance;
    private final double treeChance;
    private final int maxSows;
    private final List<class_2248> plants = new ArrayList<>();
    private final List<class_2248> saplings = new ArrayList<>();
    private final Set<String> speciesGroup;
    private final List<String> animation;
    /**
     * Null unless both demoRallyX and demoRallyZ are present; its y is the mob's y at construction
     * but is replaced by the surface height when a session starts.
     */
    private final class_2338 demoRally;
    private final Flight flight = new Flight();

    /**
     * Reset to GO on each start; moves to CIRCLE only in the tick method, never back.
     */
    private Phase phase = Phase.GO;
    /**
     * Set only by a successful start check, always at the surface top of its column; null until
     * the first session.
     */
    private class_2338 rally;
    /**
     * Orbit centre height: rally y plus hoverHeight, fixed for the whole session.
     */
    private double centerY;
    /**
     * Game time before which the start check returns false; set before any other check, so failed
     * checks are throttled too.
     */
    private long nextCheck;
    /**
     * MIN_VALUE stands for no session yet, since it never equals a real gather day.
     */
    private long lastSessionDay = Long.MIN_VALUE;
    private long sessionDay;
    /**
     * Game time the current phase began; the orbit angle, bob and sow timing are all measured from
     * it.
     */
    private long stateAt;
    private int sown;
    /**
     * Set when Flight is stuck; makes the continue check fail so the goal stops.
     */
    private boolean finished;
    /**
     * Guards release so Flight is released once per claim, whether stop or an outside cleanup runs
     * first.
     */
    private boolean flightClaimed;

    // Per-Pokemon orbit, seeded from its UUID: its own radius, phase, speed and direction.
    private double myRadius;
    private double myPhase;
    private double mySpeed;
    private double myBob;

    private long demoUntil;

    public GatheringGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        // Lower bounds keep the region, window and ranges from collapsing; for example
        // durationTicks below 600 becomes 600.
        this.regionSize = Math.max(32, params.getInt("regionSize", 96));
        this.minIntervalDays = Math.max(1, params.getInt("minIntervalDays", 30));
        this.maxIntervalDays = Math.max(minIntervalDays, params.getInt("maxIntervalDays", 50));
        this.startTick = Math.max(0, params.getInt("startTick", 1000));
        this.durationTicks = Math.max(600, params.getInt("durationTicks", 9000));
        this.joinRange = Math.max(8.0, params.getDouble("joinRange", 64.0));
        this.minGroup = Math.max(1, params.getInt("minGroup", 2));
        this.requireClear = params.getBoolean("requireClear", true);
        this.dimensions = params.getStringList("dimensions");
        this.checkIntervalTicks = Math.max(20, params.getInt("checkIntervalTicks", 100));
        this.flySpeed = Math.max(0.05, params.getDouble("flySpeed", 0.2));
        this.acceleration = Math.max(0.01, params.getDouble("acceleration", 0.04));
        this.hoverHeight = params.getDouble("hoverHeight", 3.5);
        this.orbitRadiusMin = Math.max(0.5, params.getDouble("orbitRadiusMin", 1.5));
        this.orbitRadiusMax = Math.max(orbitRadiusMin, params.getDouble("orbitRadiusMax", 5.0));
        this.sowRadius = Math.max(2.0, params.getDouble("sowRadius", 7.0));
        this.sowIntervalTicks = Math.max(10, params.getInt("sowIntervalTicks", 60));
        this.sowChance = params.getDouble("sowChance", 0.6);
        this.treeChance = params.getDouble("treeChance", 0.04);
        this.maxSows = Math.max(0, params.getInt("maxSowsPerSession", 30));
        this.speciesGroup = params.getStringSet("groupSpecies");
        // Unknown ids, air and duplicates are dropped, so either list may end up empty.
        for (String id : params.getStringList("plants")) {
            addBlock(plants, id);
        }
        for (String id : params.getStringList("saplings")) {
            addBlock(saplings, id);
        }
        this.animation = Anim.namesFor("gathering", params);
        this.demoRally = params.raw().has("demoRallyX") && params.raw().has("demoRallyZ")
                ? class_2338.method_49637(params.getDouble("demoRallyX", 0.0), mob.method_23318(),
                        params.getDouble("demoRallyZ", 0.0))
                : null;
        // The goal takes the movement and look controls while it runs.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    private static void addBlock(List<class_2248> into, String id) {
        class_2960 key = class_2960.method_12829(id);
        // tryParse yields null for a malformed id; the registry check skips ids that name no
        // block.
        if (key == null || !class_7923.field_41175.method_10250(key)) {
            return;
        }
        class_2248 block = class_7923.field_41175.method_10223(key);
        if (block != class_2246.field_10124 && !into.contains(block)) {
            into.add(block);
        }
    }

    @Override
    public boolean method_6264() {
        if (!(mob.method_37908() instanceof class_3218 level)) {
            return false;
        }
        long now = level.method_8510();
        if (now < nextCheck) {
            return false;
        }
        // The entity id mod 20 staggers checks, so mobs spawned together do not all test on the
        // same tick.
        nextCheck = now + checkIntervalTicks + mob.method_5628() % 20;

        if (wildOnly && view.owned()) {
            return false;
        }
        // No start while riding or ridden, while having a target, or while engaged elsewhere.
        if (Riding.isBusy(mob) || mob.method_5765() || mob.method_5968() != null
                || CsData.engaged(mob)) {
            return false;
        }
        // The demo path runs before the dimension, weather, day and window checks, so it skips
        // them all, including the once-per-day rule.
        if (demoRally != null) {
            return demoStart(level);
        }
        if (!dimensions.isEmpty() && !dimensions.contains(level.method_27983().method_29177().toString())) {
            return false;
        }
        if (requireClear && (level.method_8419() || level.method_8546())) {
            return false;
        }

        long day = GatherCalendar.day(level);
        if (day == lastSessionDay) {
            return false;
        }

        // floorMod keeps the time of day in 0..23999; a time of 24500 gives 500, before the
        // default window.
        long inDay = Math.floorMod(level.method_8532(), 24000L);
        if (inDay < startTick || inDay >= startTick + durationTicks) {
            return false;
        }

        // Region coordinates come from the mob's own block, so the rally belongs to the region the
        // mob stands in.
        int cx = GatherCalendar.region(mob.method_24515().method_10263(), regionSize);
        int cz = GatherCalendar.region(mob.method_24515().method_10260(), regionSize);
        if (!GatherCalendar.isEventDay(level.method_27983(), cx, cz, day, minIntervalDays, maxIntervalDays)) {
            return false;
        }

        class_2338 spot = GatherCalendar.rally(level.method_27983(), cx, cz, regionSize);
        double dx = mob.method_23317() - spot.method_10263();
        double dz = mob.method_23321() - spot.method_10260();
        // Squared comparison avoids a root; with joinRange 64 a horizontal squared distance over
        // 4096 fails.
        if (dx * dx + dz * dz > joinRange * joinRange) {
            return false;
        }
        // An unloaded rally column could not be measured for its surface height or sown.
        if (!level.method_22340(spot)) {
            return false;
        }
        if (minGroup > 1 && groupNear(level, spot) < minGroup) {
            return false;
        }
        // Only x and z come from the calendar; y becomes the surface top from the heightmap.
        rally = level.method_8598(class_2902.class_2903.field_13203, spot);
        sessionDay = day;
        return true;
    }

    // The demo rally skips the gather calendar and runs for durationTicks from its start.
    private boolean demoStart(class_3218 level) {
        double dx = mob.method_23317() - demoRally.method_10263();
        double dz = mob.method_23321() - demoRally.method_10260();
        if (dx * dx + dz * dz > joinRange * joinRange || !level.method_22340(demoRally)) {
            return false;
        }
        if (minGroup > 1 && groupNear(level, demoRally) < minGroup) {
            return false;
        }
        rally = level.method_8598(class_2902.class_2903.field_13203, demoRally);
        sessionDay = GatherCalendar.day(level);
        // The demo session ends by this game time rather than by the daily window.
        demoUntil = level.method_8510() + durationTicks;
        return true;
    }

    @Override
    public boolean method_6266() {
        if (finished || rally == null || !(mob.method_37908() instanceof class_3218 level)) {
            return false;
        }
        if (Riding.isBusy(mob) || mob.method_5968() != null || CsData.engaged(mob)
                || mob.field_6235 > 0) {
            return false;
        }
        if (demoRally != null) {
            return level.method_8510() < demoUntil;
        }
        if (requireClear && (level.method_8419() || level.method_8546())) {
            return false;
        }
        long inDay = Math.floorMod(level.method_8532(), 24000L);
        // A new day or leaving the window ends the session even mid-orbit.
        return GatherCalendar.day(level) == sessionDay && inDay >= startTick && inDay < startTick + durationTicks;
    }

    @Override
    public boolean method_38846() {
        // Ticking every game tick is needed: sowing and particles fire on exact modulo matches of
        // elapsed time, which skipped ticks could miss.
        return true;
    }

    @Override
    public void method_6269() {
        finished = false;
        sown = 0;
        phase = Phase.GO;
        stateAt = mob.method_37908().method_8510();
        centerY = rally.method_10264() + hoverHeight;
        // Seeding from the UUID gives the same Pokemon the same radius, phase, speed and direction
        // every session.
        class_5819 r = class_5819.method_43049(mob.method_5667().getLeastSignificantBits()
                ^ mob.method_5667().getMostSignificantBits());
        myRadius = orbitRadiusMin + r.method_43058() * (orbitRadiusMax - orbitRadiusMin);
        myPhase = r.method_43058() * Math.PI * 2.0;
        // Angular speed is 0.035 to 0.065 radians per tick in a random direction, so one lap takes
        // about 97 to 180 ticks.
        mySpeed = (0.035 + r.method_43058() * 0.03) * (r.method_43056() ? 1.0 : -1.0);
        // Bob rate 0.08 to 0.14 gives a vertical sway of ±0.6 with a period of about 45 to 79
        // ticks.
        myBob = 0.08 + r.method_43058() * 0.06;
        flight.reset();
        // Flight is reset before being claimed so no steering state from an earlier session
        // carries over.
        Flight.claim(mob);
        flightClaimed = true;
        BehaviorIcons.show(mob);
        Anim.play(mob, animation);
    }

    @Override
    public void method_6268() {
        if (rally == null || !(mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        long now = level.method_8510();
        class_243 center = new class_243(rally.method_10263() + 0.5, centerY, rally.method_10260() + 0.5);
        if (phase == Phase.GO) {
            flight.steer(mob, center, flySpeed, acceleration, ARRIVE_RADIUS);
            if (mob.method_19538().method_1022(center) <= ARRIVE_RADIUS) {
                // The switch happens after steering, so the first orbit step and first sow check
                // come on later ticks; the first sow is at elapsed sowIntervalTicks.
                phase = Phase.CIRCLE;
                stateAt = now;
            }
        } else {
            double angle = myPhase + (now - stateAt) * mySpeed;
            double bob = Math.sin((now - stateAt) * myBob) * 0.6;
            // The target moves around the centre each tick; Flight steers toward it with a 2-block
            // arrival radius rather than being placed on it.
            class_243 spot = center.method_1031(Math.cos(angle) * myRadius, bob, Math.sin(angle) * myRadius);
            flight.steer(mob, spot, flySpeed, acceleration, 2.0);
            if ((now - stateAt) % sowIntervalTicks == 0) {
                sow(level);
            }
            // Once a second, offset by entity id, one particle marks each circling Pokemon.
            if (now % 20 == mob.method_5628() % 20) {
                level.method_14199(class_2398.field_11211, mob.method_23317(), mob.method_23318() + 0.3,
                        mob.method_23321(), 1, 0.2, 0.2, 0.2, 0.0);
            }
        }
        if (flight.stuckTicks() > STUCK_LIMIT_TICKS) {
            finished = true;
        }
    }

    @Override
    public void method_6270() {
        cleanup();
        // Recording the day here makes a session that ends early still count for that day.
        lastSessionDay = sessionDay;
        // A full interval passes before the next start check.
        nextCheck = mob.method_37908().method_8510() + checkIntervalTicks;
    }

    @Override
    public void cleanup() {
        if (flightClaimed) {
            Flight.release(mob);
            flightClaimed = false;
        }
    }

    // Plant one block from the plant list near the rally spot — or, rarely, a sapling. Only onto
    // dirt-like ground, and only where the spot is empty or replaceable and free of fluid.
    private void sow(class_3218 level) {
        if (sown >= maxSows || (plants.isEmpty() && saplings.isEmpty())) {
            return;
        }
        class_5819 random = level.method_8409();
        if (random.method_43058() >= sowChance) {
            return;
        }
        double angle = random.method_43058() * Math.PI * 2.0;
        // The square root spreads points evenly over the disc area; a roll of 0.25 lands at half
        // of sowRadius.
        double distance = Math.sqrt(random.method_43058()) * sowRadius;
        class_2338 column = class_2338.method_49637(rally.method_10263() + 0.5 + Math.cos(angle) * distance,
                rally.method_10264(), rally.method_10260() + 0.5 + Math.sin(angle) * distance);
        if (!level.method_22340(column)) {
            return;
        }
        // The surface position over the chosen column is where the plant would go, with the block
        // beneath it as soil.
        class_2338 pos = level.method_8598(class_2902.class_2903.field_13203, column);
        class_2680 below = level.method_8320(pos.method_10074());
        if (!below.method_26164(class_3481.field_29822) && !below.method_27852(class_2246.field_28681)) {
            return;
        }
        class_2680 at = level.method_8320(pos);
        // The target must be air or replaceable, and waterlogged or fluid spots are rejected.
        if (!(at.method_26215() || at.method_45474()) || !at.method_26227().method_15769()) {
            return;
        }

        boolean tree = !saplings.isEmpty() && random.method_43058() < treeChance;
        // With no plants listed, saplings are the pool but tree stays false unless the treeChance
        // roll hit, so those saplings get no bonemeal.
        List<class_2248> pool = tree || plants.isEmpty() ? saplings : plants;
        if (pool.isEmpty()) {
            return;
        }
        class_2680 plant = pool.get(random.method_43048(pool.size())).method_9564();
        // Both the block's placement rule and the state property check must pass, or the attempt
        // is dropped without counting.
        if (!plant.method_26184(level, pos) || plant.method_28498(class_2741.field_12533)) {
            return;
        }
        // The plant must pass the block edit permission check before it is placed.
        if (!BlockEdits.allow(level, mob, pos, plant)) {
            return;
        }
        // Flag 3 notifies neighbours and sends the change to clients; only a successful placement
        // counts toward maxSows.
        level.method_8652(pos, plant, 3);
        sown++;
        level.method_14199(class_2398.field_11211, pos.method_10263() + 0.5, pos.method_10264() + 0.4,
                pos.method_10260() + 0.5, 6, 0.3, 0.2, 0.3, 0.0);
        level.method_8396(null, pos, class_3417.field_26980, class_3419.field_15254, 0.4f, 1.6f);

        // A fresh sapling gets up to three bonemeal attempts on the spot.
        if (tree) {
            for (int i = 0; i < 3; i++) {
                class_2680 state = level.method_8320(pos);
                if (!(state.method_26204() instanceof class_2256 sapling) || !sapling.method_9651(
                        level, pos, state, false)) {
                    // The loop ends once the block is no longer a fertilizable sapling, for
                    // example after it has grown into a tree.
                    break;
                }
                if (sapling.method_9650(level, random, pos, state)) {
                    sapling.method_9652(level, random, pos, state);
                }
            }
            level.method_20290(1505, pos, 0);
        }
    }

    // Wild Pokemon within joinRange of the rally spot that share a species id. An explicit
    // species list narrows the group; otherwise the mob's own species ids are used.
    private int groupNear(class_3218 level, class_2338 spot) {
        // The box extends joinRange horizontally and 48 blocks vertically around the rally; the
        // mob itself is counted when it falls inside, so minGroup 2 needs one other match.
        class_238 box = new class_238(spot).method_1009(joinRange, 48.0, joinRange);
        Set<String> ids = speciesGroup.isEmpty() ? CobblemonBridge.speciesIds(mob) : speciesGroup;
        return level.method_8390(class_1308.class, box,
                m -> m.method_5805() && CobblemonBridge.isPokemon(m) && !CobblemonBridge.isOwned(m)
                        && CobblemonBridge.speciesIds(m).stream().anyMatch(ids::contains)
        ).size();
    }
}
