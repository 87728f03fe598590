/*
 * Drives a mob through repeated harassment rounds against the nearest eligible player. The start
 * check picks a target and rolls startChance, start resets per-run state, and each tick runs a
 * phase machine, STALK → STRIKE → ESCAPE → WAIT, or a separate PRANK path. That continues until
 * the last round, a timeout, a lost target or a stuck flight ends it. Every phase change goes
 * through enter, which restarts the shared timers phaseAt and lastPlan. stage and rounds survive a
 * stop unless the run was given up, so the next start resumes the escalation. In flight mode the
 * mob moves by a velocity integrated here instead of by the navigator; flight is claimed on start
 * and released on stop.
 */
package com.torrador.behavior;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.bridge.TCWorldRebornCompat;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Sprint;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5532;
import net.minecraft.class_7923;

/**
 * Venir embêter le joueur, une fois de temps en temps.
 *
 * <ul>
 *   <li><b>PRANK</b> — se place DERRIÈRE le joueur sans être vu, puis <b>joue un son</b>
 *       et <b>ATTEND</b> que le joueur se retourne, jamais plus de {@code turnWaitTicks} :
 *       s'il ne se retourne pas, un autre son (deux au plus), puis il repart. Si le joueur
 *       le VOIT ou l'ATTAQUE pendant l'approche, il FUIT IMMÉDIATEMENT ; s'il se retourne
 *       pendant l'attente, il rit puis fuit.</li>
 *   <li><b>HIT</b> (défaut) — frappe en laissant au moins {@code leaveAtLeast} PV
 *       (défaut 4) au joueur, puis RECOMMENCE jusqu'à {@code maxRounds} fois, avec de
 *       PLUS EN PLUS de coups par volée.</li>
 *   <li><b>SHOVE</b> — <i>bouscule</i> : poussée forte sans dégât.</li>
 *   <li><b>SCARE</b> — inflige l'effet lenteur, avec particules et son.</li>
 * </ul>
 *
 * Rythme d'un round : {@code STALK} (approche à {@code stalkSpeed}) → {@code STRIKE}
 * (volée de coups tous les {@code hitGapTicks}) → {@code ESCAPE} (fuit à
 * {@code escapeSpeed}) → {@code WAIT}. Si le joueur riposte pendant STALK/STRIKE, il
 * fuit aussitôt.
 *
 * <p>Entre deux rounds, il attend entre {@code waitMinTicks} et {@code waitMaxTicks}. Un
 * joueur à moins de {@code chaseRange} pendant au moins {@code chaseTicksToReact} ticks
 * (ou qui l'a frappé) ramène la montée au début et double l'attente.
 *
 * <p>Paramètres : {@code mode}, {@code wildOnly}, {@code flight}, {@code harassCreative},
 * {@code triggerRange}, {@code loseRange}, {@code startChance}, {@code strikeRange},
 * {@code stalkSpeed}, {@code dashSpeed}, {@code escapeSpeed}, {@code escapeBonus},
 * {@code flySpeed}, {@code acceleration}, {@code volleys} (coups par manche, qui
 * montent à chaque manche ; défaut {@code [1,1,2,3]}), {@code hitDamage},
 * {@code leaveAtLeast} (défaut 4 PV laissés au joueur), {@code hitGapTicks},
 * {@code knockback}, {@code escapeDistance}, {@code escapeTicks}, {@code waitMinTicks},
 * {@code waitMaxTicks}, {@code chaseRange}, {@code chaseTicksToReact},
 * {@code maxRounds} (défaut 6), {@code cooldownTicks}, {@code escapeHeight},
 * {@code behindDistance}, {@code turnWaitTicks}, {@code lookDot},
 * {@code fakeSoundsOverworld}, {@code fakeSoundsNether}, {@code fakeSoundsEnd}.
 */
public final class HarassGoal extends class_1352 implements CleanupAware {
    /**
     * Minimum ticks between navigator replans while walking; a replan also happens early once the
     * current navigation is idle.
     */
    private static final int PLAN_INTERVAL_TICKS = 10;
    /**
     * Net count of obstructed flight steps (raised on blocked steps, lowered on free ones) past
     * which the run is given up.
     */
    private static final int STUCK_LIMIT_TICKS = 60;

    /**
     * Parsed case-insensitively from the mode param; unknown text falls back to HIT.
     */
    private enum Mode { HIT, SHOVE, SCARE, PRANK }

    private final class_1314 mob;
    private final PokemonView view;
    private final Mode mode;
    private final boolean wildOnly;
    private final boolean flight;
    private final boolean harassCreative;
    private final double triggerRange;
    private final double loseRange;
    private final double startChance;
    private final double strikeRange;
    private final double stalkSpeed;
    private final double dashSpeed;
    private final double escapeSpeed;
    private final double escapeBonus;
    private final double flySpeed;
    private final double acceleration;
    private final double hitDamage;
    private final double leaveAtLeast;
    private final double knockback;
    private final int hitGapTicks;
    /**
     * Hits per strike, indexed by stage; once stage reaches the last index, that entry is reused.
     */
    private final int[] volleys;
    private final double escapeDistance;
    private final int escapeTicks;
    private final int waitMin;
    private final int waitMax;
    private final double chaseRange;
    private final int chaseTicksToReact;
    private final int maxRounds;
    private final int cooldownTicks;
    private final double escapeHeight;
    private final List<String> animation;
    private final double behindDistance;
    private final int turnWaitTicks;
    private final double lookDot;

    private final List<String> fakeSoundsOverworld;
    private final List<String> fakeSoundsNether;
    private final List<String> fakeSoundsEnd;

    /**
     * Sounds played in the current PRANK run; reset on start and capped at two by tickPrank.
     */
    private int soundsPlayed;

    /**
     * Game time before which the debug "no eligible player" message is not logged again; it is
     * spaced by 200 ticks.
     */
    private long nextReasonLog;

    private enum Phase { STALK, STRIKE, ESCAPE, WAIT }

    private Phase phase = Phase.STALK;
    private class_1657 player;
    /**
     * Game time of the last enter call; every phase timeout is measured from it.
     */
    private long phaseAt;
    /**
     * Earliest game time the goal may start again, set on stop.
     */
    private long readyAt;
    private long nextHitAt;
    private long waitUntil;
    /**
     * Game time of the last walking replan; zero forces a replan on the next tick.
     */
    private long lastPlan;
    /**
     * Escalation index into volleys: raised after a calm round, reset to 0 after a reaction.
     */
    private int stage;
    /**
     * Rounds finished in this escalation; reaching maxRounds ends the run with the full cooldown.
     */
    private int rounds;
    private int hitsLeft;
    /**
     * Ticks, not necessarily in a row, with the player inside chaseRange; compared with
     * chaseTicksToReact when a round ends.
     */
    private int chaseTicks;
    private boolean reacted;
    private boolean finished;
    /**
     * Marks a run ended by timeout, stuck flight or the last round; it selects the full cooldown
     * on stop and clears stage and rounds on the next start.
     */
    private boolean gaveUp;
    private class_243 escapeSpot;
    /**
     * Flight velocity carried between ticks; step replaces it with the motion actually applied, so
     * collisions damp it.
     */
    private class_243 velocity = class_243.field_1353;
    private int stuckTicks;

    /**
     * True between claimFlight and releaseFlight, so each applies once and stop releases only what
     * was claimed.
     */
    private boolean flightClaimed;

    public HarassGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        Mode parsed;
        try {
            // An unknown mode name makes valueOf throw; the catch turns it into HIT.
            parsed = Mode.valueOf(params.getString("mode", "hit").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException caught) {
            parsed = Mode.HIT;
        }
        this.mode = parsed;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.flight = params.getBoolean("flight", false);
        this.harassCreative = params.getBoolean("harassCreative", false);
        this.triggerRange = params.getDouble("triggerRange", 18.0);
        // Kept at least 4 blocks past triggerRange: triggerRange 18 with loseRange 20 gives 22, so
        // a freshly picked target is not dropped at once.
        this.loseRange = Math.max(triggerRange + 4.0, params.getDouble("loseRange", 40.0));
        this.startChance = params.getDouble("startChance", 0.02);
        this.strikeRange = Math.max(1.2, params.getDouble("strikeRange", 1.9));
        this.stalkSpeed = params.getDouble("stalkSpeed", 0.85);
        this.dashSpeed = params.getDouble("dashSpeed", 1.5);
        this.escapeSpeed = params.getDouble("escapeSpeed", 1.35);
        this.escapeBonus = params.getDouble("escapeBonus", 0.60);
        this.flySpeed = Math.max(0.10, params.getDouble("flySpeed", 0.32));
        this.acceleration = Math.max(0.01, params.getDouble("acceleration", 0.05));
        this.hitDamage = Math.max(0.0, params.getDouble("hitDamage", 1.0));
        this.leaveAtLeast = Math.max(0.0, params.getDouble("leaveAtLeast", 4.0));
        this.knockback = Math.max(0.0, params.getDouble("knockback", 0.35));
        this.hitGapTicks = Math.max(2, params.getInt("hitGapTicks", 8));
        this.volleys = parseVolleys(params.getStringList("volleys"));
        this.escapeDistance = Math.max(6.0, params.getDouble("escapeDistance", 13.0));
        this.escapeTicks = Math.max(30, params.getInt("escapeTicks", 90));
        this.waitMin = Math.max(10, params.getInt("waitMinTicks", 50));
        // Forced above waitMin so endRound's random range has at least two values: waitMinTicks 50
        // with waitMaxTicks 30 gives 51.
        this.waitMax = Math.max(waitMin + 1, params.getInt("waitMaxTicks", 160));
        this.chaseRange = Math.max(2.0, params.getDouble("chaseRange", 4.5));
        this.chaseTicksToReact = Math.max(5, params.getInt("chaseTicksToReact", 20));
        this.maxRounds = Math.max(1, params.getInt("maxRounds", 6));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 2400));
        this.escapeHeight = params.getDouble("escapeHeight", 3.5);
        this.animation = Anim.namesFor("harass", params);
        this.behindDistance = Math.max(1.0, params.getDouble("behindDistance", 2.2));
        this.turnWaitTicks = Math.max(20, params.getInt("turnWaitTicks", 100));
        this.lookDot = Math.max(0.0, Math.min(0.999, params.getDouble("lookDot", 0.75)));
        // Empty custom lists fall back to these defaults; the creeper entry appears twice, which
        // doubles its chance in the uniform pick.
        this.fakeSoundsOverworld = soundsOr(params.getStringList("fakeSoundsOverworld"), List.of(
            "minecraft:entity.creeper.primed", "minecraft:entity.creeper.primed",
            "minecraft:entity.zombie.ambient", "minecraft:entity.skeleton.ambient",
            "minecraft:entity.spider.ambient"));
        this.fakeSoundsNether = soundsOr(params.getStringList("fakeSoundsNether"), List.of(
            "minecraft:entity.blaze.shoot", "minecraft:entity.ghast.warn",
            "minecraft:entity.ghast.shoot", "minecraft:entity.wither_skeleton.ambient"));
        this.fakeSoundsEnd = soundsOr(params.getStringList("fakeSoundsEnd"), List.of(
            "minecraft:entity.enderman.scream", "minecraft:entity.enderman.stare"));
        // Claims two control flags of the game's goal system, so other goals needing the same
        // flags do not run alongside this one.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    /**
     * A non-empty custom list is copied into an immutable list; otherwise the default list itself
     * is returned.
     */
    private static List<String> soundsOr(List<String> custom, List<String> fallback) {
        return custom.isEmpty() ? fallback : List.copyOf(custom);
    }

    /**
     * Keeps, in order, each entry that parses as an integer, raised to at least 1, and skips the
     * rest: ["0","x","3"] gives [1,3]. With no usable entry the result is [1,1,2,3].
     */
    private static int[] parseVolleys(List<String> raw) {
        int[] out = new int[raw.size()];
        int n = 0;
        for (String entry : raw) {
            try {
                int value = Math.max(1, Integer.parseInt(entry.trim()));
                out[n++] = value;
            } catch (NumberFormatException caught) {
                // entrée non numérique : ignorée
            }
        }
        return n == 0 ? new int[] { 1, 1, 2, 3 } : Arrays.copyOf(out, n);
    }

    /**
     * Start check: refuses before readyAt, for an owned mob when wildOnly is set, and while the
     * mob rides, is busy, has a target or is engaged. It then takes the closest eligible player
     * and starts only with probability startChance, storing that player.
     */
    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5765() || mob.method_5968() != null
            || CsData.engaged(mob)) return false;
        // le plus proche convient (et non le premier scanné) : plusieurs joueurs possibles
        class_1657 nearest = null;
        // Seeding the best distance with the squared trigger range keeps only players strictly
        // inside triggerRange; comparing squares avoids square roots.
        double nearestSq = triggerRange * triggerRange;
        for (class_1657 candidate : mob.method_37908().method_18456()) {
            if (!Players.isValid(candidate) || !eligible(candidate)) continue;
            // PRANK : jamais un joueur qui le regarde
            if (mode == Mode.PRANK && candidate.method_6057(mob)
                && Players.isStaringAt(mob, candidate, lookDot)) continue;
            double sq = mob.method_5858(candidate);
            if (sq < nearestSq) {
                nearestSq = sq;
                nearest = candidate;
            }
        }
        if (nearest == null) {
            if (CIConfig.debug() && now >= nextReasonLog) {
                nextReasonLog = now + 200L;
                TorraDor.LOGGER.info(
                    "[TorraDor] harass {}: no eligible unwatched player (range {})",
                    view.displayId(), triggerRange);
            }
            return false;
        }
        // Rolled only after a candidate is found: with the default 0.02, about one check in fifty
        // with a candidate present starts the goal.
        if (mob.method_6051().method_43058() >= startChance) return false;
        player = nearest;
        return true;
    }

    /** Joueurs qu'il accepte d'embêter : pas endormis ; les créatifs, non sauf {@code harassCreative}. */
    private boolean eligible(class_1657 target) {
        return !target.method_6113()
            && (harassCreative || !target.method_7337());
    }

    /**
     * Continues only while the run is not finished, the same valid player shares the mob's world
     * within loseRange and the mob stays free; a player who turns creative ends it unless
     * harassCreative is set.
     */
    @Override
    public boolean method_6266() {
        if (finished || player == null || !Players.isValid(player)
            || player.method_37908() != mob.method_37908()) return false;
        if (mob.method_5858(player) > loseRange * loseRange) return false;
        if (Riding.isBusy(mob) || mob.method_5968() != null || CsData.engaged(mob)) return false;
        // joueur devenu créatif : on abandonne
        return harassCreative || !player.method_7337();
    }

    /**
     * True only in flight mode, where fly and hover move the mob themselves and so need to run on
     * every tick.
     */
    @Override
    public boolean method_38846() {
        return flight;
    }

    /**
     * Resets per-run state; stage and rounds are cleared only after a given-up run, so after a
     * short relaunch the escalation resumes where it stopped.
     */
    @Override
    public void method_6269() {
        if (gaveUp) {
            stage = 0;
            rounds = 0;
        }
        finished = false;
        gaveUp = false;
        reacted = false;
        chaseTicks = 0;
        velocity = class_243.field_1353;
        stuckTicks = 0;
        soundsPlayed = 0;
        // PRANK stays discreet, so it shows no behaviour icon.
        if (mode != Mode.PRANK) BehaviorIcons.show(mob);
        if (flight) claimFlight();
        enter(Phase.STALK);
    }

    @Override
    public void method_6268() {
        // Without a chosen target there is nothing to do.
        if (player == null) return;
        long now = mob.method_37908().method_8510();
        double distance = mob.method_5739(player);

        if (mode == Mode.PRANK) {
            tickPrank(now, distance);
            return;
        }

        // Riposte du joueur pendant STALK/STRIKE : fuite immédiate.
        if (phase != Phase.ESCAPE && phase != Phase.WAIT && hurtByPlayer()) {
            reacted = true;
            beginEscape();
            return;
        }

        switch (phase) {
            case STALK -> {
                lookAtPlayer();
                moveTowardPlayer(stalkSpeed, now);
                // Strike starts 0.6 blocks beyond strikeRange, so STRIKE's dash closes the last
                // gap; after 600 ticks without closing in, STALK gives up.
                if (distance <= strikeRange + 0.6) {
                    beginStrike(now);
                } else if (now - phaseAt > 600L) {
                    giveUp();
                }
            }
            case STRIKE -> {
                lookAtPlayer();
                // Out of reach it sprints in with half the escape bonus; in reach it lands one hit
                // every hitGapTicks, and after the last hit it waits one more gap before escaping.
                if (distance > strikeRange) {
                    Sprint.begin(mob);
                    moveTowardPlayer(
                        Sprint.speed(mob, dashSpeed, escapeBonus * 0.5), now);
                } else if (hitsLeft > 0 && now >= nextHitAt) {
                    deliver();
                    hitsLeft--;
                    nextHitAt = now + hitGapTicks;
                } else if (hitsLeft <= 0 && now >= nextHitAt) {
                    beginEscape();
                    return;
                }
                // A 100-tick cap on STRIKE forces an escape even when the player keeps out of
                // reach.
                if (now - phaseAt > 100L) beginEscape();
            }
            case ESCAPE -> {
                if (distance < chaseRange) chaseTicks++;
                moveAway(now);
                // The round ends on whichever comes first: escapeTicks elapsed or escapeDistance
                // reached.
                if (now - phaseAt >= escapeTicks || distance >= escapeDistance) endRound(now);
            }
            case WAIT -> {
                // Walking mobs stop navigating while they wait; flying ones damp their velocity in
                // place.
                if (flight) hover(); else mob.method_5942().method_6340();
                if (distance < chaseRange) chaseTicks++;
                if (now >= waitUntil) enter(Phase.STALK);
            }
        }
    }

    /**
     * Ends sprint and flight, stops navigation, drops the target, then sets readyAt: the full
     * cooldownTicks after a give-up or the last round, otherwise at most 200 ticks. With the
     * default 2400, a stop in mid-escalation allows a new start 200 ticks later.
     */
    @Override
    public void method_6270() {
        Sprint.end(mob);
        if (flightClaimed) releaseFlight();
        mob.method_5942().method_6340();
        player = null;
        // Relance rapide tant que des rounds restent.
        readyAt = mob.method_37908().method_8510()
            + (gaveUp || rounds >= maxRounds ? cooldownTicks : Math.min(cooldownTicks, 200));
    }

    /**
     * Runs the same teardown as stop, so sprint and flight are released on outside cleanup too.
     */
    @Override
    public void cleanup() {
        method_6270();
    }

    /**
     * Zeroing lastPlan makes the first tick of the new phase replan at once.
     */
    private void enter(Phase next) {
        phase = next;
        phaseAt = mob.method_37908().method_8510();
        lastPlan = 0;
    }

    private void beginStrike(long now) {
        // Clamped to the last entry: with the defaults, stage 0 gives 1 hit and stage 3 or later
        // gives 3; nextHitAt = now lets the first hit land as soon as the mob is in reach.
        hitsLeft = volleys[Math.min(stage, volleys.length - 1)];
        nextHitAt = now;
        enter(Phase.STRIKE);
    }

    /**
     * Aims escapeDistance straight away from the player on the horizontal, raised by escapeHeight
     * in flight. When walking, a spot from the game's target finder around the player's position,
     * with ranges escapeDistance and 7, replaces it whenever one is found.
     */
    private void beginEscape() {
        enter(Phase.ESCAPE);
        // Chase counting restarts so that only this escape counts toward the reaction check.
        chaseTicks = 0;
        Sprint.begin(mob);
        class_243 away = awayFromPlayer();
        escapeSpot = mob.method_19538().method_1019(away.method_1021(escapeDistance))
            .method_1031(0.0, flight ? escapeHeight : 0.0, 0.0);
        if (!flight) {
            class_243 pos = class_5532.method_31511(mob, (int) escapeDistance, 7, player.method_19538());
            if (pos != null) escapeSpot = pos;
        }
    }

    /** Fin d'un round → escalade ou fin. */
    private void endRound(long now) {
        Sprint.end(mob);
        // A round counts as a reaction if retaliation was already flagged, if the player chased
        // for chaseTicksToReact ticks, or if the player hit the mob recently.
        reacted = reacted || chaseTicks >= chaseTicksToReact || hurtByPlayer();
        // Recevoir un coup ou être poursuivi ramène la montée au début.
        if (reacted) stage = 0;
        else stage = Math.min(stage + 1, volleys.length - 1);
        rounds++;
        // Uniform in [waitMin, waitMax]: the defaults give 50 to 160 ticks, doubled to 100 to 320
        // after a reaction.
        int wait = waitMin + mob.method_6051().method_43048(waitMax - waitMin + 1);
        if (reacted) wait *= 2;
        reacted = false;
        chaseTicks = 0;
        // The last round ends the run with no wait; gaveUp makes stop apply the full cooldown and
        // makes the next start clear stage and rounds.
        if (rounds >= maxRounds) {
            gaveUp = true;
            finished = true;
            return;
        }
        waitUntil = now + wait;
        enter(Phase.WAIT);
    }

    /** Abandon : fin, sans compter de round. */
    private void giveUp() {
        gaveUp = true;
        finished = true;
    }

    /**
     * True only if the stored player is the mob's last attacker and that hit was under 100 ticks
     * ago by the mob's tick counter.
     */
    private boolean hurtByPlayer() {
        // Le dernier agresseur ne s'efface pas : ne compte que l'agression récente.
        return mob.method_6065() == player
            && mob.field_6012 - mob.method_6117() < 100;
    }

    // --- mode PRANK (discret) : derrière le dos, son, puis attente du retournement --

    private void tickPrank(long now, double distance) {
        // PRANK reuses the phases: STALK sneaks behind, STRIKE waits for the turn, ESCAPE flees.
        // WAIT is never entered here, so any other phase gives up, and a finished escape also
        // gives up, so a completed prank ends the run with the full cooldown.
        switch (phase) {
            case STALK -> {
                lookAtPlayer();
                if (seen() || hurtByPlayer()) {
                    beginEscape(); // si le joueur le voit ou l'attaque, il fuit
                    return;
                }
                // Se place DERRIÈRE le dos du joueur
                class_243 spot = behindPlayer();
                // Flying steers straight at the spot behind; walking replans toward it on the same
                // interval as the other modes.
                if (flight) {
                    fly(spot);
                } else if (now - lastPlan >= PLAN_INTERVAL_TICKS || mob.method_5942().method_6357()) {
                    lastPlan = now;
                    mob.method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, stalkSpeed);
                }
                // Ready within 1.4 blocks of the spot, or once closer to the player than 80% of
                // behindDistance (1.76 blocks with the default 2.2).
                if (mob.method_19538().method_1022(spot) < 1.4 || distance < behindDistance * 0.8) {
                    mob.method_5942().method_6340();
                    fakeSound(); // prêt : on joue un son
                    enter(Phase.STRIKE);
                } else if (now - phaseAt > 600L) {
                    giveUp();
                }
            }
            case STRIKE -> {
                lookAtPlayer();
                if (flight) hover(); else mob.method_5942().method_6340();
                if (seen() || hurtByPlayer()) {
                    laugh(); // démasqué : il rit
                    beginEscape(); // regard ou coup ⇒ il repart
                    return;
                }
                // After turnWaitTicks unseen, a second sound restarts the wait through enter; once
                // two sounds have played it leaves. With the default 100, the wait lasts about 200
                // ticks at most.
                if (now - phaseAt > turnWaitTicks) {
                    if (soundsPlayed < 2) {
                        fakeSound(); // il attend encore un peu, un autre son
                        enter(Phase.STRIKE);
                    } else beginEscape(); // le joueur ne s'est pas retourné
                }
            }
            case ESCAPE -> {
                moveAway(now);
                if (now - phaseAt >= escapeTicks || distance >= escapeDistance) giveUp();
            }
            default -> giveUp();
        }
    }

    /** Le joueur l'a-t-il vu (à vue) ? */
    private boolean seen() {
        // Facing alone is not enough: a wall between them keeps the mob unseen.
        return Players.isStaringAt(mob, player, lookDot) && player.method_6057(mob);
    }

    /** Point juste derrière le joueur, dans le plan horizontal de son regard. */
    private class_243 behindPlayer() {
        // Flattens the player's look vector onto the horizontal; looking straight up or down
        // leaves almost nothing, so +Z is used instead.
        class_243 look = player.method_5720().method_18805(1, 0, 1);
        if (look.method_1027() < 1.0E-4) look = new class_243(0, 0, 1);
        // Spot is the player position minus behindDistance along that unit vector: facing +Z with
        // the default 2.2, it lies 2.2 blocks toward -Z.
        class_243 spot = player.method_19538().method_1020(look.method_1029().method_1021(behindDistance));
        return flight ? spot.method_1031(0, 0.6, 0) : spot;
    }

    /** Joue un son « menaçant » selon la dimension. */
    private void fakeSound() {
        // Counted before the pool lookup, so a sound that fails to resolve still uses up one of
        // the two tries.
        soundsPlayed++;
        // Nether and End use their own lists; any other dimension uses the overworld list.
        List<String> pool = mob.method_37908().method_27983() == class_1937.field_25180 ? fakeSoundsNether
            : mob.method_37908().method_27983() == class_1937.field_25181 ? fakeSoundsEnd : fakeSoundsOverworld;
        if (pool.isEmpty()) return;
        String id = pool.get(mob.method_6051().method_43048(pool.size()));
        // An unparsable id, or one missing from the sound registry, plays nothing.
        class_2960 key = class_2960.method_12829(id);
        class_3414 sound = key == null ? null : class_7923.field_41172.method_17966(key).orElse(null);
        if (sound == null) return;
        // A null player argument lets every nearby listener hear it; the pitch is random in 0.95
        // to 1.05.
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), sound,
            class_3419.field_15251, 1.0F, 0.95F + mob.method_6051().method_43057() * 0.1F);
    }

    /** Démasqué : son moqueur, particules et brève lenteur. */
    private void laugh() {
        // Server world only: plays the laugh animation, a sound, particles above the head and 15
        // ticks of slowness at amplifier 1 on the player.
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        Anim.play(mob, "ci_harass_laugh", "cry");
        level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
            class_3417.field_19153, class_3419.field_15251, 1.0F, 1.35F);
        level.method_14199(class_2398.field_23114, mob.method_23317(),
            mob.method_23318() + mob.method_17682(), mob.method_23321(), 8, 0.3, 0.3, 0.3, 0.02);
        player.method_6092(new class_1293(class_1294.field_5909, 15, 1));
    }

    /**
     * Server world only. dx and dz point from the player toward the mob, so the knockback calls
     * push the player away from the mob.
     */
    private void deliver() {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        mob.method_6104(class_1268.field_5808);
        Anim.play(mob, animation);
        double dx = mob.method_23317() - player.method_23317();
        double dz = mob.method_23321() - player.method_23321();
        switch (mode) {
            case HIT -> {
                // Laisse au moins « leaveAtLeast » PV au joueur (absorption comprise).
                float amount = (float) hitDamage;
                if (leaveAtLeast > 0) {
                    // room is health plus absorption minus leaveAtLeast. With hitDamage 1 and
                    // leaveAtLeast 4: health 5 gives a 1-point hit, 4.5 gives 0.5, and 4 or less
                    // gives 0, so no damage call is made.
                    float room = player.method_6032() + player.method_6067() - (float) leaveAtLeast;
                    amount = Math.min(amount, Math.max(0.0f, room));
                }
                boolean hurt = amount > 0
                    && player.method_5643(level.method_48963().method_48812(mob), amount);
                // Knockback uses the configured strength only when the damage landed; otherwise it
                // pushes at least 0.25.
                if (hurt) player.method_6005(knockback, dx, dz);
                else player.method_6005(Math.max(knockback, 0.25), dx, dz); // même sans dégât, il repousse
                level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_14625, class_3419.field_15251, 0.8F, 1.3F);
            }
            case SHOVE -> {
                // Pushes at least 0.6 even if knockback is set lower.
                player.method_6005(Math.max(knockback, 0.6), dx, dz);
                player.field_6037 = true; // synchronise le mouvement côté client
                level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_14999, class_3419.field_15251, 0.7F, 1.4F);
            }
            case SCARE -> {
                // Each hit applies 20 ticks of slowness at amplifier 1.
                player.method_6092(new class_1293(class_1294.field_5909, 20, 1));
                level.method_14199(class_2398.field_23114, player.method_23317(),
                    player.method_23318() + 1.0, player.method_23321(), 10, 0.4, 0.5, 0.4, 0.02);
                level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_23060, class_3419.field_15251, 1.0F, 0.7F);
            }
            default -> { }
        }
    }

    private void lookAtPlayer() {
        // Turns the mob's look toward the player by up to 40 degrees per tick on both axes.
        mob.method_5988().method_6226(player, 40.0F, 40.0F);
    }

    private class_243 awayFromPlayer() {
        // Horizontal unit vector from player to mob; when they share x and z, +X is used so a zero
        // vector is never normalised.
        class_243 away = mob.method_19538().method_1020(player.method_19538()).method_18805(1, 0, 1);
        return away.method_1027() < 1.0E-4 ? new class_243(1, 0, 0) : away.method_1029();
    }

    /**
     * Flying aims at 55% of the player's height. Walking replans toward the player at most every
     * PLAN_INTERVAL_TICKS, or sooner once navigation is idle, with the speed passed through
     * Sprint.
     */
    private void moveTowardPlayer(double speed, long now) {
        if (flight) {
            fly(player.method_19538().method_1031(0, player.method_17682() * 0.55, 0));
            return;
        }
        if (now - lastPlan >= PLAN_INTERVAL_TICKS || mob.method_5942().method_6357()) {
            lastPlan = now;
            mob.method_5942().method_6335(player, Sprint.nav(mob, speed));
        }
    }

    private void moveAway(long now) {
        if (flight) {
            fly(escapeSpot);
            return;
        }
        // Sprint speed is refreshed every tick, even between replans.
        Sprint.refresh(mob, Sprint.speed(mob, escapeSpeed, escapeBonus));
        if (now - lastPlan >= PLAN_INTERVAL_TICKS || mob.method_5942().method_6357()) {
            lastPlan = now;
            // If no path to escapeSpot starts, the spot is reset to escapeDistance straight away
            // from the player and tried at the next replan.
            if (!mob.method_5942().method_6337(escapeSpot.field_1352, escapeSpot.field_1351, escapeSpot.field_1350,
                Sprint.nav(mob, Sprint.speed(mob, escapeSpeed, escapeBonus)))) {
                escapeSpot = mob.method_19538().method_1019(awayFromPlayer().method_1021(escapeDistance));
            }
        }
    }

    // --- vol (physique locale) ---------------------------------------------------------

    private void claimFlight() {
        // Runs once per claim: reserves the mob with the compat bridge, turns gravity off and
        // stops navigation, so only fly and hover move it.
        if (flightClaimed) return;
        flightClaimed = true;
        TCWorldRebornCompat.reserve(mob);
        mob.method_5875(true);
        mob.field_5960 = false;
        mob.method_5942().method_6340();
    }

    private void releaseFlight() {
        if (!flightClaimed) return;
        flightClaimed = false;
        // Restores gravity and zeroes fall distance, so the drop after flying starts from zero.
        mob.method_5875(false);
        mob.field_6017 = 0;
        TCWorldRebornCompat.release(mob);
    }

    /** Se dirige vers {@code target} avec une poussée limitée par l'accélération. */
    private void fly(class_243 target) {
        // Desired speed is flySpeed scaled by phase and eased within 1.5 blocks of the target.
        // With flySpeed 0.32 escaping toward a spot 0.75 blocks away: min(1, 0.5) × 0.48 = 0.24.
        class_243 toward = target.method_1020(mob.method_19538());
        double dist = toward.method_1033();
        double speed = switch (phase) {
            case ESCAPE -> flySpeed * 1.5;
            case STRIKE -> flySpeed * 1.3;
            default -> flySpeed;
        };
        double eased = Math.min(1.0, dist / 1.5) * speed;
        class_243 desired = dist < 1.0E-4 ? class_243.field_1353 : toward.method_1021(eased / dist);
        class_243 change = desired.method_1020(velocity);
        double accel = change.method_1033();
        // Clamping the change vector rather than the speed keeps turns smooth: at the default
        // 0.05, stopping from 0.32 takes about 7 ticks.
        if (accel > acceleration) change = change.method_1021(acceleration / accel);
        velocity = velocity.method_1019(change);
        step(dist);
        face(velocity);
    }

    /** Stationne en place (léger amorti) — attente. */
    private void hover() {
        // Keeps 85% of the velocity each tick, so 0.32 drops below 0.01 in about 22 ticks.
        velocity = velocity.method_1021(0.85);
        step(0.0);
    }

    private void step(double distanceToTarget) {
        // Moves with collisions, then keeps the applied motion as the new velocity. A step that
        // covers less than half the intended distance while more than a block from the target
        // counts as obstructed.
        if (velocity.method_1027() > 1.0E-6) {
            class_243 before = mob.method_19538();
            mob.method_5784(class_1313.field_6308, velocity);
            class_243 applied = mob.method_19538().method_1020(before);
            boolean obstructed = distanceToTarget > 1.0
                && applied.method_1027() < velocity.method_1027() * 0.25;
            velocity = applied;
            if (obstructed) {
                // Paroi sur le chemin : pousse à la verticale, puis abandonne si ça dure.
                stuckTicks++;
                // A blocked step adds an upward push of twice the acceleration to climb over the
                // wall.
                velocity = velocity.method_1031(0, acceleration * 2.0, 0);
                if (stuckTicks > STUCK_LIMIT_TICKS) {
                    gaveUp = true;
                    finished = true;
                }
            } else if (stuckTicks > 0) {
                stuckTicks--;
            }
        }
        // The entity's own velocity and fall distance are cleared on every step, so the game's
        // physics adds no drift and no fall damage builds up.
        mob.method_18799(class_243.field_1353);
        mob.field_6017 = 0;
    }

    private void face(class_243 direction) {
        // Turns toward the horizontal direction of travel by at most 25 degrees per tick; atan2(z,
        // x) in degrees minus 90 gives the game's yaw, applied to the body, head and facing.
        if (direction.method_37268() < 1.0E-4) return;
        float yaw = (float) (class_3532.method_15349(direction.field_1350, direction.field_1352) * (180.0F / Math.PI)) - 90.0F;
        float next = class_3532.method_15388(mob.method_36454(), yaw, 25.0F);
        mob.method_36456(next);
        mob.method_5636(next);
        mob.method_5847(next);
    }
}
