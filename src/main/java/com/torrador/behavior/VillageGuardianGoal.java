/*
 * Guards nearby protectees (living entities of class_3988 or class_1439) against hostile mobs. The
 * start check is rate-limited through readyAt, but a fresh hit from a hostile (struckBy) bypasses
 * the limit. Either path needs at least one protectee within guardRadius, and the target is then
 * the attacker or else the nearest visible hostile standing within threatRange of a protectee.
 * While running, the goal re-paths every 10 ticks, switches to any newer attacker, and strikes
 * through InstinctEvents.action every 20 ticks when within reach. CsData busy and role marks are
 * refreshed each tick and cleared on stop or cleanup; onStruck is an outside entry point that
 * zeroes readyAt so the next check scans at once.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1439;
import net.minecraft.class_1569;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3988;

/**
 * Defends villagers and iron golems from hostile mobs: when a hostile mob in
 * sight comes close to a protectee, or a hostile mob strikes the Pokémon, it
 * closes in and strikes the threat with knockback.
 * Tunable: wildOnly, guardRadius, threatRange, speed, damage, maxTargetHealth,
 * scanIntervalTicks, cooldownTicks, holdHealth.
 */
public final class VillageGuardianGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double guardRadius;
    private final double threatRange;
    private final double speed;
    private final float damage;
    private final float maxTargetHealth;
    private final int scanIntervalTicks;
    private final int cooldownTicks;
    private final double holdHealth;

    private class_1308 enemy;
    /**
     * Ticks since start; the continue check ends the run at 160.
     */
    private int ticks;
    /**
     * World time before which the start check refuses unless struck; starts at 0, so the first
     * check always scans.
     */
    private long readyAt;

    public VillageGuardianGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.guardRadius = Math.max(6.0, params.getDouble("guardRadius", 16.0));
        this.threatRange = Math.max(4.0, params.getDouble("threatRange", 10.0));
        this.speed = Math.max(0.6, params.getDouble("speed", 1.2));
        this.damage = (float) Math.max(1.0, params.getDouble("damage", 5.0));
        this.maxTargetHealth = (float) Math.max(10.0, params.getDouble("maxTargetHealth", 60.0));
        this.scanIntervalTicks = Math.max(10, params.getInt("scanIntervalTicks", 40));
        this.cooldownTicks = Math.max(20, params.getInt("cooldownTicks", 60));
        // Clamped to [0, 0.9]; the default 0 switches the lowHealth check off entirely.
        this.holdHealth = Math.max(0.0, Math.min(0.9, params.getDouble("holdHealth", 0.0)));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        class_1308 struck = struckBy();
        if (now < readyAt && struck == null) return false;
        // Set before the remaining checks, so a failed scan also waits, e.g. at time 1000 with an
        // interval of 40 the next scan is at 1040.
        readyAt = now + scanIntervalTicks;
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || CsData.exhausted(mob) || lowHealth()) return false;
        // Without a fresh hit, a mob that already has a target or is engaged is left alone.
        if (struck == null && (mob.method_5968() != null || CsData.engaged(mob))) return false;
        List<class_1309> protectees = mob.method_37908().method_8390(class_1309.class,
            mob.method_5829().method_1014(guardRadius),
            e -> e.method_5805() && (e instanceof class_3988 || e instanceof class_1439));
        // Even a struck guardian only reacts when a protectee is nearby.
        if (protectees.isEmpty()) return false;
        if (struck != null) {
            enemy = struck;
            return true;
        }
        // Distances are compared squared, e.g. a threatRange of 10 means within 100 squared blocks
        // of some protectee; too-healthy or unseen hostiles are skipped.
        List<class_1308> enemies = mob.method_37908().method_8390(class_1308.class,
            mob.method_5829().method_1014(guardRadius),
            e -> e.method_5805() && e instanceof class_1569
                && e.method_6063() <= maxTargetHealth
                && mob.method_6057(e)
                && protectees.stream().anyMatch(p -> p.method_5858(e) <= threatRange * threatRange));
        if (enemies.isEmpty()) return false;
        // Sorted by squared distance to the guardian, so index 0 is the closest threat.
        enemies.sort(Comparator.comparingDouble(mob::method_5858));
        enemy = enemies.get(0);
        return true;
    }

    /** A hostile attacker near protectees puts the guardian on alert and clears the scan delay. */
    public void onStruck(class_1309 attacker) {
        // Non-hostile attackers, owned mobs when wildOnly is set, riding-busy mobs and low-health
        // mobs are ignored.
        if (!(attacker instanceof class_1569) || (wildOnly && view.owned())
            || Riding.isBusy(mob) || lowHealth()) {
            return;
        }
        boolean protects = !mob.method_37908().method_8390(class_1309.class,
            mob.method_5829().method_1014(guardRadius),
            e -> e.method_5805() && (e instanceof class_3988 || e instanceof class_1439)).isEmpty();
        if (!protects) return;
        CsData.markRole(mob, "guarding", 60);
        // Clearing the delay lets the very next start check run its full scan.
        readyAt = 0L;
    }

    @Override
    public boolean method_6266() {
        // The squared range is doubled, e.g. guardRadius 16 allows 512, about 22.6 blocks; while
        // engaged, it keeps going only if the engagement comes from this enemy.
        return enemy != null && enemy.method_5805() && ticks < 160
            && !Riding.isBusy(mob) && !lowHealth()
            && (!CsData.engaged(mob) || mob.method_6065() == enemy)
            && mob.method_5858(enemy) <= guardRadius * guardRadius * 2.0;
    }

    @Override
    public void method_6269() {
        ticks = 0;
        // Busy time matches the 160-tick cap in the continue check.
        CsData.markBusy(mob, 160);
        CsData.markRole(mob, "guarding", 180);
        mob.method_37908().method_8396(null, mob.method_24515(), class_3417.field_14649,
            class_3419.field_15254, 0.5f, 1.2f);
        mob.method_5942().method_6335(enemy, speed);
    }

    @Override
    public void method_6268() {
        // Short marks renewed each tick lapse about 40 ticks after ticking stops, even if stop is
        // never called.
        CsData.markBusy(mob, 40);
        CsData.markRole(mob, "guarding", 40);
        ticks++;
        // Ticks still count on the client or without an enemy, so the 160-tick cap keeps running.
        if (enemy == null || !(mob.method_37908() instanceof class_3218 level)) return;
        mob.method_5988().method_6226(enemy, 30.0f, 30.0f);
        if (ticks % 10 == 0) mob.method_5942().method_6335(enemy, speed);
        // A struck guardian turns on whatever just hit it.
        class_1308 struck = struckBy();
        if (struck != null && struck != enemy) enemy = struck;
        // Reach adds both widths, e.g. two mobs 0.6 wide give 0.9 + 0.6 + 0.6 = 2.1 blocks,
        // compared against 4.41 squared.
        double reach = mob.method_17681() * 1.5 + enemy.method_17681() + 0.6;
        if (ticks % 20 == 0 && mob.method_5858(enemy) <= reach * reach) {
            // Copied into a final local for the lambda, so a later change of enemy does not
            // redirect this strike.
            class_1308 strikeTarget = enemy;
            InstinctEvents.action(mob, "village_guardian", () -> {
                strikeTarget.method_5643(level.method_48963().method_48812(mob), damage);
                // Knockback of strength 0.5 along the offset from target to guardian.
                strikeTarget.method_6005(0.5,
                    mob.method_23317() - strikeTarget.method_23317(), mob.method_23321() - strikeTarget.method_23321());
                level.method_14199(class_2398.field_11205,
                    strikeTarget.method_23317(), strikeTarget.method_23318() + strikeTarget.method_17682() * 0.5,
                    strikeTarget.method_23321(), 8, 0.25, 0.25, 0.25, 0.1);
                level.method_8396(null, mob.method_24515(), class_3417.field_14959,
                    class_3419.field_15254, 0.6f, 1.2f);
            });
        }
    }

    @Override
    public void method_6270() {
        enemy = null;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        CsData.clearRole(mob, "guarding");
        // Cooldown follows every stop, so the next scan waits at least cooldownTicks.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        CsData.clearBusy(mob);
        CsData.clearRole(mob, "guarding");
    }

    private class_1308 struckBy() {
        if (!(mob.method_6065() instanceof class_1308 attacker) || !(attacker instanceof class_1569)
            || !attacker.method_5805()) {
            return null;
        }
        // Hits older than 30 ticks (age minus that timestamp) and attackers above maxTargetHealth
        // do not count.
        if (mob.field_6012 - mob.method_6117() > 30
            || attacker.method_6063() > maxTargetHealth) {
            return null;
        }
        return attacker;
    }

    private boolean lowHealth() {
        // E.g. max health 20 and holdHealth 0.3 count as low at 6 health or below.
        return holdHealth > 0.0 && mob.method_6032() <= mob.method_6063() * holdHealth;
    }
}
