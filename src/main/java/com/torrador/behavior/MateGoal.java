/*
 * Runs a two-sided courtship between nearby mobs of the same species group, in which a wild male
 * of at least minLevel picks an eligible female and registers himself against her in the shared
 * COURTED map. That map entry is how the two goal instances meet: the female's own MateGoal finds
 * it on its next start check and takes the PARTNER role. The male walks up, circles her, and when
 * the dance completes both get a persisted cooldown and a cub may spawn. Stopping either side
 * clears the entry, which also ends the other side's goal.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.OwnsAnimation;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.platform.Platform;
import com.torrador.util.Allies;
import com.torrador.util.Anim;
import com.torrador.util.Riding;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Mating dance: when a male of high enough level spots a compatible female, he locks her in as a partner, they
 * dance around each other for a few seconds (hearts + animations), then part ways on a cooldown. An
 * optional small chance of a cub spawning at the end. Both the suitor and the partner run this
 * goal; behaviour diverges on a role flag.
 */
public final class MateGoal extends class_1352 implements OwnsAnimation {

    /**
     * Name of the compound in each mob's persistent data that holds the "mateUntil" absolute world
     * time.
     */
    private static final String CI = "torrador";
    /** Tag put on cubs spawned at the end of a dance. */
    public static final String CUB_TAG = "torrador_cub";

    private enum Role {
        SUITOR,
        PARTNER
    }

    private enum Phase {
        APPROACH,
        DANCE
    }

    /** Suitor-locked partner + the courtship window (absolute world tick). Global, all instances share. */
    private record Courtship(WeakReference<class_1308> suitor, long until) {}

    /**
     * Keyed weakly by the courted female, so an unloaded mob's entry can be collected;
     * synchronized because every instance reads and writes it.
     */
    private static final Map<class_1308, Courtship> COURTED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double range;
    private final int checkIntervalTicks;
    private final double chance;
    private final int minLevel;
    private final int courtshipTicks;
    private final double danceRadius;
    private final double speed;
    private final int cooldownTicks;
    private final double offspringChance;
    private final String offspringSpecies;
    private final int maxNearby;

    /**
     * Set on each successful start check; it decides which tick path runs and what stop cleans up.
     */
    private Role role = Role.SUITOR;
    private Phase phase = Phase.APPROACH;
    /** The partner it's pairing with. Weak: the mob can die/unload mid-dance. */
    private WeakReference<class_1308> partner = new WeakReference<>(null);

    /**
     * Counts down by one per start check while idle; the female search runs only when it reaches
     * zero.
     */
    private int checkTimer;
    /**
     * Counts down by 2 per start check, so a value of 200 blocks starting for 100 checks.
     */
    private int localCooldown;
    private int phaseTicks;
    private int repathTimer;
    // Reset whenever the goal starts or stops.
    private boolean finished;
    /**
     * Tells stop whether the dance finished, which picks the shorter local cooldown.
     */
    private boolean completed;

    public MateGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        // Every clamp here sets a floor, for example a configured range of 2 becomes 4 blocks;
        // offspringChance is also capped at 1, while chance and speed are used as given.
        this.range = Math.max(4.0, params.getDouble("range", 16.0));
        this.checkIntervalTicks = Math.max(40, params.getInt("checkIntervalTicks", 200));
        this.chance = params.getDouble("chance", 0.10);
        this.minLevel = Math.max(1, params.getInt("minLevel", 5));
        this.courtshipTicks = Math.max(60, params.getInt("courtshipTicks", 240));
        this.danceRadius = Math.max(1.0, params.getDouble("danceRadius", 2.0));
        this.speed = params.getDouble("speed", 1.1);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 24_000));
        this.offspringChance = Math.max(0.0, Math.min(1.0, params.getDouble("offspringChance", 0.0)));
        this.offspringSpecies = params.getString("offspringSpecies", "");
        this.maxNearby = Math.max(1, params.getInt("maxNearby", 6));
        // Owns move + look while it dances, so the AI can't stroll it off.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    /**
     * Start check, tried in order: local cooldown, then the partner role, then the throttled
     * suitor search.
     */
    @Override
    public boolean method_6264() {
        if (localCooldown > 0) {
            localCooldown -= 2;
            return false;
        }
        // Absolute world time; courtship windows and the persisted cooldown are compared against
        // it.
        long now = mob.method_37908().method_8510();

        // Partner side: another suitor already picked us and is waiting, just pair off.
        Courtship court = COURTED.get(mob);
        // An entry whose suitor is gone, dead or expired is removed here so it can't be matched
        // again.
        if (court != null) {
            class_1308 suitor = court.suitor.get();
            if (suitor != null && suitor.method_5805() && now < court.until) {
                role = Role.PARTNER;
                partner = new WeakReference<>(suitor);
                return true;
            }
            COURTED.remove(mob);
        }

        // Suitor side: look for a female nearby once per interval.
        if (--checkTimer > 0) {
            return false;
        }
        // Re-arms the search at half the interval plus 0..19, for example 200 gives 100 to 119
        // checks; the jitter keeps nearby mobs from searching in the same pass.
        checkTimer = checkIntervalTicks / 2 + mob.method_6051().method_43048(20);
        if (wildOnly && view.owned()) {
            return false;
        }
        if (Riding.isBusy(mob) || mob.method_5968() != null || mob.method_6065() != null) {
            return false;
        }
        if (!"male".equals(CobblemonBridge.gender(mob))) {
            return false;
        }
        if (CobblemonBridge.level(mob, 1) < minLevel) {
            return false;
        }
        if (now < cooldownUntil(mob)) {
            return false;
        }
        // With the default chance of 0.10, about one search in ten goes on to look for a female.
        if (mob.method_6051().method_43058() >= chance) {
            return false;
        }

        class_1308 female = findFemale(now);
        if (female == null) {
            return false;
        }
        // The window is courtshipTicks plus 200, so the default 240 gives the female 440 ticks to
        // pick up the entry and keep dancing.
        COURTED.put(female, new Courtship(new WeakReference<>(mob), now + courtshipTicks + 200));
        role = Role.SUITOR;
        partner = new WeakReference<>(female);
        return true;
    }

    /**
     * Returns the first nearby member of the same species group, checked from up to 10 results,
     * that passes every filter below.
     */
    private class_1308 findFemale(long now) {
        Set<String> species = CobblemonBridge.speciesIds(mob);
        for (class_1308 ally : Allies.nearby(mob, range, species, 10)) {
            if (!"female".equals(CobblemonBridge.gender(ally))) {
                continue;
            }
            if (CobblemonBridge.level(ally, 1) < minLevel) {
                continue;
            }
            if (now < cooldownUntil(ally)) {
                continue;
            }
            if (wildOnly && CobblemonBridge.isOwned(ally)) {
                continue;
            }
            if (Riding.isBusy(ally) || ally.method_5968() != null) {
                continue;
            }
            // Squared distance, so a female closer than 2 blocks is skipped.
            if (ally.method_5858(mob) < 4.0) {
                continue;
            }
            Courtship taken = COURTED.get(ally);
            // A female already held by a live suitor within its window is left to that suitor.
            if (taken != null && taken.suitor.get() != null && now < taken.until) {
                continue;
            }
            // The female must have this behaviour too, otherwise no goal would ever answer the
            // courtship entry.
            if (!BehaviorTracker.idsFor(ally).contains("mate")) {
                continue;
            }
            return ally;
        }
        return null;
    }

    /**
     * Continue check; returns false as soon as either side is gone, busy or done.
     */
    @Override
    public boolean method_6266() {
        class_1308 other = partner.get();
        if (finished || other == null || !other.method_5805()) {
            return false;
        }
        if (Riding.isBusy(mob) || mob.method_5968() != null) {
            return false;
        }
        if (mob.field_6235 > 0) {
            return false;
        }
        if (role == Role.PARTNER) {
            Courtship court = COURTED.get(mob);
            // The partner stays only while the map still points at this suitor, so the suitor's
            // stop, which removes the entry, also ends the partner's dance.
            return court != null && court.suitor.get() == other;
        }
        // Squared leash of 1.5 times range: with range 16 the suitor gives up beyond 24 blocks,
        // that is a squared distance of 576.
        double keep = range * 1.5;
        return other.method_5858(mob) <= keep * keep;
    }

    /**
     * Returning true makes tick run every game tick, so phaseTicks and the intervals below count
     * single ticks.
     */
    @Override
    public boolean method_38846() {
        return true;
    }

    /**
     * Resets the per-run state each time the goal starts; role and partner were already set by the
     * start check.
     */
    @Override
    public void method_6269() {
        phase = Phase.APPROACH;
        phaseTicks = 0;
        repathTimer = 0;
        finished = false;
        completed = false;
        BehaviorIcons.show(mob);
        if (role == Role.PARTNER) {
            // Stand still and let the suitor come to us. Stopping the nav is what keeps it still.
            mob.method_5942().method_6340();
        }
        // Suitor courts; partner plays the receiving animation, with the courtship one as fallback.
        Anim.play(mob, role == Role.SUITOR ? List.of("ci_courtship") : List.of("ci_courtship_receive", "ci_courtship"));
    }

    @Override
    public void method_6268() {
        class_1308 other = partner.get();
        if (finished || other == null) {
            return;
        }
        phaseTicks++;
        if (role == Role.PARTNER) {
            tickPartner(other);
        } else if (phase == Phase.APPROACH) {
            tickApproach(other);
        } else {
            tickDance(other);
        }
    }

    /**
     * The partner never moves on its own; it only faces the suitor, emits 2 hearts every 40 ticks
     * (at 20, 60, ...) and replays its animation every 80 ticks.
     */
    private void tickPartner(class_1308 suitor) {
        // Hold the nav stopped and keep facing the suitor.
        mob.method_5942().method_6340();
        mob.method_5988().method_6226(suitor, 30.0F, 30.0F);
        if (phaseTicks % 40 == 20) {
            hearts(mob, 2);
        }
        if (phaseTicks % 80 == 0) {
            Anim.play(mob, "ci_courtship_receive", "ci_courtship");
        }
    }

    private void tickApproach(class_1308 female) {
        mob.method_5988().method_6226(female, 30.0F, 30.0F);
        // Within 3 blocks (squared 9) the suitor switches to the dance and resets phaseTicks so
        // the dance length is counted from here.
        if (mob.method_5858(female) <= 9.0) {
            phase = Phase.DANCE;
            phaseTicks = 0;
            Anim.play(mob, "ci_dance", "ci_courtship");
            return;
        }
        // An approach that hasn't reached her after 400 ticks ends the goal without a completed
        // dance.
        if (phaseTicks > 400) {
            finished = true;
            return;
        }
        // Re-issues the path every 10 ticks so it follows a female that moves.
        if (--repathTimer <= 0) {
            repathTimer = 10;
            mob.method_5942().method_6335(female, speed);
        }
    }

    private void tickDance(class_1308 female) {
        // Orbit the partner: a ring around wherever they stand, re-anchored on each step so
        // a walking partner drags the dance along.
        double a = phaseTicks * 0.12;
        class_243 centre = female.method_19538();
        class_243 ring = new class_243(
                centre.field_1352 + Math.cos(a) * danceRadius,
                centre.field_1351,
                centre.field_1350 + Math.sin(a) * danceRadius);
        mob.method_5988().method_6226(female, 30.0F, 30.0F);
        // A new ring target every 5 ticks, at 1.2 times speed, keeps the mob moving along the
        // circle rather than stopping at one point.
        if (phaseTicks % 5 == 0) {
            mob.method_5942().method_6337(ring.field_1352, ring.field_1351, ring.field_1350, speed * 1.2);
        }
        if (phaseTicks % 20 == 10) {
            hearts(mob, 2);
        }
        if (phaseTicks % 60 == 0) {
            Anim.play(mob, "ci_dance", "ci_courtship");
        }
        // With the default courtshipTicks of 240 the dance completes after 240 ticks of DANCE.
        if (phaseTicks >= courtshipTicks) {
            complete(female);
        }
    }

    /**
     * Both mobs get the same absolute cooldown, 24000 ticks by default, so neither can court or be
     * courted until then.
     */
    private void complete(class_1308 female) {
        completed = true;
        long now = mob.method_37908().method_8510();
        setCooldown(mob, now + cooldownTicks);
        setCooldown(female, now + cooldownTicks);
        hearts(mob, 8);
        hearts(female, 8);
        mob.method_37908()
                .method_43128(
                        null,
                        mob.method_23317(),
                        mob.method_23318(),
                        mob.method_23321(),
                        class_3417.field_14815,
                        class_3419.field_15254,
                        0.6F,
                        1.4F);
        if (offspringChance > 0.0 && mob.method_6051().method_43058() < offspringChance) {
            spawnOffspring(female);
        }
        finished = true;
    }

    /**
     * Spawns a level 1 cub of offspringSpecies, or of this mob's own display id when that is
     * blank, halfway between the pair.
     */
    private void spawnOffspring(class_1308 female) {
        if (!(mob.method_37908() instanceof class_3218 server)) {
            return;
        }
        String species = offspringSpecies.isBlank() ? view.displayId() : offspringSpecies;
        // Only spawn if there's room: count the group we belong to nearby.
        Set<String> groupIds = new HashSet<>(CobblemonBridge.speciesIds(mob));
        String norm = CobblemonBridge.normalise(species);
        if (norm != null) {
            groupIds.add(norm);
        }
        if (Allies.nearby(mob, 32.0, groupIds, maxNearby).size() >= maxNearby) {
            return;
        }
        class_243 mid = female.method_19538().method_1019(mob.method_19538()).method_1021(0.5);
        class_1308 cub = CobblemonBridge.spawnWild(server, species, 1, mid.field_1352, mid.field_1351, mid.field_1350);
        if (cub != null) {
            // Mark it as a cub.
            cub.method_5780(CUB_TAG);
        }
    }

    /**
     * Clears the courtship entry from whichever side owns it, so the other mob's continue check
     * fails too.
     */
    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
        class_1308 other = partner.get();
        if (role == Role.SUITOR && other != null) {
            COURTED.remove(other);
        }
        if (role == Role.PARTNER) {
            COURTED.remove(mob);
        }
        // 200 after a completed dance and 400 otherwise, counted down 2 per start check.
        localCooldown = completed ? 200 : 400;
        partner = new WeakReference<>(null);
        phaseTicks = 0;
        finished = false;
        completed = false;
    }

    /**
     * Spawns count particles 0.2 above the mob's height, spread 0.3 by 0.2 by 0.3; nothing happens
     * outside a server world.
     */
    private static void hearts(class_1308 mob, int count) {
        if (mob.method_37908() instanceof class_3218 server) {
            server.method_14199(class_2398.field_11201, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(), count, 0.3, 0.2, 0.3, 0.02);
        }
    }

    /**
     * Returns 0 when the compound is absent, so a mob that never danced has no cooldown.
     */
    private static long cooldownUntil(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        if (data.method_10573(CI, 10)) {
            class_2487 tag = data.method_10562(CI);
            return tag.method_10537("mateUntil");
        }
        return 0L;
    }

    /**
     * The compound is put back into the data before the value is written, so a freshly created one
     * is also stored.
     */
    private static void setCooldown(class_1308 mob, long until) {
        class_2487 data = Platform.persistentData(mob);
        class_2487 tag = data.method_10562(CI);
        data.method_10566(CI, tag);
        tag.method_10544("mateUntil", until);
    }
}
