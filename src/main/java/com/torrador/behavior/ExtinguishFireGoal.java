package com.torrador.behavior;

import com.torrador.bridge.CobbleStrikeFx;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.BlockEdits;
import com.torrador.core.Params;
import com.torrador.util.Anim;
import com.torrador.util.BlockScan;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4770;

/**
 * Seeks out nearby fire blocks, walks up to them and puts them out, optionally with a water move's visual.
 * Clusters of fire trigger a panic mode that sprays a small area at once.
 */
public final class ExtinguishFireGoal extends class_1352 {

    /**
     * Limit on ticks spent on one flame; the timer resets after every quench, so the limit applies
     * per flame, not per goal run.
     */
    private static final int GIVE_UP_TICKS = 200;

    /** Vanilla fire-extinguish level event id. */
    private static final int LEVEL_EVENT_EXTINGUISH = 1009;

    private final class_1314 mob;
    private final int searchRadius;
    private final double speed;
    private final double extinguishRange;
    private final int rescanIntervalTicks;
    private final double aggroChance;
    private final double aggroRadius;
    private final int panicFires;
    private final int panicRadius;
    private final double panicSpeed;
    private final double sprayRange;
    private final int sprayRadius;
    private final List<String> waterMoves;
    private final List<String> panicMoves;

    /** The move the mob "blasts" with this goal run; null = silent extinguish. */
    private String fxMove;
    /** True while a big fire has the mob spraying around it instead of approaching. */
    private boolean panic;

    private class_2338 target;
    private int rescanTimer;
    private int giveUpTimer;
    private int repathTimer;

    public ExtinguishFireGoal(class_1314 mob, Params params) {
        this.mob = mob;
        // Rounded up so a fractional radius still covers its edge; for example, 12.5 becomes 13.
        this.searchRadius = (int) Math.ceil(params.getDouble("searchRadius", 12.0));
        this.speed = params.getDouble("speed", 1.1);
        this.extinguishRange = params.getDouble("extinguishRange", 2.5);
        // Never rescan more often than every 5 ticks.
        this.rescanIntervalTicks = Math.max(5, params.getInt("rescanIntervalTicks", 40));
        // Clamped to 0..1. A value of 0 makes provokeFireTypes return before it queries any
        // entities.
        this.aggroChance = Math.max(0.0, Math.min(1.0, params.getDouble("aggroChance", 0.0)));
        this.aggroRadius = Math.max(2.0, params.getDouble("aggroRadius", 10.0));
        // A value of 0 turns panic mode off entirely (see crowded).
        this.panicFires = Math.max(0, params.getInt("panicFires", 3));
        this.panicRadius = Math.max(2, params.getInt("panicRadius", 6));
        // Panic movement is never slower than normal movement.
        this.panicSpeed = Math.max(speed, params.getDouble("panicSpeed", 1.35));
        // Spray reach is never shorter than the plain extinguish reach.
        this.sprayRange = Math.max(extinguishRange, params.getDouble("sprayRange", 5.0));
        this.sprayRadius = Math.max(0, params.getInt("sprayRadius", 1));
        this.waterMoves = movesParam(params, "waterMoves",
                List.of("watergun", "waterpulse", "bubblebeam", "bubble", "scald", "aquajet", "brine"));
        this.panicMoves = movesParam(params, "panicMoves",
                List.of("hydropump", "surf", "muddywater", "waterspout",
                        "mudshot", "mudbomb", "mudslap",
                        "sandtomb", "rockslide", "rocktomb", "rockthrow"));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // The timer starts at 0, so the first check scans at once. After that, scans run only once
        // per interval.
        if (--rescanTimer > 0) return false;
        rescanTimer = rescanIntervalTicks;
        if (Riding.isBusy(mob)) return false;
        target = findFire();
        // Panic is decided once per target: here, and again after each quench.
        panic = target != null && crowded(target);
        return target != null;
    }

    /** Several fires close together (a burning building) -> panic: panicked cry + spray cycle. */
    private boolean crowded(class_2338 pos) {
        if (panicFires <= 0) return false;
        // The collection is capped at panicFires results, so the scan stops as soon as the
        // threshold is reached.
        return BlockScan.collect(mob.method_37908(), pos, panicRadius, 3,
                ExtinguishFireGoal::isFire, panicFires).size() >= panicFires;
    }

    @Override
    public boolean method_6266() {
        // Keep going while the target is still fire and this flame has not used up its tick
        // budget.
        return target != null && isFire(mob.method_37908(), target) && giveUpTimer < GIVE_UP_TICKS;
    }

    private static List<String> movesParam(Params params, String key, List<String> fallback) {
        Set<String> set = params.getStringSet(key);
        // An empty or missing setting falls back to the built-in list. For a custom list, set
        // iteration order decides priority.
        if (set.isEmpty()) return fallback;
        List<String> out = new ArrayList<>();
        // Normalised to match the built-in ids; "Water Gun" and "water_gun" both become
        // "watergun".
        for (String move : set) out.add(move.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", ""));
        return out;
    }

    /** A learned water-type move to blast with this extinguish run, or null for a silent bucket-style dip. */
    private String pickMove() {
        if (!CobbleStrikeFx.available()) return null;
        Set<String> known = CobblemonBridge.equippedMoves(mob);
        if (panic) {
            for (String m : panicMoves) if (known.contains(m)) return m; // heavier moves take priority in a panic
        }
        for (String m : waterMoves) if (known.contains(m)) return m;
        if (!panic) {
            // Outside a panic, only the water-like panic moves serve as a fallback.
            for (String m : panicMoves) if (known.contains(m) && isWaterLike(m)) return m;
        }
        return null;
    }

    private static boolean isWaterLike(String m) {
        // Besides hydropump and surf, this also matches muddywater and waterspout.
        return m.contains("water") || m.equals("hydropump") || m.equals("surf");
    }

    @Override
    public void method_6269() {
        giveUpTimer = 0;
        repathTimer = 0;
        fxMove = pickMove();
        if (panic) {
            BehaviorIcons.show(mob, "!", class_124.field_1061);
            Anim.play(mob, "ci_panic", "cry");
        } else {
            BehaviorIcons.show(mob);
        }
        navigateToTarget();
    }

    @Override
    public void method_6268() {
        if (target == null) return;
        giveUpTimer++;
        class_243 center = class_243.method_24953(target);
        mob.method_5988().method_20248(center.field_1352, center.field_1351, center.field_1350);
        // A silent solo run must get within extinguishRange. A move visual or panic allows
        // sprayRange instead. With defaults this is 2.5² = 6.25 versus 5.0² = 25, compared as
        // squared distance.
        double reach = !panic && fxMove == null ? extinguishRange : sprayRange;
        if (mob.method_5707(center) <= reach * reach) {
            // False when no visual was drawn, in which case spray draws its own particle stream.
            boolean fx = fxMove != null && CobbleStrikeFx.playMoveAt(mob, fxMove, center);
            if (panic) {
                spray(target, fx);      // one move visual + water covering the fire ring
            } else if (fx) {
                mob.method_6104(class_1268.field_5808);
                extinguish(target);     // solo run: the blast IS the quench — one fire, one cast
            } else {
                extinguish(target);
            }
            // Chain straight to the next flame without ending the goal. The search starts from the
            // mob's current position.
            target = findFire();        // burning building: instantly turn to the next flame
            panic = target != null && crowded(target);
            fxMove = target != null ? pickMove() : null;
            giveUpTimer = 0;
            if (target != null) navigateToTarget();
            return;
        }
        // Re-path at most once every 20 ticks, and only once the navigator reports idle.
        if (repathTimer > 0) {
            repathTimer--;
        } else if (mob.method_5942().method_6357()) {
            navigateToTarget();
        }
    }

    @Override
    public void method_6270() {
        target = null;
        fxMove = null;
        panic = false;
        giveUpTimer = 0;
        mob.method_5942().method_6340();
    }

    private void navigateToTarget() {
        repathTimer = 20;
        if (target != null) {
            mob.method_5942().method_6337(
                    target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5,
                    panic ? panicSpeed : speed);
        }
    }

    /** Panic spray: water stream from the mob to the fire + water covering the blaze ring — no explosion. */
    private void spray(class_2338 pos, boolean fxDrawn) {
        if (!fxDrawn && mob.method_37908() instanceof class_3218 sl) {
            class_243 from = mob.method_33571();
            class_243 to = class_243.method_24953(pos);
            // Two particle points per block of distance; 4.2 blocks gives ceil(8.4) = 9 points.
            // Counting from 1 skips the mob's own position, and the last point lands on the fire's
            // center.
            int steps = (int) Math.ceil(from.method_1022(to) * 2);
            for (int i = 1; i <= steps; i++) {
                class_243 at = from.method_35590(to, i / (double) steps);
                sl.method_14199(class_2398.field_11202, at.field_1352, at.field_1351, at.field_1350,
                        3, 0.05, 0.05, 0.05, 0.02);
            }
            sl.method_8396(null, mob.method_24515(), class_3417.field_14737, class_3419.field_15254, 0.6F, 1.2F);
        }
        mob.method_6104(class_1268.field_5808);
        // sprayRadius is used both horizontally and vertically, with at most 9 flames per spray. A
        // radius of 0 covers only the target block.
        for (class_2338 p : BlockScan.collect(mob.method_37908(), pos, sprayRadius, sprayRadius,
                ExtinguishFireGoal::isFire, 9)) {
            extinguish(p);
        }
    }

    // ---------- helpers ----------

    private class_2338 findFire() {
        return BlockScan.findNearest(mob.method_37908(), mob.method_24515(), searchRadius, 4,
                ExtinguishFireGoal::isFire);
    }

    private static boolean isFire(class_1937 level, class_2338 pos) {
        return level.method_8320(pos).method_26204() instanceof class_4770;
    }

    /** Put the flame out gently (level event -> fizz + smoke puff), then possibly provoke nearby fire types. */
    private void extinguish(class_2338 pos) {
        class_1937 level = mob.method_37908();
        // Re-checked because a spray or a burn-out may already have removed this flame.
        if (!isFire(level, pos)) return;
        // The edit permission check runs only on the server level.
        if (level instanceof class_3218 server && !BlockEdits.allowBreak(server, mob, pos)) return;
        level.method_8650(pos, false);
        // With a null player the event reaches all nearby listeners, including the mob's
        // surroundings.
        level.method_8444(null, LEVEL_EVENT_EXTINGUISH, pos, 0);
        if (level instanceof class_3218 serverLevel) {
            // The level event plays the vanilla fizz sound for listeners in range.
            serverLevel.method_14199(class_2398.field_11202, pos.method_10263() + 0.5, pos.method_10264() + 0.4,
                    pos.method_10260() + 0.5, 20, 0.3, 0.2, 0.3, 0.05);
            serverLevel.method_14199(class_2398.field_11237, pos.method_10263() + 0.5, pos.method_10264() + 0.6,
                    pos.method_10260() + 0.5, 8, 0.2, 0.2, 0.2, 0.01);
        }
        provokeFireTypes(pos);
    }

    /**
     * A water mob dipping into a fire can startle nearby fire types (Charmander, Flareon, …)
     * into territorial responses. Chance-gated and capped per quench so a big blaze can't stir a storm.
     */
    private void provokeFireTypes(class_2338 pos) {
        if (aggroChance <= 0) return;
        int provoked = 0;
        for (class_1308 other : mob.method_37908().method_8390(class_1308.class,
                new class_238(pos).method_1014(aggroRadius),
                o -> o != mob && o.method_5805() && o.method_5968() == null && CobblemonBridge.isPokemon(o))) {
            // At most 3 provoked per extinguished flame; a spray can call this once for each flame
            // it covers.
            if (provoked >= 3) return;
            if (CobblemonBridge.isOwned(other)) continue;
            if (!CobblemonBridge.types(other).contains("fire")) continue;
            // An independent roll for each eligible fire type.
            if (mob.method_6051().method_43058() >= aggroChance) continue;
            Targets.set(other, mob);
            Anim.play(other, "ci_aggro");
            provoked++;
        }
    }
}
