/*
 * Runs a hunt cycle: a gate check that scans for prey, a chase-and-bite loop, and a reset that
 * sets the next cooldown. The gate checks the cooldown, ownership, riding, battle and engagement
 * in that order, then rescans only every SCAN_INTERVAL calls and stores the nearest prey in
 * target. While hunting, the bite step shares target and attackTimer, and sets finished once the
 * prey dies so the continue check stops the goal. On stop, the reset chooses a short or full
 * cooldown depending on whether the hunt was cut off while the prey was still reachable.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CISounds;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Anim;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Hunts and bites nearby prey: Pokémon whose species ids are in the given prey
 * set, and/or vanilla entities listed by id in {@code vanillaPrey} such as
 * {@code "minecraft:chicken"}. Both groups are optional and independent;
 * configure either or both.
 *
 * <p>Breaks off when the chase runs too long, when something else has recently
 * hurt the hunter, or when the prey is protected.
 */
public final class PredationGoal extends class_1352 {

    /**
     * Rescan period, in calls to the gate check; the first call scans at once because scanTimer
     * starts at 0 and the pre-decrement gives -1.
     */
    private static final int SCAN_INTERVAL = 30;
    /**
     * Caps how many entries of the filtered entity list are looked at per scan, counting entries
     * that then fail the prey test.
     */
    private static final int MAX_CANDIDATES = 10;

    private final class_1308 mob;
    private final PokemonView view;
    private final Set<String> prey;
    private final List<String> vanillaPrey;
    private final double huntRange;
    private final double speed;
    private final double attackDamage;
    private final int attackIntervalTicks;
    private final boolean wildOnly;
    private final int cooldownTicks;
    private final int maxChaseTicks;
    private final int resumeTicks;

    private class_1309 target;
    private int scanTimer;
    private int attackTimer;
    private int phaseTicks;
    private int cooldown;
    private boolean finished;

    public PredationGoal(class_1308 mob, PokemonView view, Params params, Set<String> prey) {
        this.mob = mob;
        this.view = view;
        this.prey = prey;
        this.vanillaPrey = params.getStringList("vanillaPrey");
        this.huntRange = params.getDouble("huntRange", 16.0);
        this.speed = params.getDouble("speed", 1.3);
        this.attackDamage = params.getDouble("attackDamage", 4.0);
        // Floors are applied to the configured values: the bite interval is never under 5, and
        // resumeTicks is never under 10.
        this.attackIntervalTicks = Math.max(5, params.getInt("attackIntervalTicks", 20));
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 200));
        this.maxChaseTicks = Math.max(0, params.getInt("maxChaseTicks", 600));
        this.resumeTicks = Math.max(10, params.getInt("resumeTicks", 40));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // The cooldown drains only while this check is being called, one per call.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob)) return false;
        if (CobblemonBridge.isBattling(mob)) return false;
        if (FightOrFlightCompat.isEngaged(mob)) return false;
        // Owned, riding, battling or engaged mobs return early, so scanTimer is not decremented
        // for them and the rescan waits.
        if (--scanTimer > 0) return false;
        scanTimer = SCAN_INTERVAL;
        target = findPrey();
        return target != null;
    }

    @Override
    public boolean method_6266() {
        if (finished || target == null || !target.method_5805()) return false;
        // A maxChaseTicks of 0 turns the chase time limit off.
        if (maxChaseTicks > 0 && phaseTicks > maxChaseTicks) return false;
        class_1309 aggressor = mob.method_6065();
        // Breaks off if a living attacker other than the prey hurt the hunter under 60 ticks ago,
        // judged by field_6012 minus the last-hurt stamp.
        if (aggressor != null && aggressor != target && aggressor.method_5805()
                && mob.field_6012 - mob.method_6117() < 60) return false;
        if (target instanceof class_1308 preyMob && SuffocationGuard.isProtected(preyMob)) return false;
        // The leash is twice huntRange; with the default 16 the prey may get up to 32 blocks away,
        // 1024 squared, before the chase ends.
        return mob.method_5858(target) < huntRange * 2.0 * (huntRange * 2.0);
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        phaseTicks = 0;
        finished = false;
        Targets.set(mob, target);
        TCWorldRebornCompat.reserve(mob);
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        if (target == null) return;
        phaseTicks++;
        if (attackTimer > 0) attackTimer--;
        mob.method_5988().method_6226(target, 30f, 30f);
        // Bite range is both widths plus 0.6; two mobs 0.6 wide give 1.8, compared as 3.24
        // squared.
        double reach = mob.method_17681() + target.method_17681() + 0.6;
        if (mob.method_5858(target) > reach * reach) {
            // Out of range, the move-toward call is reissued only every tenth tick of the hunt,
            // and no bite is tried.
            if (phaseTicks % 10 == 0) mob.method_5942().method_6335(target, speed);
            return;
        }
        bite();
    }

    @Override
    public void method_6270() {
        // Counts the stop as temporary only when the prey is alive, unprotected, inside the chase
        // limit and still within plain huntRange, not the doubled leash.
        boolean temporary = !finished && target != null && target.method_5805()
                && (maxChaseTicks <= 0 || phaseTicks <= maxChaseTicks)
                && mob.method_5858(target) < huntRange * huntRange
                && !(target instanceof class_1308 preyMob && SuffocationGuard.isProtected(preyMob));
        Targets.clear(mob);
        mob.method_5942().method_6340();
        TCWorldRebornCompat.release(mob);
        target = null;
        // A temporary stop waits the smaller of the two settings, e.g. min(200, 40) = 40; any
        // other stop waits the full cooldownTicks.
        cooldown = temporary ? Math.min(cooldownTicks, resumeTicks) : cooldownTicks;
        finished = false;
    }

    private void bite() {
        // attackTimer is counted down in the tick loop, so bites land at most once per
        // attackIntervalTicks.
        if (attackTimer > 0) return;
        attackTimer = attackIntervalTicks;
        target.method_5643(mob.method_48923().method_48812(mob), (float) attackDamage);
        mob.method_6104(class_1268.field_5808);
        Anim.play(mob, "ci_predation", "physical");
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                CISounds.POKEMON_ATTACK.get(), class_3419.field_15254, 0.6f, 1.2f);
        // Setting finished makes the continue check end the goal on its next call.
        if (!target.method_5805()) finished = true;
    }

    private class_1309 findPrey() {
        class_238 box = mob.method_5829().method_1014(huntRange);
        // The query keeps any living Pokémon or listed vanilla entity other than the hunter;
        // species and protection are filtered afterwards by isPrey.
        List<class_1308> candidates = mob.method_37908().method_8390(class_1308.class, box, other ->
                other != mob && other.method_5805()
                        && (CobblemonBridge.isPokemon(other) || isVanillaPrey(other)));

        class_1309 best = null;
        double bestSqr = Double.MAX_VALUE;
        int examined = 0;
        for (class_1308 candidate : candidates) {
            // Only the first MAX_CANDIDATES entries count, so a prey beyond the tenth returned
            // entity is missed this scan even when it is nearer.
            if (++examined > MAX_CANDIDATES) break;
            if (!isPrey(candidate)) continue;
            double distSqr = mob.method_5858(candidate);
            if (distSqr < bestSqr) {
                bestSqr = distSqr;
                best = candidate;
            }
        }
        return best;
    }

    private boolean isVanillaPrey(class_1308 candidate) {
        if (vanillaPrey.isEmpty()) return false;
        // Matches the entity type's registry id as a string, e.g. "minecraft:chicken", against the
        // configured list.
        class_2960 key = class_7923.field_41177.method_10221(candidate.method_5864());
        return key != null && vanillaPrey.contains(key.toString());
    }

    private boolean isPrey(class_1308 candidate) {
        // A protected entity isn't hunted, listed vanilla entities included.
        if (SuffocationGuard.isProtected(candidate)) return false;
        if (isVanillaPrey(candidate)) return true;
        for (String id : CobblemonBridge.speciesIds(candidate)) {
            if (prey.contains(id)) return true;
        }
        return false;
    }
}
