/*
 * Wraps another goal so that each phase (can-use, can-continue, start, stop, tick) first passes
 * through battle, exhaustion, evolution, rest, performance, exclusion and engagement checks before
 * reaching the delegate. Each public entry point runs its inner method directly, or with
 * BehaviorIcons muted when icon is false. A RuntimeException or LinkageError from the delegate
 * sets faulted, which from then on blocks can-use, can-continue and tick on this instance. The
 * running flag links start0 to stop0 so the end event fires once per start.
 */
package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.util.CsData;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1352;

public final class BattleGate extends class_1352 implements CleanupAware {
    private final class_1352 delegate;
    private final class_1308 mob;
    private final PerfGovernor.PerfClass perfClass;
    private final String instinct;
    private final boolean icon;
    private final InstinctKind kind;
    private boolean running;
    private boolean faulted;
    /**
     * Shared by every gate, so each instinct/phase key is logged at most once per process,
     * whichever Pokemon fails.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    public BattleGate(class_1308 mob, class_1352 delegate) { this(mob, delegate, PerfGovernor.PerfClass.LIGHT, ""); }

    public BattleGate(class_1308 mob, class_1352 delegate, PerfGovernor.PerfClass perfClass) { this(mob, delegate, perfClass, ""); }

    public BattleGate(class_1308 mob, class_1352 delegate, PerfGovernor.PerfClass perfClass, String instinct) { this(mob, delegate, perfClass, instinct, true); }

    public BattleGate(class_1308 mob, class_1352 delegate, PerfGovernor.PerfClass perfClass, String instinct, boolean icon) { this(mob, delegate, perfClass, instinct, icon, null); }

    public BattleGate(class_1308 mob, class_1352 delegate, PerfGovernor.PerfClass perfClass, String instinct, boolean icon, InstinctKind kind) {
        this.kind = kind;
        this.icon = icon;
        this.mob = mob;
        this.delegate = delegate;
        this.perfClass = perfClass;
        this.instinct = instinct;
        // Copies the setting the delegate reports through method_6271 into this gate, so it
        // carries the same value as the goal it wraps.
        method_6265(delegate.method_6271());
    }

    /**
     * Each of the five entry points below follows the same pattern: with icon false, icons are
     * muted around the inner call and the finally block unmutes them even when the call throws.
     */
    public boolean method_6264() {
        if (this.icon) {
            return canUse0();
        }
        BehaviorIcons.mute();
        try {
            return canUse0();
        } finally { BehaviorIcons.unmute(); }
    }

    public boolean method_6266() {
        if (this.icon) {
            return canContinueToUse0();
        }
        BehaviorIcons.mute();
        try {
            return canContinueToUse0();
        } finally { BehaviorIcons.unmute(); }
    }

    public void method_6269() {
        if (this.icon) {
            start0();
            return;
        }
        BehaviorIcons.mute();
        try { start0(); } finally {
            BehaviorIcons.unmute();
        }
    }

    public void method_6270() {
        if (this.icon) {
            stop0();
            return;
        }
        BehaviorIcons.mute();
        try { stop0(); } finally {
            BehaviorIcons.unmute();
        }
    }

    public void method_6268() {
        if (this.icon) {
            tick0();
            return;
        }
        BehaviorIcons.mute();
        try { tick0(); } finally {
            BehaviorIcons.unmute();
        }
    }

    public class_1352 delegate() { return this.delegate; }

    public String instinct() { return this.instinct; }

    public InstinctKind kind() { return this.kind; }

    public boolean running() { return this.running; }

    /**
     * An empty instinct never counts as engaged, and config can list instincts allowed while the
     * mob is engaged.
     */
    private boolean engagedElsewhere() {
        return (!this.instinct.isEmpty()) && (!CIConfig.allowedWhileEngaged(this.instinct)) && (FightOrFlightCompat.isEngaged(this.mob));
    }

    private boolean gated() { return (CobblemonBridge.isBattling(this.mob)) || (CsData.exhausted(this.mob)) || (CobblemonBridge.isEvolving(this.mob)); }

    /**
     * A forced trigger bypasses the performance, exclusion and engagement checks but not gated()
     * or the rest gate. The profiler times only the delegate's own check.
     */
    private boolean canUse0() {
        if (this.faulted) return false;
        boolean forced = ForceTrigger.armed(this.mob, this.instinct);
        if ((!forced) && ((PerfGovernor.blocksStart(this.mob, this.perfClass, this.kind)) || (Exclusions.excluded(this.mob)))) {
            return false;
        }
        if ((gated()) || (!RestGate.allowsGoal(this.mob, this.instinct, false))) return false;
        if ((!forced) && (engagedElsewhere())) return false;
        boolean ok;
        try {
            if (InstinctProfiler.enabled()) {
                long t = System.nanoTime();
                ok = this.delegate.method_6264();
                InstinctProfiler.record(this.instinct, System.nanoTime() - t);
            } else {
                ok = this.delegate.method_6264();
            }
        } catch (RuntimeException | LinkageError error) {
            fault("canUse", error);
            return false;
        }
        // A listener can veto the start by making fireStart return false, even when the delegate
        // agreed.
        return (ok) && (InstinctEvents.fireStart(this.mob, this.instinct, InstinctEvents.Kind.GOAL));
    }

    /**
     * Unlike canUse0, no forced trigger can override these checks, and the rest gate is asked with
     * true.
     */
    private boolean canContinueToUse0() {
        if ((gated()) || (!RestGate.allowsGoal(this.mob, this.instinct, true)) || (PerfGovernor.blocksContinue(this.mob, this.perfClass))) {
            return false;
        }
        if ((this.faulted) || (Exclusions.interrupts(this.mob)) || (engagedElsewhere())) return false;
        try {
            return this.delegate.method_6266();
        } catch (RuntimeException | LinkageError error) {
            fault("canContinueToUse", error);
        }
        return false;
    }

    public boolean method_6267() { return this.delegate.method_6267(); }

    public boolean method_38846() { return this.delegate.method_38846(); }

    /**
     * running is set before the delegate starts, so stop0 still fires the end event if the
     * delegate's start throws. The forced trigger is consumed here.
     */
    private void start0() {
        this.running = true;
        ForceTrigger.consumed(this.mob, this.instinct);
        PerfGovernor.onStart(this.mob, this.perfClass, this.kind);
        try { this.delegate.method_6269(); } catch (RuntimeException | LinkageError error) {
            fault("start", error);
        }
    }

    /**
     * If the delegate's stop throws, its cleanup is attempted and any error from that is
     * swallowed. PerfGovernor.onStop runs whether or not the delegate threw.
     */
    private void stop0() {
        try {
            this.delegate.method_6270();
        } catch (RuntimeException | LinkageError error) {
            fault("stop", error);
            try {
                if ((this.delegate instanceof CleanupAware)) ((CleanupAware)this.delegate).cleanup();
            }
            catch (RuntimeException | LinkageError e) {}
        }

        PerfGovernor.onStop(this.mob, this.perfClass, this.kind);
        // Guards against an end event without a start. Two stop calls after one start fire one end
        // event.
        if (this.running) {
            this.running = false;
            InstinctEvents.fireEnd(this.mob, this.instinct, InstinctEvents.Kind.GOAL);
        }
    }

    private void tick0() {
        if ((this.faulted) || (!RestGate.allowsGoal(this.mob, this.instinct, true))) return;
        try {
            if (InstinctProfiler.enabled()) {
                long t = System.nanoTime();
                this.delegate.method_6268();
                InstinctProfiler.record(this.instinct, System.nanoTime() - t);
            } else {
                this.delegate.method_6268();
            }
        } catch (RuntimeException | LinkageError error) {
            fault("tick", error);
        }
    }

    public boolean faulted() { return this.faulted; }

    /**
     * The key is the instinct, or the delegate's simple class name when the instinct is empty,
     * plus the phase. For example, instinct "roost" failing in tick gives "roost/tick". faulted is
     * per gate, but the log dedup is global.
     */
    private void fault(String phase, Throwable error) {
        this.faulted = true;
        String key = (this.instinct.isEmpty()) ? this.delegate.getClass().getSimpleName() : this.instinct;
        key = key + "/" + phase;
        if (REPORTED.add(key)) {
            TorraDor.LOGGER.error("[TorraDor] Instinct '{}' failed in {} on {}; it is switched off for this Pokemon (the server keeps running). Please report this log. Later failures of this instinct are not logged.", new Object[] { this.instinct, phase, this.mob.method_5864(), error });
        }
    }

    /**
     * Forwards only when the delegate implements CleanupAware. Nested gates pass the call down
     * through each layer.
     */
    public void cleanup() {
        if ((this.delegate instanceof CleanupAware)) ((CleanupAware)this.delegate).cleanup();
    }
}
