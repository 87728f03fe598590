/*
 * Runs a periodic cleaning behaviour for a mob. It scans for the nearest living pokemon of the
 * same owned-or-wild status that carries one of four effects or is low on health, then walks to
 * it. Within reach, it removes those effects, heals it, and plays a sound and particles. Scanning
 * stores the chosen patient. Starting sets a 200-tick deadline and a matching busy mark. Each tick
 * chases or acts once. Stopping clears the patient and busy mark and sets the cooldown before the
 * next scan.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Every so often, walks up to the nearest pokemon of the same ownership that is hurt or carries
 * one of a few negative effects, removes those effects and restores a little health.
 * Can be limited to wild pokemon.
 */
public final class CleanerSymbioteGoal extends class_1352 implements CleanupAware {

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final double speed;
    private final float healAmount;
    private final double hurtBelow;
    private final int cleanTicks;
    private final int cooldownTicks;
    private final int scanIntervalTicks;

    /**
     * Chosen by the scan and cleared on stop; until is the deadline for reaching it, readyAt gates
     * the next scan, and done marks that the action has fired.
     */
    private class_1308 patient;
    private long until;
    private long readyAt;
    private boolean done;

    public CleanerSymbioteGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.range = Math.max(4, params.getDouble("searchRange", 10.0));
        this.speed = Math.max(0.5, params.getDouble("speed", 1.05));
        this.healAmount = (float) Math.max(0, params.getDouble("healAmount", 2.0));
        // Clamped to 0.1..1.0; with the default 0.7 and a max health of 20, anything below 14
        // counts as hurt.
        this.hurtBelow = Math.max(0.1, Math.min(1.0, params.getDouble("hurtBelow", 0.7)));
        this.cleanTicks = Math.max(20, params.getInt("cleanTicks", 40));
        this.cooldownTicks = Math.max(80, params.getInt("cooldownTicks", 300));
        this.scanIntervalTicks = Math.max(20, params.getInt("scanIntervalTicks", 60));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // Pushed forward before the other checks, so a failed check also waits scanIntervalTicks
        // (default 60) before the next scan.
        readyAt = now + scanIntervalTicks;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob)
                || CsData.engaged(mob)) return false;

        List<class_1308> hurt = mob.method_37908().method_8390(class_1308.class,
                mob.method_5829().method_1014(range), this::needsCleaning);
        if (hurt.isEmpty()) return false;
        // Sorting by squared distance to the mob puts the nearest candidate first.
        hurt.sort(Comparator.comparingDouble(mob::method_5858));
        patient = hurt.get(0);
        return true;
    }

    @Override
    public boolean method_6266() {
        // Ends after one action, when the patient dies, once the 200-tick deadline passes, or when
        // the mob becomes busy riding or engaged.
        return !done && patient != null && patient.method_5805()
                && mob.method_37908().method_8510() < until
                && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        done = false;
        // The 200-tick window matches the busy mark, so both expire together if the patient is
        // never reached.
        until = mob.method_37908().method_8510() + 200L;
        CsData.markBusy(mob, 200);
        mob.method_5942().method_6335(patient, speed);
    }

    @Override
    public void method_6268() {
        if (patient == null || !(mob.method_37908() instanceof class_3218 level)) return;
        mob.method_5988().method_6226(patient, 30.0F, 30.0F);
        double distSq = mob.method_5858(patient);
        // 4.0 is a squared distance, so the mob acts only within 2 blocks; farther away it
        // re-paths every 15 ticks of its age instead of every tick.
        if (distSq > 4.0) {
            if (mob.field_6012 % 15 == 0) mob.method_5942().method_6335(patient, speed);
            return;
        }
        mob.method_5942().method_6340();

        // Copied to a local so the action always works on this tick's patient, whatever later
        // happens to the field.
        class_1308 target = patient;
        InstinctEvents.action(mob, "cleaner_symbiote", () -> {
            target.method_6016(class_1294.field_5899);
            target.method_6016(class_1294.field_5909);
            target.method_6016(class_1294.field_5911);
            target.method_6016(class_1294.field_5919);
            if (healAmount > 0) target.method_6025(healAmount);
            level.method_8396(null, target.method_24515(), class_3417.field_43155,
                    class_3419.field_15254, 0.8F, 1.2F);
            level.method_14199(class_2398.field_11211,
                    target.method_23317(), target.method_23318() + target.method_17682() * 0.5, target.method_23321(),
                    6, 0.3, 0.3, 0.3, 0.02);
        });
        // Set whether or not the event let the action run, so the goal ends on the next continue
        // check either way.
        done = true;
    }

    @Override
    public void method_6270() {
        patient = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // The cooldown of at least 80 ticks replaces the scan interval, so a finished or abandoned
        // attempt waits longer before scanning again.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Clears only the busy mark; the patient and timers stay as they are.
        CsData.clearBusy(mob);
    }

    /** Another living pokemon of the same ownership, not ridden or battling, with a cleansable effect or low health. */
    private boolean needsCleaning(class_1308 other) {
        if (other == mob || !other.method_5805() || Riding.isBusy(other) || CobblemonBridge.isBattling(other)) return false;
        if (CobblemonBridge.speciesIds(other).isEmpty()) return false;
        // Ownership must match the mob's own, so wild mobs tend wild pokemon and owned mobs tend
        // owned ones.
        if (CobblemonBridge.isOwned(other) != view.owned()) return false;
        return other.method_6059(class_1294.field_5899) || other.method_6059(class_1294.field_5909)
                || other.method_6059(class_1294.field_5911) || other.method_6059(class_1294.field_5919)
                || other.method_6032() < other.method_6063() * hurtBelow;
    }
}
