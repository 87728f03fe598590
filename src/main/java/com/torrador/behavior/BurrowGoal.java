package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Fx;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.EnumSet;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * Burrow: sink into diggable ground and resurface. As a toon it animates every step of it — a
 * little crouch before it goes, a spin as it sinks, a faint sway while buried, a spin on the way
 * up, and a pop back onto the surface. Depth, timing and how much always stays visible are
 * configurable.
 *
 * <p>The mob stands still while the goal runs: navigation is stopped every tick and only the
 * mob's y is offset from where it started. Being hurt makes it rise early. {@code mode: ambush}
 * inverts the trigger into "dig in while no player is around, pop up when a player approaches".
 */
public final class BurrowGoal extends class_1352 {
    /**
     * Counted down only inside the start check, one step per call, so the pause is measured in
     * start checks, not in ticks of this goal.
     */
    private static final int REBURY_COOLDOWN = 60;

    private enum Phase { WINDUP, SINKING, BURIED, RISING, POP }

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean ambush;
    private final double triggerRange;
    private final double releaseRange;
    private final double sinkDepth;
    private final double visibleFraction;
    private final int sinkTicks;
    private final boolean wildOnly;
    private final boolean icon;
    private final boolean requireSoftGround;
    private final boolean toon;
    private final int windupTicks;
    private final int popTicks;
    private final float spinPerTick;
    private final double windupHeight;
    private final double popHeight;

    private Phase phase = Phase.WINDUP;
    private class_243 anchor = class_243.field_1353;
    private float anchorYRot;
    private int progress;
    private int phaseTicks;
    private int cooldown;
    private boolean finished;

    public BurrowGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.ambush = "ambush".equalsIgnoreCase(params.getString("mode", "hide"));
        this.triggerRange = params.getDouble("triggerRange", 6.0);
        this.releaseRange = params.getDouble("releaseRange", 10.0);
        this.sinkDepth = params.getDouble("sinkDepth", 0.55);
        // Clamped to 0..0.9, so at least a tenth of the body height can still be hidden; 0 leaves
        // the depth uncapped by height.
        this.visibleFraction = Math.min(0.9, Math.max(0.0, params.getDouble("visibleFraction", 0.0)));
        // At least 1, because progress is divided by sinkTicks for the sink and rise curve.
        this.sinkTicks = Math.max(1, params.getInt("sinkTicks", 12));
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.icon = params.getBoolean("icon", false);
        this.requireSoftGround = params.getBoolean("requireSoftGround", true);
        this.toon = params.getBoolean("toon", true);
        // With toon off, windup and pop are 0 and spin is 0, so the goal only sinks, waits and
        // rises, with no crouch, pop or turning.
        this.windupTicks = toon ? Math.max(0, params.getInt("windupTicks", 7)) : 0;
        this.popTicks = toon ? Math.max(0, params.getInt("popTicks", 8)) : 0;
        this.spinPerTick = toon ? (float) params.getDouble("spinDegreesPerTick", 28.0) : 0f;
        this.windupHeight = params.getDouble("windupHeight", 0.22);
        this.popHeight = params.getDouble("popHeight", 0.35);
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                class_1352.class_4134.field_18407, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5799()) return false;
        if (!mob.method_24828()) return false;
        if (!groundIsDiggable()) return false;
        return shouldStartBurying();
    }

    @Override
    public boolean method_6266() {
        return !finished;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        anchor = mob.method_19538();
        anchorYRot = mob.method_36454();
        // A zero windup skips WINDUP entirely, which also keeps the WINDUP case from dividing by
        // zero.
        phase = windupTicks > 0 ? Phase.WINDUP : Phase.SINKING;
        progress = 0;
        phaseTicks = 0;
        finished = false;
        mob.method_5942().method_6340();
        Targets.clear(mob);
        // Suspend the mob's physics while it is moved through the ground, and keep it from
        // suffocating while buried.
        mob.method_5875(true);
        mob.field_5960 = true;
        SuffocationGuard.protect(mob);
        if (icon) BehaviorIcons.show(mob);
        playDigSound(0.85f);
    }

    @Override
    public void method_6268() {
        // Whatever asked us to move meanwhile loses: we are digging, not walking.
        mob.method_18799(class_243.field_1353);
        mob.method_5942().method_6340();
        phaseTicks++;

        // Once an attacker is recorded the mob rises from any earlier phase; later calls do
        // nothing because beginRising ignores RISING and POP.
        if (mob.method_6065() != null && phase != Phase.RISING && phase != Phase.POP) {
            beginRising();
        }

        switch (phase) {
            case WINDUP -> {
                // A crouch: the toon tenses before it drops, a little bounce toward the sky.
                double t = Math.sin(Math.PI * Math.min(1.0, (double) phaseTicks / windupTicks));
                setOffset(windupHeight * t);
                spin(0.4f);
                if (phaseTicks >= windupTicks) {
                    enterPhase(Phase.SINKING);
                    dustRing(14);
                }
            }
            case SINKING -> {
                progress++;
                // Smoothstep of the sink fraction. With 12 ticks and depth 0.55, tick 6 gives 0.5,
                // an offset of -0.275.
                setOffset(-effectiveDepth() * ease((double) progress / sinkTicks));
                spin(1.0f); // the spin IS the dig — it sells "the dirt is spinning you down"
                if (progress % 3 == 0) dustRing(5);
                if (progress >= sinkTicks) {
                    enterPhase(Phase.BURIED);
                    dustRing(10);
                }
            }
            case BURIED -> {
                // Fully (or mostly) hidden: a faint sway so it is obviously alive down there.
                double sway = toon ? Math.sin(phaseTicks * 0.15) * 0.03 : 0.0;
                setOffset(-effectiveDepth() + sway);
                if (!shouldStayBuried()) beginRising();
            }
            case RISING -> {
                progress--;
                // Counts progress back down from the depth reached, replaying the sink curve in
                // reverse.
                setOffset(-effectiveDepth() * ease((double) progress / sinkTicks));
                spin(-1.0f);
                if (progress % 3 == 0) dustRing(5);
                if (progress <= 0) {
                    // Back in the open: land with a pop instead of a quiet reappearance.
                    if (popTicks > 0) {
                        enterPhase(Phase.POP);
                        dustRing(16);
                    } else {
                        finished = true;
                    }
                }
            }
            case POP -> {
                // popTicks is above 0 here, since POP is entered only when popTicks > 0.
                double t = Math.sin(Math.PI * Math.min(1.0, (double) phaseTicks / popTicks));
                setOffset(popHeight * t);
                spin(-0.5f);
                if (phaseTicks >= popTicks) finished = true;
            }
        }
    }

    @Override
    public void method_6270() {
        mob.field_5960 = false;
        mob.method_5875(false);
        SuffocationGuard.release(mob);
        // Restoring the anchor position and yaw undoes every offset and every accumulated spin, so
        // a burrow never moves or turns the mob overall.
        mob.method_5814(anchor.field_1352, anchor.field_1351, anchor.field_1350);
        mob.method_18799(class_243.field_1353);
        mob.method_36456(anchorYRot);
        mob.method_5636(anchorYRot);
        dustRing(8);
        // Starts the rebury pause that the start check counts down.
        cooldown = REBURY_COOLDOWN;
        finished = false;
        phase = Phase.WINDUP;
        progress = 0;
        phaseTicks = 0;
    }

    private void enterPhase(Phase next) {
        phase = next;
        phaseTicks = 0;
    }

    private void beginRising() {
        if (phase == Phase.RISING || phase == Phase.POP) return;
        enterPhase(Phase.RISING);
        // Rising starts from the depth already reached, whatever phase it interrupts.
        progress = Math.min(progress, sinkTicks);
        dustRing(12);
        playDigSound(1.15f);
    }

    private boolean shouldStartBurying() {
        // Searches out to the larger range so that both comparisons below have a distance to work
        // with.
        double d = Players.distanceToNearest(mob, Math.max(triggerRange, releaseRange));
        // Hide digs in within triggerRange (default 6) but stays down until beyond releaseRange
        // (default 10). That gap keeps it from bobbing at one edge. Ambush uses the two ranges the
        // other way round.
        return ambush ? d > releaseRange : d <= triggerRange;
    }

    private boolean shouldStayBuried() {
        double d = Players.distanceToNearest(mob, Math.max(triggerRange, releaseRange));
        // Ambush: wait until someone gets close. Hide: stay down while a player is still near.
        return ambush ? d > triggerRange : d <= releaseRange;
    }

    private void setOffset(double yOffset) {
        mob.method_5814(anchor.field_1352, anchor.field_1351 + yOffset, anchor.field_1350);
    }

    private double effectiveDepth() {
        if (visibleFraction <= 0.0) return sinkDepth;
        // Never let the configured depth hide MORE than the kept fraction of the body.
        return Math.min(sinkDepth, mob.method_17682() * (1.0 - visibleFraction));
    }

    private static double ease(double t) {
        double c = Math.min(1.0, Math.max(0.0, t));
        // 3c² − 2c³: 0 → 0, 0.5 → 0.5, 1 → 1, flat at both ends, so motion starts and stops
        // softly.
        return c * c * (3.0 - 2.0 * c);
    }

    private void spin(float direction) {
        if (spinPerTick == 0f) return;
        float yaw = mob.method_36454() + spinPerTick * direction;
        mob.method_36456(yaw);
        mob.method_5636(yaw);
        mob.method_5847(yaw);
    }

    private boolean groundIsDiggable() {
        // Tests the block directly under the mob's feet.
        var state = mob.method_37908().method_8320(mob.method_24515().method_10074());
        // Without requireSoftGround, any non-air block below counts as diggable.
        if (!requireSoftGround) return !state.method_26215();
        return state.method_26164(class_3481.field_29822)
                || state.method_26164(class_3481.field_15466)
                || state.method_26164(class_3481.field_29823)
                || state.method_27852(class_2246.field_10255)
                || state.method_27852(class_2246.field_10460)
                || state.method_27852(class_2246.field_37576)
                || state.method_27852(class_2246.field_28681);
    }

    private void dustRing(int count) {
        class_1937 level = mob.method_37908();
        // Particles are spawned only on the server level; elsewhere this is a no-op.
        if (!(level instanceof class_3218 server)) return;
        class_2338 below = class_2338.method_49638(anchor).method_10074();
        var state = level.method_8320(below);
        if (state.method_26215()) return;
        // The y value comes from the anchor so the dust stays at ground level while the mob's own
        // y is offset.
        Fx.dustRing(server, mob.method_23317(), anchor.field_1351 + 0.05, mob.method_23321(),
                state, count, mob.method_17681() * 0.5 + 0.15, 0.08);
    }

    private void playDigSound(float pitch) {
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_28601,
                class_3419.field_15254, 0.7f, pitch);
    }
}
