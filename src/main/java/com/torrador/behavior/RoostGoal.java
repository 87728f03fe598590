/*
 * Lets a mob fly up to the underside of a sturdy, dark, sheltered block and hang there until it
 * wakes. The check method picks and reserves a spot, either right after spawning (teleporting
 * straight onto it), on a random timed check, or when a forced trigger is armed. Ticks then run
 * the RISE, HANG and LEAVE phases in turn, and stopping or cleanup releases the spot and undoes
 * every hanging change. Two static collections shared by all instances hold the reservation owner
 * of each spot and the mobs currently hanging.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CleanupAware;
import com.torrador.core.Dormancy;
import com.torrador.core.ForceTrigger;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Anim;
import com.torrador.util.BlockScan;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.StateMarks;
import com.torrador.util.VisualState;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1313;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

public final class RoostGoal extends class_1352 implements CleanupAware {
    // Roost spots currently reserved, keyed by position.
    private static final Map<class_2338, class_1308> CLAIMED = new HashMap<>();
    // Mobs that are hanging at their spot right now.
    private static final Set<class_1308> ROOSTING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Entity tag set only when the sleep status was actually applied, so it marks exactly the mobs
     * whose sleep must be undone.
     */
    public static final String SLEEP_TAG = "torrador_roost_sleep";
    /**
     * A RISE phase ends after more than this many ticks in which the mob made too little progress.
     */
    private static final int STUCK_LIMIT_TICKS = 40;

    private enum Phase {RISE, HANG, LEAVE}

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final String timeOfDay;
    private final int checkIntervalTicks;
    private final double chance;
    private final boolean snapOnSpawn;
    private final int spawnSearchRadius;
    private final int searchRadius;
    private final int maxSearchHeight;
    private final int maxLight;
    private final boolean requireNoSky;
    private final double flySpeed;
    private final int approachTicks;
    private final int minTicks;
    private final int maxTicks;
    private final int cooldownTicks;
    private final double wakeRange;
    private final double noiseRange;
    private final boolean ignoreSneaking;
    private final double randomWakeChance;
    private final double swoopChance;
    private final double swoopSpeed;
    private final boolean sleepStatus;
    private final float pitch;
    private final double riseFactor;
    private final int pulseTicks;
    private final boolean icon;
    private final boolean posedHang;
    private final List<String> animation;

    private Phase phase = Phase.RISE;
    private class_2338 spot;
    private double anchorX;
    private double anchorZ;
    private double hangY;
    private int phaseTicks;
    private int stuckTicks;
    private int checkTimer;
    private int cooldown;
    private boolean snapPending = true;
    private boolean snapping;
    private boolean finished;
    private boolean dormantEntered;
    private long endsAt;
    private class_1657 waker;
    private boolean forcedHang;

    public RoostGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.timeOfDay = params.getString("timeOfDay", "day");
        this.checkIntervalTicks = Math.max(20, params.getInt("checkIntervalTicks", 100));
        this.chance = params.getDouble("chance", 0.5);
        this.snapOnSpawn = params.getBoolean("snapOnSpawn", true);
        this.spawnSearchRadius = Math.max(2, params.getInt("spawnSearchRadius", 12));
        this.searchRadius = Math.max(2, params.getInt("searchRadius", 10));
        this.maxSearchHeight = Math.max(2, params.getInt("maxSearchHeight", 12));
        // Clamped to 0..15, the span of block light levels.
        this.maxLight = Math.max(0, Math.min(15, params.getInt("maxLight", 7)));
        this.requireNoSky = params.getBoolean("requireNoSky", true);
        this.flySpeed = Math.max(0.02, params.getDouble("flySpeed", 0.12));
        this.approachTicks = Math.max(20, params.getInt("approachTicks", 200));
        this.minTicks = Math.max(200, params.getInt("minTicks", 2400));
        // Kept at least minTicks so the random bound in beginHang is always positive.
        this.maxTicks = Math.max(this.minTicks, params.getInt("maxTicks", 12000));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 1200));
        this.wakeRange = Math.max(0, params.getDouble("wakeRange", 5.0));
        // Kept at least wakeRange, so the sprint-hearing radius never falls inside the close-wake
        // radius.
        this.noiseRange = Math.max(this.wakeRange, params.getDouble("noiseRange", 10.0));
        this.ignoreSneaking = params.getBoolean("ignoreSneaking", true);
        this.randomWakeChance = Math.max(0, params.getDouble("randomWakeChance", 0.002));
        this.swoopChance = Math.max(0, Math.min(1, params.getDouble("swoopChance", 0.5)));
        this.swoopSpeed = Math.max(0.1, params.getDouble("swoopSpeed", 0.9));
        this.sleepStatus = params.getBoolean("sleepStatus", true);
        this.pitch = (float) params.getDouble("pitch", 180.0);
        this.riseFactor = params.getDouble("riseFactor", 1.0);
        this.pulseTicks = Math.max(20, params.getInt("pulseTicks", 100));
        this.icon = params.getBoolean("icon", false);
        this.posedHang = params.getBoolean("posedHang", false);
        this.animation = Anim.namesFor("roost", params);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407,
                class_1352.class_4134.field_18406));
    }

    /**
     * Lets other code see whether a mob is hanging right now, across every goal instance.
     */
    public static boolean isRoosting(class_1308 mob) {
        return ROOSTING.contains(mob);
    }

    /**
     * The sleep tag outlives a reload, while the dormancy and hold state do not, so a tagged mob
     * loaded from disk is taken out of sleep here.
     */
    public static void repairOnLoad(class_1308 mob) {
        if (!mob.method_5752().contains(SLEEP_TAG)) {
            return;
        }
        mob.method_5738(SLEEP_TAG);
        CobblemonBridge.setSleepStatus(mob, false);
    }

    @Override
    public boolean method_6264() {
        // This check decrements checkTimer by one per call, so it is reset to half the tick
        // interval; cooldown drops by two per call in the same way.
        if (this.cooldown > 0) {
            this.cooldown -= 2;
            return false;
        }
        // Refuses while owned, wet, burning, busy with riding, or while it has a target or an
        // attacker.
        if (this.wildOnly && this.view.owned()) {
            return false;
        }
        if (Riding.isBusy(this.mob) || this.mob.method_5799() || this.mob.method_5809()) {
            return false;
        }
        if (this.mob.method_5968() != null || this.mob.method_6065() != null) {
            return false;
        }
        // A forced hang skips the time-of-day rule and the random roll, and uses the wider spawn
        // radius. It also spends the spawn snap, so a later timed check cannot teleport the mob.
        this.forcedHang = ForceTrigger.armed(this.mob, "roost");
        if (this.forcedHang) {
            this.snapPending = false;
            // Returns false when no scan budget is left this tick; the spot search is only run
            // after a successful reserve.
            if (!BlockScan.reserveScan()) {
                return false;
            }
            this.spot = findSpot(this.spawnSearchRadius);
            if (this.spot != null && claim()) {
                return true;
            }
            this.spot = null;
            return false;
        }
        if (!this.timeAllows()) {
            return false;
        }

        // The first check after spawning may place the mob straight onto a nearby roost.
        if (this.snapPending) {
            this.snapPending = false;
            if (this.snapOnSpawn
                    && Players.nearest(this.mob, this.wakeRange * 1.5) == null
                    && BlockScan.reserveScan()) {
                this.spot = findSpot(this.spawnSearchRadius);
                if (this.spot != null && claim()) {
                    this.snapping = true;
                    return true;
                }
                this.spot = null;
            }
        }

        if (--this.checkTimer > 0) {
            return false;
        }
        this.checkTimer = this.checkIntervalTicks / 2;
        // With chance 0.5, about half of the timed checks go on to look for a spot.
        if (this.mob.method_6051().method_43058() >= this.chance) {
            return false;
        }
        if (Players.nearest(this.mob, this.wakeRange * 1.5) != null) {
            return false;
        }
        if (!BlockScan.reserveScan()) {
            return false;
        }
        this.spot = findSpot(this.searchRadius);
        if (this.spot != null && claim()) {
            return true;
        }
        this.spot = null;
        return false;
    }

    /**
     * Runs until a phase sets finished, which happens in RISE on failure and in LEAVE on landing
     * or timeout.
     */
    @Override
    public boolean method_6266() {
        return !this.finished;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        this.finished = false;
        this.phaseTicks = 0;
        this.stuckTicks = 0;
        this.waker = null;
        // Anchors to the block centre. For example, spot x 10 gives 10.5.
        this.anchorX = this.spot.method_10263() + 0.5;
        this.anchorZ = this.spot.method_10260() + 0.5;
        // Hang directly beneath the roost block.
        this.hangY = this.spot.method_10264() - this.mob.method_17682();
        this.mob.method_5942().method_6340();
        CobblemonBridge.setFlying(this.mob, true);
        this.mob.method_5875(true);
        // A spawn snap teleports straight to the anchor with a random yaw and skips RISE.
        if (this.snapping) {
            this.snapping = false;
            this.mob.method_5808(this.anchorX, this.hangY, this.anchorZ,
                    this.mob.method_6051().method_43057() * 360f, 0f);
            beginHang();
            return;
        }
        this.phase = Phase.RISE;
    }

    @Override
    public void method_6268() {
        this.phaseTicks++;
        switch (this.phase) {
            case RISE -> tickRise();
            case HANG -> tickHang();
            case LEAVE -> tickLeave();
        }
    }

    /**
     * Always releases the spot and undoes the hang, then starts the cooldown so the mob does not
     * roost again at once.
     */
    @Override
    public void method_6270() {
        release();
        this.cooldown = this.cooldownTicks;
        this.checkTimer = this.checkIntervalTicks / 2;
        this.finished = false;
        this.phase = Phase.RISE;
        this.spot = null;
    }

    /**
     * Frees the reservation and the hang state without touching the cooldown or timers.
     */
    @Override
    public void cleanup() {
        release();
    }

    private void tickRise() {
        // Gives up if the block stops qualifying, the approach runs past approachTicks, or the mob
        // stays stuck too long.
        if (!isSpot(this.mob.method_37908(), this.spot)
                || this.phaseTicks > this.approachTicks
                || this.stuckTicks > STUCK_LIMIT_TICKS) {
            this.finished = true;
            return;
        }
        class_243 target = new class_243(this.anchorX, this.hangY, this.anchorZ);
        class_243 delta = target.method_1020(this.mob.method_19538());
        double distance = delta.method_1033();
        // Within a quarter block it snaps exactly onto the anchor, so the hang position never
        // drifts.
        if (distance < 0.25) {
            this.mob.method_5814(this.anchorX, this.hangY, this.anchorZ);
            beginHang();
            return;
        }
        // Moves straight at the target, capped at flySpeed per tick. At 3.0 blocks away with speed
        // 0.12, the step is 0.12 long; at 0.2 blocks the step is the full 0.2.
        class_243 step = delta.method_1021(Math.min(this.flySpeed, distance) / distance);
        class_243 before = this.mob.method_19538();
        this.mob.method_5784(class_1313.field_6308, step);
        // Count ticks where the mob covered less than half the intended step.
        if (this.mob.method_19538().method_1020(before).method_1027() < step.method_1027() * 0.25) {
            this.stuckTicks++;
        }
        // Clears velocity each tick so only the explicit step moves the mob and gravity or
        // momentum cannot build up.
        this.mob.method_18799(class_243.field_1353);
        this.mob.method_5988().method_20248(target.field_1352, target.field_1351 + 1.0, target.field_1350);
    }

    private void beginHang() {
        this.phase = Phase.HANG;
        this.phaseTicks = 0;
        this.mob.method_18799(class_243.field_1353);
        this.mob.method_5942().method_6340();
        this.mob.method_5875(true);
        // Gravity and collision are turned off so the fixed position under the block holds.
        // SuffocationGuard.protect is paired with release in unhang.
        this.mob.field_5960 = true;
        SuffocationGuard.protect(this.mob);
        float bodyYaw = this.mob.method_36454();
        this.mob.method_5636(bodyYaw);
        this.mob.method_5847(bodyYaw);
        CobblemonBridge.setFlying(this.mob, false);
        if (this.sleepStatus && CobblemonBridge.canSleep(this.mob)
                && CobblemonBridge.setSleepStatus(this.mob, true)) {
            this.mob.method_5780(SLEEP_TAG);
        }
        ROOSTING.add(this.mob);
        // nextInt is exclusive of its bound, hence the +1. With the defaults, the duration falls
        // between 2400 and 12000 ticks inclusive.
        long duration = this.minTicks + this.mob.method_6051().method_43048(this.maxTicks - this.minTicks + 1);
        this.endsAt = this.mob.method_37908().method_8510() + duration;
        // The hold's shouldWake uses the same checks as tickHang. The pulse replays the roost
        // animation only when game time modulo pulseTicks is under 20; with pulseTicks 100 that is
        // the first 20 ticks of each 100-tick window.
        this.dormantEntered = Dormancy.enter(this.mob, new Dormancy.Hold() {
            @Override
            public boolean resting() {
                return true;
            }

            @Override
            public int intervalTicks() {
                return 20;
            }

            @Override
            public void pulse(class_1308 mob) {
                if (mob.method_37908().method_8510() % RoostGoal.this.pulseTicks < 20) {
                    Anim.play(mob, RoostGoal.this.animation);
                }
            }

            @Override
            public boolean shouldWake(class_1308 mob) {
                return RoostGoal.this.shouldWake(mob);
            }
        }, "roost");
        // When the mark resolver poses the hang, the manual pitch and fade are skipped. A pitch of
        // nearly zero skips them as well.
        boolean posedByResolver = this.posedHang
                && !CobblemonBridge.aspectsUnavailable()
                && StateMarks.has(this.mob, "roost");
        if (!posedByResolver && Math.abs(this.pitch) > 0.01f) {
            VisualState.pitch(this.mob, this.pitch);
            VisualState.fade(this.mob, 1f, (float) (this.mob.method_17682() * this.riseFactor), 0);
        }
        Anim.play(this.mob, this.animation);
        if (this.icon) {
            BehaviorIcons.show(this.mob);
        }
    }

    /**
     * Pins the mob to the anchor every tick, even while dormant.
     */
    private void tickHang() {
        this.mob.method_18799(class_243.field_1353);
        this.mob.method_5814(this.anchorX, this.hangY, this.anchorZ);
        // While dormancy holds, it does nothing more. Once it has ended, dormantEntered still
        // being set means it woke, so the mob leaves.
        if (this.dormantEntered && Dormancy.isDormant(this.mob)) {
            return;
        }
        if (this.dormantEntered || shouldWake(this.mob) || !isSpot(this.mob.method_37908(), this.spot)) {
            leave();
        }
    }

    /**
     * Only the first player who woke it, or a player attacker when none did, can become the swoop
     * target. Being hurt always forces the swoop at that target; otherwise it swoops with
     * swoopChance.
     */
    private void leave() {
        unhang();
        class_1657 target = this.waker;
        boolean hurt = this.mob.method_6065() != null || this.mob.field_6235 > 0;
        if (target == null && hurt && this.mob.method_6065() instanceof class_1657 player) {
            target = player;
        }
        if (target != null && (hurt || this.mob.method_6051().method_43058() < this.swoopChance)) {
            class_243 direction = target.method_33571().method_1020(this.mob.method_19538()).method_1029();
            // Flies toward the target's eyes at swoopSpeed with a 0.15 downward bias. At the
            // default 0.9 that is a unit direction times 0.9, minus 0.15 on y.
            this.mob.method_18799(direction.method_1021(this.swoopSpeed).method_1031(0, -0.15, 0));
            this.mob.method_5988().method_35111(target);
            Anim.play(this.mob, "ci_swoop", "ci_roost");
        } else {
            this.mob.method_18800(0, -0.2, 0);
        }
        // Marks the new velocity as changed so the update takes effect at once.
        this.mob.field_6037 = true;
        this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(),
                this.mob.method_23321(), class_3417.field_14610, class_3419.field_15254,
                0.8f, 0.8f + this.mob.method_6051().method_43057() * 0.3f);
        this.phase = Phase.LEAVE;
        this.phaseTicks = 0;
    }

    /**
     * Ends once the mob is on the ground or after more than 20 ticks, whichever comes first.
     */
    private void tickLeave() {
        if (this.mob.method_24828() || this.phaseTicks > 20) {
            this.finished = true;
        }
    }

    /**
     * Checked in order: hurt recently by an attacker, the duration ran out, the time window closed
     * (unless the hang was forced), a random roll, then nearby players. Only the player branch
     * records a waker.
     */
    private boolean shouldWake(class_1308 mob) {
        if (mob.method_6065() != null && mob.field_6235 > 0) {
            return true;
        }
        if (mob.method_37908().method_8510() >= this.endsAt) {
            return true;
        }
        // A forced hang ignores timeOfDay here, matching how it skipped the time check when
        // starting.
        if (!this.forcedHang && !timeAllows()) {
            return true;
        }
        if (this.randomWakeChance > 0 && mob.method_6051().method_43058() < this.randomWakeChance) {
            return true;
        }
        if (this.wakeRange <= 0) {
            return false;
        }
        for (class_1657 player : mob.method_37908().method_18456()) {
            // Sneaking players are ignored when ignoreSneaking is set, and anyone Players.notices
            // rejects within noiseRange is skipped.
            if (!Players.isValid(player) || (this.ignoreSneaking && player.method_18276())) {
                continue;
            }
            double sqr = player.method_5858(mob);
            if (!Players.notices(mob, player, this.noiseRange, sqr)) {
                continue;
            }
            // Close players always wake it; sprinting ones are heard from further away.
            boolean close = sqr <= this.wakeRange * this.wakeRange;
            boolean noisy = player.method_5624() && sqr <= this.noiseRange * this.noiseRange;
            if (close || noisy) {
                this.waker = player;
                return true;
            }
        }
        return false;
    }

    private boolean timeAllows() {
        // Night is day-cycle time 13000 up to but not including 23000. Time 14000 is night; 23000
        // and 500 are day. Any other timeOfDay value allows all times.
        long day = this.mob.method_37908().method_8532() % 24000L;
        boolean night = day >= 13000L && day < 23000L;
        return switch (this.timeOfDay.toLowerCase(Locale.ROOT)) {
            case "night" -> night;
            case "day" -> !night;
            default -> true;
        };
    }

    /**
     * Reverses beginHang and restores flying. Resetting fall distance stops the drop from the
     * roost from counting as a fall.
     */
    private void unhang() {
        ROOSTING.remove(this.mob);
        Dormancy.wake(this.mob);
        this.dormantEntered = false;
        VisualState.clear(this.mob);
        if (this.mob.method_5752().contains(SLEEP_TAG)) {
            this.mob.method_5738(SLEEP_TAG);
            CobblemonBridge.setSleepStatus(this.mob, false);
        }
        this.mob.field_5960 = false;
        this.mob.method_5875(false);
        CobblemonBridge.setFlying(this.mob, true);
        SuffocationGuard.release(this.mob);
        this.mob.field_6017 = 0f;
    }

    /**
     * The two-argument remove only drops the entry when this mob still owns it, so another mob's
     * claim is kept.
     */
    private void release() {
        unhang();
        if (this.spot != null) {
            CLAIMED.remove(this.spot, this.mob);
        }
    }

    /**
     * Overwrites a claim held by a dead or removed mob, or one already held by this mob; a live
     * holder blocks it.
     */
    private boolean claim() {
        class_1308 existing = CLAIMED.get(this.spot);
        if (existing != null && existing != this.mob && existing.method_5805() && !existing.method_31481()) {
            return false;
        }
        CLAIMED.put(this.spot, this.mob);
        return true;
    }

    private class_2338 findSpot(int horizontal) {
        // Only positions that both qualify as a roost and are not held by a live mob are accepted.
        return BlockScan.findNearest(this.mob.method_37908(), this.mob.method_24515(),
                horizontal, this.maxSearchHeight,
                (level, pos) -> isSpot(level, pos) && available(pos));
    }

    private boolean available(class_2338 pos) {
        class_1308 existing = CLAIMED.get(pos);
        return existing == null || existing == this.mob || !existing.method_5805() || existing.method_31481();
    }

    private boolean isSpot(class_1937 level, class_2338 pos) {
        // Unloaded positions are rejected before any block state is read.
        if (pos == null || !level.method_22340(pos)) {
            return false;
        }
        class_2680 state = level.method_8320(pos);
        if (state.method_26164(class_3481.field_15503)) {
            return false;
        }
        // The block must have a sturdy downward face to hang from.
        if (!state.method_26206(level, pos, class_2350.field_11033)) {
            return false;
        }
        class_2338 under = pos.method_10074();
        // Sky access and the light level are checked on the air block below, where the mob hangs.
        if (this.requireNoSky && level.method_8311(under)) {
            return false;
        }
        if (level.method_8314(class_1944.field_9282, under) > this.maxLight) {
            return false;
        }
        // Enough air below the roost block for the mob to hang.
        int clearance = 1 + (int) Math.ceil(this.mob.method_17682());
        for (int dy = 1; dy <= clearance; dy++) {
            if (!level.method_8320(pos.method_10087(dy)).method_26215()) {
                return false;
            }
        }
        return true;
    }
}
