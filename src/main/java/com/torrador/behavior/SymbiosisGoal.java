/*
 * Runs a cooperative meeting between this mob and a nearby mob of a configured partner species,
 * ending with both getting timed effects and particles. The start check throttles itself through
 * readyAt, then picks the nearest valid partner. Start sets a 300-tick deadline and marks the mob
 * busy. Each tick walks the mob toward the partner, and after it stays close for togetherTicks,
 * both get the effects and done is set. Stop clears the partner and busy mark and pushes readyAt
 * out by the cooldown.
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
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Symbiosis (symmetrical helping): when a configured partner species is nearby,
 * both briefly gather and share a short buff, signaling team-up behaviour.
 * Cooperative only — it never deals damage.
 */
public final class SymbiosisGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final double speed;
    private final int togetherTicks;
    private final int buffTicks;
    private final int cooldownTicks;
    private final int scanIntervalTicks;
    private final Set<String> partners;

    private class_1308 partner;
    /**
     * Game-time deadline set to start time plus 300; the goal cannot continue once it passes.
     */
    private long until;
    /**
     * Tick when the mob first came within reach, or 0 while it is still approaching.
     */
    private long nearSince;
    private long nextRepath;
    /**
     * Earliest game time for the next partner scan; reused as the post-run cooldown.
     */
    private long readyAt;
    private boolean done;

    /**
     * Each setting is clamped to a floor, so a searchRange of 2 becomes 4 and a cooldownTicks of
     * 50 becomes 100.
     */
    public SymbiosisGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", false);
        this.range = Math.max(4.0, p.getDouble("searchRange", 14.0));
        this.speed = Math.max(0.5, p.getDouble("speed", 1.1));
        this.togetherTicks = Math.max(20, p.getInt("togetherTicks", 60));
        this.buffTicks = Math.max(60, p.getInt("buffTicks", 200));
        this.cooldownTicks = Math.max(100, p.getInt("cooldownTicks", 600));
        this.scanIntervalTicks = Math.max(20, p.getInt("scanIntervalTicks", 60));
        this.partners = p.getStringSet("partners");
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (partners.isEmpty()) return false;
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        // Scheduled before the other checks, so even a rejected attempt waits scanIntervalTicks
        // before scanning again.
        readyAt = now + scanIntervalTicks;
        if (wildOnly && view.owned()) return false;
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return false;

        List<class_1308> found = mob.method_37908().method_8390(class_1308.class,
                mob.method_5829().method_1014(range), this::isPartner);
        if (found.isEmpty()) return false;
        // Sorted by squared distance to the mob, so index 0 is the closest match.
        found.sort(Comparator.comparingDouble(mob::method_5858));
        partner = found.get(0);
        return true;
    }

    @Override
    public boolean method_6266() {
        return !done && partner != null && partner.method_5805()
                && mob.method_37908().method_8510() < until && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        done = false;
        nearSince = 0;
        nextRepath = 0;
        // Matches the busy duration marked next, so the run and the busy flag cover the same
        // window.
        until = mob.method_37908().method_8510() + 300;
        CsData.markBusy(mob, 300);
    }

    @Override
    public void method_6268() {
        if (partner == null || !(mob.method_37908() instanceof class_3218 level)) return;
        long now = level.method_8510();
        mob.method_5988().method_6226(partner, 30.0f, 30.0f);
        // Compares squared distances: beyond 2.5 blocks (6.25 squared) the closeness timer resets.
        if (mob.method_5858(partner) > 2.5 * 2.5) {
            nearSince = 0;
            // Pathing is reissued at most once every 15 ticks rather than every tick.
            if (now >= nextRepath) {
                nextRepath = now + 15;
                mob.method_5942().method_6335(partner, speed);
            }
            return;
        }
        mob.method_5942().method_6340();
        if (nearSince == 0) nearSince = now;
        // With the default togetherTicks of 60, the mob must stay close for 60 consecutive ticks.
        if (now - nearSince < togetherTicks) return;

        // The partner is copied to a local so the action uses it even after stop clears the field.
        class_1308 other = partner;
        InstinctEvents.action(mob, "symbiosis", () -> {
            for (class_1308 m : new class_1308[]{mob, other}) {
                m.method_6092(new class_1293(class_1294.field_5904,
                        buffTicks, 0, false, false));
                // The second effect lasts half as long with a 40-tick floor: buffTicks 200 gives
                // 100, and buffTicks 60 gives 40.
                m.method_6092(new class_1293(class_1294.field_5924,
                        Math.max(40, buffTicks / 2), 0, false, false));
                level.method_14199(class_2398.field_11211, m.method_23317(), m.method_23318() + m.method_17682() * 0.6, m.method_23321(), 5, 0.3, 0.2, 0.3, 0.02);
            }
            level.method_8396(null, mob.method_24515(), class_3417.field_26980, class_3419.field_15254, 0.6f, 1.3f);
        });
        // Setting done makes the continue check fail, so stop runs next and starts the cooldown.
        done = true;
    }

    @Override
    public void method_6270() {
        partner = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // Overrides the shorter scan delay set during the start check.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
    }

    /**
     * Accepts a living mob other than itself that is not riding-busy or in battle and has any
     * species id in partners.
     */
    private boolean isPartner(class_1308 other) {
        if (other == mob || !other.method_5805() || Riding.isBusy(other) || CobblemonBridge.isBattling(other)) {
            return false;
        }
        for (String id : CobblemonBridge.speciesIds(other)) {
            if (partners.contains(id)) return true;
        }
        return false;
    }
}
