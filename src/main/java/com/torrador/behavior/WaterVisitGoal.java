package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.OwnsAnimation;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.OwnerLeash;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;

/**
 * Goes to nearby water and either drinks at the edge ("drink") or wades in and
 * bathes ("bathe"). Wild only by default; owned Pokémon stay within range of their owner.
 * Plays its animation, splash sounds and particles for the whole act.
 *
 * <p>Lookups go through {@link PlaceMemory}. The two modes share this class — only defaults
 * and {@code Anim.namesFor} tags differ.
 *
 * <p>Params: wildOnly, ownerRange, searchRadius, checkIntervalTicks, chance, cooldownTicks,
 * minTicks, maxTicks, speed, healAmount, memoryTicks, giveUpTicks, animationRepeatTicks, hopBoost.
 */
public final class WaterVisitGoal extends class_1352 implements OwnsAnimation {

    /** Which kind of visit this goal performs. */
    public enum Mode { DRINK, BATHE }

    /** Walking to the water, then acting at it. */
    private enum Phase { GO, ACT }
    /**
     * Always GO between runs; stop resets it.
     */
    private Phase phase = Phase.GO;

    private final class_1314 mob;
    private final PokemonView view;
    private final Mode mode;
    private final boolean wildOnly;
    private final double ownerRange;
    private final int searchRadius, checkIntervalTicks;
    private final double chance;
    private final int cooldownTicks, minTicks, maxTicks;
    private final double speed;
    private final float healAmount;
    private final int memoryTicks, giveUpTicks;
    private final List<String> animation;
    private final int animationRepeat;
    /** Bathing only — upward velocity a Pokémon gets when it hops in place during the act.
     *  0 disables the hop. */
    private final double hopBoost;

    private class_2338 target, waterPos;
    private boolean finished, inPlace;
    private int checkTimer, cooldown, phaseTicks, actTicks, repathTimer;

    public WaterVisitGoal(class_1314 mob, PokemonView view, Params p, Mode mode) {
        this.mob = mob;
        this.view = view;
        this.mode = mode;
        boolean drink = mode == Mode.DRINK;
        this.wildOnly = p.getBoolean("wildOnly", true);
        this.ownerRange = p.getDouble("ownerRange", 12.0);
        this.searchRadius = Math.max(2, p.getInt("searchRadius", 12));
        this.checkIntervalTicks = Math.max(40, p.getInt("checkIntervalTicks", drink ? 200 : 300));
        this.chance = p.getDouble("chance", drink ? 0.30 : 0.15);
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", drink ? 1800 : 3600));
        this.minTicks = Math.max(20, p.getInt("minTicks", drink ? 60 : 100));
        // maxTicks is never below minTicks, so the random bound in beginAct is at least 1.
        this.maxTicks = Math.max(minTicks, p.getInt("maxTicks", drink ? 140 : 240));
        this.speed = p.getDouble("speed", 1.0);
        this.healAmount = (float) p.getDouble("healAmount", drink ? 1.0 : 0.0);
        this.memoryTicks = Math.max(40, p.getInt("memoryTicks", 400));
        this.giveUpTicks = Math.max(60, p.getInt("giveUpTicks", 240));
        this.animation = Anim.namesFor(drink ? "drink" : "bathe", p);
        this.animationRepeat = Math.max(0, p.getInt("animationRepeatTicks", drink ? 50 : 40));
        // Forced to 0 for DRINK, whatever the param says.
        this.hopBoost = mode == Mode.BATHE ? Math.max(0.0, p.getDouble("hopBoost", 0.0)) : 0.0;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Each check takes 2 off the cooldown, so the default 1800 for drinking lasts 900 checks.
        if (cooldown > 0) { cooldown -= 2; return false; }
        // checkTimer starts at 0, so the very first check goes straight to the roll.
        if (--checkTimer > 0) return false;
        // Half the interval plus 0–19 of jitter, e.g. 100–119 checks for the drink default of 200.
        // The timer is reset before the gates, so a failed gate still waits a full interval.
        checkTimer = checkIntervalTicks / 2 + mob.method_6051().method_43048(20);

        if (wildOnly && view.owned()) return false;
        // Owned Pokémon must be near their owner even when wildOnly is off.
        if (view.owned() && !OwnerLeash.near(mob, ownerRange)) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null || mob.method_6065() != null) return false;
        if (mob.method_6051().method_43058() >= chance) return false;

        class_1937 level = mob.method_37908();
        // Reset on every roll so a stale true cannot skip the walk on a later run.
        inPlace = false;

        // Bathing in place: a Pokémon already in the water bathes right where it is.
        if (mode == Mode.BATHE && mob.method_5799()) {
            // waterPos is set as well, so beginAct keeps this block for the bather.
            target = mob.method_24515();
            waterPos = target;
            inPlace = true;
            return true;
        }

        // If it's standing out of the water, look for water to walk to; otherwise do nothing.
        if (mob.method_5799() || !mob.method_24828()) return false;

        class_2338 hit = PlaceMemory.find(level, mode == Mode.DRINK ? "water_edge" : "water_shallow",
                mob.method_24515(), searchRadius, memoryTicks,
                mode == Mode.DRINK ? WaterVisitGoal::isDrinkSpot : WaterVisitGoal::isBathSpot);
        // LATER is matched by identity. It means retry soon, after 10 checks instead of a full
        // interval.
        if (hit == PlaceMemory.LATER) { checkTimer = 10; return false; }
        if (hit == null) return false;

        target = hit;
        return true;
    }

    @Override
    public boolean method_6266() {
        return !finished
                && mob.method_5968() == null
                && mob.field_6235 == 0 // stop the whole act the instant the Pokémon is hurt
                && OwnerLeash.stillNear(mob, ownerRange);
    }

    @Override
    public boolean method_38846() { return true; } // tick every game tick

    @Override
    public void method_6269() {
        finished = false;
        phaseTicks = 0;
        actTicks = 0;
        repathTimer = 0;
        BehaviorIcons.show(mob);
        if (inPlace) beginAct();
        else { phase = Phase.GO; navigate(); }
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        if (phase == Phase.GO) tickGo();
        else tickAct();
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
        cooldown = cooldownTicks;
        // After a stop the next roll waits half an interval without jitter, on top of the
        // cooldown.
        checkTimer = checkIntervalTicks / 2;
        finished = false;
        phase = Phase.GO;
        target = null;
        waterPos = null;
        inPlace = false;
    }

    /** Walk to the target. A bather starts as soon as it is in the water; if the path ends
     *  within three blocks of the target the act starts there. Gives up after giveUpTicks. */
    private void tickGo() {
        // A missing target or running past giveUpTicks ends the run without acting or healing.
        if (target == null || phaseTicks > giveUpTicks) { finished = true; return; }

        class_243 spot = class_243.method_24955(target);
        // Compared squared: within 1.44 for bathing and 2.56 for drinking.
        double reach = mode == Mode.BATHE ? 1.2 : 1.6;
        if (mob.method_5707(spot) <= reach * reach || (mode == Mode.BATHE && mob.method_5799())) {
            beginAct();
            return;
        }
        // navigate sets this to 20, so the path-end check only runs between re-paths.
        if (repathTimer > 0) { repathTimer--; return; }
        var nav = mob.method_5942();
        if (nav.method_6357()) {
            // 9.0 is 3 squared, the three-block rule from the doc comment.
            if (mob.method_5707(spot) <= 9.0) beginAct();
            else navigate();
        }
    }

    private void beginAct() {
        phase = Phase.ACT;
        phaseTicks = 0;
        // Act length is drawn between minTicks and maxTicks, e.g. 60–140 ticks for drinking by
        // default.
        actTicks = minTicks + mob.method_6051().method_43048(maxTicks - minTicks + 1);
        mob.method_5942().method_6340();

        // A drinker always looks for the water beside where it stands; a bather keeps the
        // water it is already in, if any.
        if (waterPos == null || mode == Mode.DRINK) waterPos = adjacentWater(mob.method_37908(), mob.method_24515());

        Anim.play(mob, animation);
    }

    private void tickAct() {
        mob.method_5942().method_6340(); // be still in the water

        if (mode == Mode.DRINK && waterPos != null) {
            mob.method_5988().method_20248(waterPos.method_10263() + 0.5,
                    waterPos.method_10264() + 0.3, waterPos.method_10260() + 0.5);
        }
        // phaseTicks is reset in beginAct and incremented before tickAct, so replays come at
        // animationRepeat, 2×animationRepeat and so on (50, 100 for drinking). The first play
        // happens in beginAct.
        if (animationRepeat > 0 && phaseTicks % animationRepeat == 0) Anim.play(mob, animation);
        // One splash every 20 ticks, offset to ticks 10, 30, 50 and so on.
        if (phaseTicks % 20 == 10) splash();
        if (hopBoost > 0.0 && phaseTicks % 18 == 0 && (mob.method_24828() || mob.method_5799())) {
            // a small upward kick every 18 ticks
            mob.method_18800(mob.method_18798().field_1352, hopBoost, mob.method_18798().field_1350);
            mob.field_6007 = true;
        }
        if (mode == Mode.BATHE) {
            // bathing puts out a fire
            if (mob.method_5809()) mob.method_5646();
        }

        // Healing happens only when the act runs its full length. A run cut short by stop gives
        // nothing.
        if (phaseTicks >= actTicks) {
            if (healAmount > 0f) mob.method_6025(healAmount);
            finished = true;
        }
    }

    private void splash() {
        class_1937 level = mob.method_37908();
        class_2338 at = waterPos != null ? waterPos : mob.method_24515();
        // Particles are sent only on a class_3218 level. The sound below plays on any level.
        if (level instanceof class_3218 sl) {
            sl.method_14199(class_2398.field_11202, at.method_10263() + 0.5,
                    at.method_10264() + 0.9, at.method_10260() + 0.5,
                    mode == Mode.BATHE ? 10 : 4, 0.3, 0.1, 0.3, 0.05);
        }
        level.method_43128(null, at.method_10263() + 0.5, at.method_10264() + 0.5,
                at.method_10260() + 0.5,
                mode == Mode.BATHE ? class_3417.field_14810 : class_3417.field_14737,
                class_3419.field_15254, 0.2f, mode == Mode.BATHE ? 1.3f : 1.7f);
    }

    private void navigate() {
        repathTimer = 20;
        if (target != null) {
            // X and Z are aimed at the block centre, Y at the block's base.
            mob.method_5942().method_6337(
                    target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5, speed);
        }
    }

    /** A stand spot with water adjacent at feet level or one below. */
    private static boolean isDrinkSpot(class_1937 level, class_2338 p) {
        return isStandable(level, p) && adjacentWater(level, p) != null;
    }

    /** A shallow water block with air above, no water two blocks below, and a dry standable
     *  shore block next to it or on top of the bank next to it. */
    private static boolean isBathSpot(class_1937 level, class_2338 p) {
        if (!level.method_8316(p).method_15767(class_3486.field_15517)) return false;
        if (!level.method_8320(p.method_10084()).method_26215()) return false;
        // Water two blocks down is rejected, so the spot is at most two blocks deep.
        if (level.method_8316(p.method_10087(2)).method_15767(class_3486.field_15517)) return false;
        for (class_2350 d : class_2350.class_2353.field_11062) {
            class_2338 adj = p.method_10093(d);
            // Only neighbours holding no fluid count as shore.
            if (!level.method_8316(adj).method_15769()) continue;
            if (isStandable(level, adj) || isStandable(level, adj.method_10084())) return true;
        }
        return false;
    }

    /**
     * Returns the first match in the order of the horizontal direction set, trying the neighbour
     * itself before the block under it. Returns null when none has water.
     */
    private static class_2338 adjacentWater(class_1937 level, class_2338 p) {
        for (class_2350 d : class_2350.class_2353.field_11062) {
            class_2338 a = p.method_10093(d);
            if (level.method_8316(a).method_15767(class_3486.field_15517)) return a;
            class_2338 down = a.method_10074();
            if (level.method_8316(down).method_15767(class_3486.field_15517)) return down;
        }
        return null;
    }

    private static boolean isStandable(class_1937 level, class_2338 pos) {
        // Two blocks of clearance without fluid at the block, over a block whose shape fails the
        // same check, i.e. a floor.
        return level.method_8320(pos).method_26220(level, pos).method_1110()
                && level.method_8316(pos).method_15769()
                && level.method_8320(pos.method_10084()).method_26220(level, pos.method_10084()).method_1110()
                && !level.method_8320(pos.method_10074()).method_26220(level, pos.method_10074()).method_1110();
    }
}
