/*
 * A goal that chooses a victim in its start check, rolls toward it with a speed ramp and spin,
 * then stands through a fuse countdown and explodes, fainting itself. Start resets the run
 * counters and enters ROLL through beginRoll; tick drives ROLL or FUSE; the continue check ends
 * the run when the victim is lost, the roll times out, broken fuses run out, or explode sets
 * finished. Stop, also reached from cleanup, undoes sprint, visuals and the busy mark and starts
 * the cooldown.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Sprint;
import com.torrador.util.VisualState;

import java.util.EnumSet;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1295;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

import org.joml.Vector3f;

/**
 * Self-destruct behavior. Triggers:
 *
 * <ul>
 *   <li><b>Combat</b>: charges the current attack target.</li>
 *   <li><b>Ambush</b>: while it has no target, a rare charge at a nearby visible player.</li>
 *   <li><b>Last resort</b> ({@code lastResortHealth > 0}): replaces both, starting only at
 *       low health against the current target or the last attacker.</li>
 * </ul>
 *
 * {@code ROLL} rolls in with a speed ramp and spin; within {@code fuseRange} of the
 * victim it drops into {@code FUSE} — swell and flashing for {@code fuseTicks}, then the
 * explosion and a faint. Leaving {@code fuseBreakRange} during the fuse cancels it and
 * re-rolls; more than {@code maxFuseResets} cancels end the goal.
 *
 * Optional extras: smoke and spark particles at the blast and a lingering poison cloud.
 * The goal claims MOVE and LOOK.
 */
public final class KamikazeGoal extends class_1352 implements CleanupAware {

    /**
     * ROLL chases the victim; FUSE holds still until the blast or until the victim escapes.
     */
    private enum Phase { ROLL, FUSE }

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final boolean combat;
    private final boolean ambush;
    private final double ambushRange;
    private final double ambushChance;
    private final boolean targetCreative;
    private final int minLevel;
    private final double loseRange;

    private final double rollSpeed;
    private final double rollSpeedMax;
    private final int rollRampTicks;
    private final int maxRollTicks;
    private final float spinDegreesPerTick;
    private final double fuseRange;
    private final int fuseTicks;
    private final double fuseBreakRange;
    private final int maxFuseResets;
    private final float swell;
    private final float power;
    private final boolean breakBlocks;
    private final int cooldownTicks;

    // Above 0, the goal only starts once the own health fraction is at or below
    // this value; combat and ambush triggers are then not used.
    private final double lastResortHealth;
    private final boolean poisonCloud;
    private final float cloudRadius;
    private final int cloudSeconds;
    private final int cloudPoisonSeconds;
    private final int cloudAmplifier;
    // Smoke and cloud particles at the blast.
    private final boolean smoke;
    private final boolean sparks;

    private Phase phase = Phase.ROLL;
    private class_1309 victim;
    /**
     * Reset by every beginRoll, so each re-roll after a broken fuse gets a fresh maxRollTicks
     * window.
     */
    private long startedAt;
    private long fuseStartAt;
    /**
     * World time before which the start check refuses; stop sets it, so it follows every run, even
     * one that ended in an explosion.
     */
    private long readyAt;
    /**
     * Broken fuses in the current run; reset on start.
     */
    private int fuseResets;
    private boolean flashOn;
    /**
     * Set by explode so the continue check ends the goal on its next call.
     */
    private boolean finished;

    public KamikazeGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.combat = params.getBoolean("combat", true);
        this.ambush = params.getBoolean("ambush", true);
        this.ambushRange = Math.max(2, params.getDouble("ambushRange", 12));
        this.ambushChance = params.getDouble("ambushChance", 0.08);
        this.targetCreative = params.getBoolean("targetCreative", false);
        this.minLevel = Math.max(1, params.getInt("minLevel", 1));
        // loseRange stays at least 4 above ambushRange so an ambush victim starts well inside it;
        // e.g. ambushRange 12 forces loseRange to 16 or more.
        this.loseRange = Math.max(ambushRange + 4, params.getDouble("loseRange", 28));

        this.rollSpeed = params.getDouble("rollSpeed", 1.1);
        // rollSpeedMax is never below rollSpeed, so the ramp never slows the roll.
        this.rollSpeedMax = Math.max(rollSpeed, params.getDouble("rollSpeedMax", 1.9));
        this.rollRampTicks = Math.max(1, params.getInt("rollRampTicks", 40));
        this.maxRollTicks = Math.max(60, params.getInt("maxRollTicks", 260));
        this.spinDegreesPerTick = (float) params.getDouble("spinDegreesPerTick", 40.0);
        this.fuseRange = Math.max(1, params.getDouble("fuseRange", 2.2));
        this.fuseTicks = Math.max(5, params.getInt("fuseTicks", 25));
        // fuseBreakRange stays at least 1 above fuseRange, so a victim just close enough to light
        // the fuse is not at once out of range; defaults are 2.2 and 5.0.
        this.fuseBreakRange = Math.max(fuseRange + 1, params.getDouble("fuseBreakRange", 5.0));
        this.maxFuseResets = Math.max(0, params.getInt("maxFuseResets", 3));
        this.swell = (float) Math.max(0.0, params.getDouble("swell", 0.25));
        this.power = (float) Math.max(0.5, params.getDouble("power", 2.5));
        this.breakBlocks = params.getBoolean("breakBlocks", false);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 1200));
        // Clamped to 0..1; 0 turns last-resort mode off.
        this.lastResortHealth = Math.max(0, Math.min(1, params.getDouble("lastResortHealth", 0.0)));

        this.poisonCloud = params.getBoolean("poisonCloud", false);
        this.cloudRadius = (float) Math.max(1, params.getDouble("cloudRadius", 3.0));
        this.cloudSeconds = Math.max(1, params.getInt("cloudSeconds", 8));
        this.cloudPoisonSeconds = Math.max(1, params.getInt("cloudPoisonSeconds", 5));
        this.cloudAmplifier = Math.max(0, Math.min(3, params.getInt("cloudAmplifier", 0)));

        this.smoke = params.getBoolean("smoke", true);
        // Electric types spark during the fuse and at the blast by default.
        this.sparks = params.getBoolean("sparks", view.isType("electric"));

        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt || (wildOnly && view.owned()) || Riding.isBusy(mob)
                || mob.method_5765() || CsData.exhausted(mob)) {
            return false;
        }
        if (CobblemonBridge.level(mob, 100) < minLevel) {
            return false;
        }
        class_1309 attacker = mob.method_5968();
        // When enabled, last resort decides alone; combat and ambush are skipped even at full
        // health.
        if (lastResortHealth > 0) {
            return canStartLastResort(attacker);
        }
        // With a current target, an invalid one (dead, too far, spectator, or creative without
        // targetCreative) returns false rather than falling through to an ambush.
        if (combat && attacker != null) {
            // Squared distances are compared with loseRange squared, which avoids a square root.
            if (!attacker.method_5805() || mob.method_5858(attacker) > loseRange * loseRange) {
                return false;
            }
            if (attacker instanceof class_1657 target && (target.method_7325() || (!targetCreative && target.method_7337()))) {
                return false;
            }
            victim = attacker;
            return true;
        }
        if (!ambush || attacker != null) {
            return false; // ambush only while idle
        }
        class_1657 player = Players.nearest(mob, ambushRange);
        if (player == null || (!targetCreative && player.method_7337()) || !mob.method_6057(player)) {
            return false;
        }
        // Rolled on each start check, so with 0.08 about 8% of idle checks with a qualifying
        // player start a charge.
        if (mob.method_6051().method_43058() >= ambushChance) {
            return false;
        }
        victim = player;
        return true;
    }

    // Starts only at low health, against the current target or else the last
    // attacker, if it is alive and within loseRange.
    private boolean canStartLastResort(class_1309 attacker) {
        float maxHealth = mob.method_6063();
        // A zero max health gives 1.0 so that side cannot trigger; the lower of the two fractions
        // is used, e.g. 5 of 20 health (0.25) against lastResortHealth 0.3 starts the goal.
        float hp = maxHealth > 0.0f ? mob.method_6032() / maxHealth : 1.0f;
        hp = Math.min(hp, CobblemonBridge.healthFraction(mob));
        if (hp > lastResortHealth) {
            return false;
        }
        // Without a current target, the mob's last attacker is used.
        class_1309 target = attacker != null ? attacker : mob.method_6065();
        if (target == null || !target.method_5805() || mob.method_5858(target) > loseRange * loseRange) {
            return false;
        }
        if (target instanceof class_1657 player && (player.method_7325() || (!targetCreative && player.method_7337()))) {
            return false;
        }
        victim = target;
        return true;
    }

    @Override
    public boolean method_6266() {
        // The victim must stay alive and in the same world; a riding-busy mob or a finished run
        // ends the goal.
        if (finished || victim == null || !victim.method_5805() || victim.method_37908() != mob.method_37908()
                || Riding.isBusy(mob)) {
            return false;
        }
        // With maxFuseResets 3, the fourth broken fuse ends the goal; with 0, the first does.
        if (fuseResets > maxFuseResets) {
            return false;
        }
        if (victim instanceof class_1657 player && (player.method_7325() || (!targetCreative && player.method_7337()))) {
            return false;
        }
        if (mob.method_5858(victim) > loseRange * loseRange) {
            return false;
        }
        // maxRollTicks limits only ROLL; a lit fuse is never timed out here.
        return phase == Phase.FUSE || mob.method_37908().method_8510() - startedAt <= maxRollTicks;
    }

    @Override
    public boolean method_38846() {
        return true; // tick on every game tick
    }

    @Override
    public void method_6269() {
        // victim was already chosen by the start check; only the run counters are reset here.
        finished = false;
        fuseResets = 0;
        BehaviorIcons.show(mob);
        beginRoll();
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15192, class_3419.field_15251, 0.6f, 1.6f);
    }

    @Override
    public void method_6268() {
        if (victim == null) {
            return;
        }
        long now = mob.method_37908().method_8510();
        // Renewed every 10 ticks for 60, so the busy mark does not lapse while the goal runs.
        if (now % 10L == 0L) {
            CsData.markBusy(mob, 60);
        }
        double distance = mob.method_5739(victim);
        mob.method_5988().method_6226(victim, 60.0f, 60.0f);

        if (phase == Phase.ROLL) {
            // Ramp the roll speed from rollSpeed to rollSpeedMax over rollRampTicks.
            double t = class_3532.method_15350((now - startedAt) / (double) rollRampTicks, 0.0, 1.0);
            // With defaults, 20 ticks into the roll t = 0.5 gives 1.1 + 0.5 × 0.8 = 1.5 before
            // Sprint.speed adjusts it; from tick 40 on it stays at 1.9.
            double speed = Sprint.speed(mob, class_3532.method_16436(t, rollSpeed, rollSpeedMax), 0.5);
            // Re-path every 4 ticks or whenever navigation has gone idle.
            if (now % 4L == 0L || mob.method_5942().method_6357()) {
                mob.method_5942().method_6335(victim, Sprint.nav(mob, speed));
            }
            Sprint.refresh(mob, speed);
            // Reaching fuseRange switches to FUSE; the fuse branch runs from the next tick.
            if (distance <= fuseRange) {
                beginFuse(now);
            }
            return;
        }

        // FUSE: stand still, flash, count down.
        mob.method_5942().method_6340();
        // Counted from the tick the fuse was lit, so it is 0 on the first fuse tick and the flash
        // turns on at once.
        long elapsed = now - fuseStartAt;
        if (elapsed % 4L == 0L) {
            flashOn = !flashOn;
            VisualState.flash(mob, flashOn ? 0.85f : 0.0f, 1);
        }
        // A few sparks every third fuse tick.
        if (sparks && elapsed % 3L == 0L && mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_29644,
                    mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.9, mob.method_23321(),
                    4, mob.method_17681() * 0.35, 0.15, mob.method_17681() * 0.35, 0.15);
        }
        // The escape check comes first, so a victim beyond fuseBreakRange on the last fuse tick
        // still cancels the blast, and the re-roll starts a fresh roll timer.
        if (distance > fuseBreakRange) {
            fuseResets++;
            abortFuse(now);
        } else if (elapsed >= fuseTicks) {
            explode();
        }
    }

    @Override
    public void method_6270() {
        // Also runs after explode, clearing visuals on the fainted mob; the cooldown counts from
        // this moment.
        Sprint.end(mob);
        VisualState.clear(mob);
        CsData.clearBusy(mob);
        mob.method_5942().method_6340();
        victim = null;
        // Back to ROLL so the next run starts in the chasing branch.
        phase = Phase.ROLL;
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Delegates to stop so external cleanup leaves no spin, flash, sprint or busy mark behind.
        method_6270();
    }

    // --- phases ---

    private void beginRoll() {
        phase = Phase.ROLL;
        startedAt = mob.method_37908().method_8510();
        Sprint.begin(mob);
        VisualState.spin(mob, spinDegreesPerTick);
        Anim.play(mob, "ci_kamikaze"); // roll animation
    }

    private void beginFuse(long now) {
        phase = Phase.FUSE;
        fuseStartAt = now;
        flashOn = false;
        Sprint.end(mob);
        mob.method_5942().method_6340();
        VisualState.spin(mob, 0.0f);
        if (swell > 0.0f) {
            // Skipped when swell is 0, so the mob keeps its size during the fuse; the default
            // target scale is 1.25.
            VisualState.scale(mob, 1.0f + swell, fuseTicks);
        }
        Anim.play(mob, "ci_kamikaze_fuse");
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15057, class_3419.field_15251, 1.0f, 0.5f);
    }

    private void abortFuse(long now) {
        // Re-roll after a broken fuse: the swell snaps back, the roll restarts.
        VisualState.scale(mob, 1.0f, 5);
        VisualState.flash(mob, 0.0f, 2);
        beginRoll();
    }

    private void explode() {
        // Set first, so the goal ends on the next continue check even when the world is not a
        // server world.
        finished = true;
        VisualState.clear(mob);
        if (mob.method_37908() instanceof class_3218 level) {
            // With breakBlocks the blast uses the mob source type, whose block damage follows
            // world rules; otherwise a source type that leaves blocks intact.
            class_1937.class_7867 destruction = breakBlocks
                    ? class_1937.class_7867.field_40890 : class_1937.class_7867.field_40888;
            level.method_8437(mob, mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5,
                    mob.method_23321(), power, destruction);

            // Smoke, cloud and spark bursts around the blast centre.
            double cy = mob.method_23318() + mob.method_17682() * 0.5;
            // Particle spread grows with power but never drops below 0.6; e.g. default power 2.5
            // gives 1.125.
            double spread = Math.max(0.6, power * 0.45);
            if (smoke) {
                level.method_14199(class_2398.field_11237,
                        mob.method_23317(), cy, mob.method_23321(),
                        40, spread, spread * 0.6, spread, 0.03);
                level.method_14199(class_2398.field_17430,
                        mob.method_23317(), cy, mob.method_23321(),
                        10, spread * 0.6, spread * 0.3, spread * 0.6, 0.01);
            }
            if (sparks) {
                level.method_14199(class_2398.field_29644,
                        mob.method_23317(), cy, mob.method_23321(),
                        60, spread, spread * 0.7, spread, 0.6);
            }
            if (poisonCloud) {
                poisonCloud(level);
            }
        }
        // The faint happens even when no explosion ran.
        CobblemonBridge.faint(mob);
    }

    // Greenish dust used for the poison cloud burst.
    private static final class_2390 POISON_GAS =
            new class_2390(new Vector3f(0.45f, 0.55f, 0.20f), 2.0f);

    private void poisonCloud(class_3218 level) {
        class_1295 cloud = new class_1295(level,
                mob.method_23317(), mob.method_23318() + 0.2, mob.method_23321());
        cloud.method_5607(mob);
        cloud.method_5603(cloudRadius);
        // Each time the cloud applies its effect, its radius shrinks by 0.05; with no wait time it
        // acts at once.
        cloud.method_5609(-0.05f);
        cloud.method_5595(0);
        cloud.method_5604(cloudSeconds * 20);
        // A growth of minus radius over the duration shrinks the cloud to nothing as it expires;
        // defaults give 3 / 160 = 0.01875 blocks per tick.
        cloud.method_5596(-cloudRadius / (cloudSeconds * 20.0f));
        // Seconds become ticks at 20 per second; the default 5 seconds is 100 ticks of Poison.
        cloud.method_5610(new class_1293(class_1294.field_5899,
                cloudPoisonSeconds * 20, cloudAmplifier));
        level.method_8649(cloud);
        // One wide burst of gas particles over the lingering cloud.
        level.method_14199(POISON_GAS, mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5,
                mob.method_23321(), 80, cloudRadius * 0.5, 0.6, cloudRadius * 0.5, 0.02);
        level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_14767, class_3419.field_15251, 1.0f, 0.6f);
    }
}
