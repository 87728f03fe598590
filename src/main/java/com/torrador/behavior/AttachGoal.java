package com.torrador.behavior;

import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CISounds;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.core.TailAnchorStore;
import com.torrador.util.MinorMotion;
import com.torrador.util.Riding;
import com.torrador.util.VisualState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1496;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Latch onto another entity and stay with it.
 *
 * <p>Phases:
 * <ol>
 *   <li>CHASE: navigate toward the target until inside {@value #ARRIVE_RANGE}
 *       (plus the target's width).</li>
 *   <li>ATTACHED: each tick, teleport to the computed anchor on the
 *       target and pin velocity to zero — the entity now moves with the target.
 *       Can heal itself every {@code sipIntervalTicks}; {@code annoyHostAfterTicks}
 *       forces a one-shot shake that flings the parasite off if it's stuck
 *       too long.</li>
 *   <li>EVOLVING (only when {@code resultSpecies} is set): grow both
 *       entities, optionally flash them, emit particles — a "merge" visual that
 *       lasts {@code sequenceTicks} ticks.</li>
 *   <li>CONSUMING (only when {@code consumeShellder} is true AND the
 *       evolution succeeded): spray consume particles, then discard the entity.</li>
 * </ol>
 *
 * <p>Multi-attacher support: a static registry of current attachers per
 * target lets up to {@code maxAttachers} behaviors attach to the same mob.
 * On the back anchor, slots are distributed angularly around the target so
 * Shellders don't stack on the same spot.
 */
public final class AttachGoal extends class_1352 implements CleanupAware {

    private enum Phase { CHASE, ATTACHED, EVOLVING, CONSUMING }
    private enum Anchor { TAIL, BACK, SIDE }

    private static final int SCAN_INTERVAL = 40;
    private static final int MAX_CANDIDATES = 8;
    private static final double ARRIVE_RANGE = 1.2;

    /**
     * Shared registry: target entity → behaviors currently attached to it.
     * Weak-keyed so removed targets don't leak; map and lists are synchronized.
     */
    private static final Map<class_1309, List<class_1308>> ATTACHERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final class_1308 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final boolean targetWildOnly;
    private final Set<String> targetSpecies;
    private final Set<class_2960> targetEntities;
    private final String resultSpeciesId;
    private final double searchRadius;
    private final double speed;
    // Where on the target to pin the visual.
    private final Anchor anchor;
    private final double tailDistance;
    private final double tailHeight;
    private final double backHeight;
    // Radial spread so multiple Shellders spread around the target.
    // 0 = auto (angular slot computed from index).
    private final double slotRadius;

    // Timing
    private final int maxAttachers;
    private final int attachTicks;
    private final int holdTicks;
    private final boolean consumeShellder;
    private final int consumeDelayTicks;
    private final int cooldownTicks;
    private final int sequenceTicks;   // how long the growth/flash sequence lasts

    // Visual flair.
    private final float growScale;
    private final boolean glow;
    private final String glowAspect;

    private Phase phase = Phase.CHASE;
    private class_1309 target;
    private int phaseTicks;
    private int totalAttachedTicks;
    private int scanTimer;
    private int cooldown;
    private boolean finished;
    private boolean registered;

    // Parasite behavior.
    // sipIntervalTicks > 0 ⇒ while attached, heal ourselves by sipHeal
    // every N ticks. 0 disables it entirely.
    // annoyHostAfterTicks > 0 ⇒ after N ticks attached, perform a one-time
    // shake that flings us off with a visible impulse. 0 = never annoy.
    private final int sipIntervalTicks;
    private final int annoyHostAfterTicks;
    private final double sipHeal;
    private final double shakeStrength;
    private long nextSip;
    private boolean shook;

    // Pin machinery.
    private boolean motionOwned;
    private boolean oldGravity;
    private boolean oldPhysics;

    public AttachGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;

        // Parasite.
        this.sipIntervalTicks = Math.max(0, params.getInt("sipIntervalTicks", 0));
        this.annoyHostAfterTicks = Math.max(0, params.getInt("annoyHostAfterTicks", 0));
        this.sipHeal = Math.max(0D, params.getDouble("sipHeal", 0));
        this.shakeStrength = Math.max(0D, params.getDouble("shakeStrength", 0.25));
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.targetWildOnly = params.getBoolean("targetWildOnly", true);

        Set<String> rawSpecies = params.getStringSet("targetSpecies");
        // The single-string form is only read when the set form is empty. Only this fallback is
        // normalised here.
        if (rawSpecies.isEmpty()) {
            String single = params.getString("targetSpecies", "");
            if (!single.isEmpty()) rawSpecies = CobblemonBridge.normaliseAll(List.of(single));
        }
        this.targetSpecies = rawSpecies;

        Set<class_2960> entitySet = new HashSet<>();
        for (String s : params.getStringList("targetEntities")) {
            class_2960 key = class_2960.method_12829(s);
            // Identifiers that fail to parse are silently dropped.
            if (key != null) entitySet.add(key);
        }
        this.targetEntities = entitySet;
        // Optional: leave blank for "pure display" mode (Shellders that
        // just stay attached to their host).
        this.resultSpeciesId = params.getString("resultSpecies", "");
        this.searchRadius = params.getDouble("searchRadius", 10.0);
        this.speed = params.getDouble("speed", 1.1);
        String anchorName = params.getString("anchor", "tail").toLowerCase(Locale.ROOT);
        // Any unrecognised anchor name falls back to the tail anchor.
        this.anchor = switch (anchorName) {
            case "back" -> Anchor.BACK;
            case "side" -> Anchor.SIDE;
            default -> Anchor.TAIL;
        };
        this.tailDistance = params.getDouble("tailDistance", 0.6);
        this.tailHeight = params.getDouble("tailHeight", 0.2);
        this.backHeight = params.getDouble("backHeight", -0.1);
        // 0 ⇒ auto-spread radius for multiple attachers, derived from host width.
        this.slotRadius = params.getDouble("slotRadius", 0.0);
        // At least one attacher per host is always allowed.
        this.maxAttachers = Math.max(1, params.getInt("maxAttachers", 1));

        this.attachTicks = Math.max(0, params.getInt("attachTicks", 0));
        this.holdTicks = Math.max(0, params.getInt("holdTicks", 0));
        this.consumeShellder = params.getBoolean("consumeShellder", true);
        this.consumeDelayTicks = Math.max(0, params.getInt("consumeDelayTicks", 10));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 600));
        // Kept at 1 or more so the evolving phase has a finite, non-zero length.
        this.sequenceTicks = Math.max(1, params.getInt("sequenceTicks", 40));

        this.growScale = (float) params.getDouble("growScale", 1.3);
        this.glow = params.getBoolean("glow", false);
        this.glowAspect = params.getString("glowAspect", "");

        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407,
                class_1352.class_4134.field_18406));
    }

    /** True when the goal was configured with an evolution to trigger. */
    private boolean evolves() { return !resultSpeciesId.isEmpty(); }

    @Override
    public boolean method_6264() {
        // The cooldown only counts down while the goal is being polled to start.
        if (cooldown > 0) { cooldown--; return false; }
        if (wildOnly && view.owned()) return false;
        // Don't try to attach while busy with riding.
        if (Riding.isBusy(mob)) return false;
        // scanTimer starts at 0, so the first poll scans at once. After that a scan happens only
        // every SCAN_INTERVAL polls, whether or not it finds a target.
        if (--scanTimer > 0) return false;
        scanTimer = SCAN_INTERVAL;
        target = findTarget();
        return target != null;
    }

    @Override
    public boolean method_6266() {
        if (finished || target == null || !target.method_5805()) return false;
        // Abort the chase once the target can no longer be grabbed.
        if (phase == Phase.CHASE) {
            // During the chase, players on the host do not end the goal. Only the host becoming
            // ungrabbable does.
            return !Riding.cannotBeGrabbed(target);
        }
        // While attached or evolving, a player diving onto our host's back
        // must never be carried along or dumped off — surrender and yield.
        for (class_1297 p : target.method_5685()) {
            if (p instanceof class_1657) return false;
        }
        // While merely attached, let go as soon as we get hurt.
        return phase == Phase.EVOLVING
                || phase == Phase.CONSUMING
                || (mob.method_6065() == null && mob.field_6235 <= 0);
    }

    @Override
    public boolean method_38846() { return true; }

    @Override
    public void method_6269() {
        // Each start resets per-attempt state. The shake can happen once per attachment, not once
        // per mob.
        phase = Phase.CHASE;
        phaseTicks = 0;
        totalAttachedTicks = 0;
        shook = false;
        finished = false;
        BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        switch (phase) {
            case CHASE -> tickChase();
            case ATTACHED -> tickAttached();
            case EVOLVING -> tickEvolving();
            case CONSUMING -> tickConsuming();
        }
    }

    @Override
    public void method_6270() {
        // Visuals are cleared on every stop, so an interrupted sequence does not leave the mob or
        // host scaled or flashing.
        endSequenceVisuals();
        release();
        target = null;
        phase = Phase.CHASE;
        phaseTicks = 0;
        finished = false;
        // The cooldown applies after every stop, successful or not.
        cooldown = cooldownTicks;
        mob.method_5942().method_6340();
    }

    @Override
    public void cleanup() {
        release();
    }

    // ---- Phase: CHASE -------------------------------------------------

    private void tickChase() {
        mob.method_5988().method_6226(target, 30F, 30F);
        // Both sides are squared, so this is ARRIVE_RANGE² + width², not (ARRIVE_RANGE + width)².
        // For a host 1.0 wide that gives 1.44 + 1.0 = 2.44, so attaching starts within about 1.56
        // blocks of the host.
        double range = ARRIVE_RANGE * ARRIVE_RANGE + target.method_17681() * target.method_17681();
        double distSqr = mob.method_5858(target);
        if (distSqr > range) {
            if (phaseTicks % 10 == 0) {
                mob.method_5942().method_6335(target, speed);
            }
            return;
        }
        // Another attacher may have filled the host during the chase.
        if (currentAttachers(target) >= maxAttachers) { finished = true; return; }
        // Close enough — attach. Compute the anchor point ON the host
        // immediately so we teleport directly to it.
        phase = Phase.ATTACHED;
        phaseTicks = 0;
        mob.method_5942().method_6340();
        // Full pin machinery: gravity off so terrain doesn't drag us
        // down, physics off so we don't collide while pinned to the host.
        oldGravity = mob.method_5740();
        // The previous values are saved so release() can put back whatever the mob had before
        // attaching.
        oldPhysics = mob.field_5960;
        motionOwned = true;
        mob.method_5875(true);
        mob.field_5960 = true;
        // Keep the mob from suffocating while it overlaps the host.
        SuffocationGuard.protect(mob);
        // Registering before the first follow() lets slotOffset already count this mob when
        // placing it.
        register();
        // The first sip comes one full interval after attaching. With sipIntervalTicks 0 the check
        // at the sip step never passes.
        nextSip = mob.method_37908().method_8510() + sipIntervalTicks;
        // Visual cue: join sound + immediate teleport to the anchor.
        follow();
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15095,
                class_3419.field_15254, 0.6F, 0.7F);
    }

    // ---- Phase: ATTACHED ---------------------------------------------

    private void tickAttached() {
        // Pin each tick, no smoothing, so any visible motion is the host
        // actually moving.
        follow();
        totalAttachedTicks++;

        // Parasite: periodically heal ourselves. No movement impulse
        // here — the continuous attach means we ride wherever the host goes.
        if (sipIntervalTicks > 0 && mob.method_37908().method_8510() >= nextSip) {
            nextSip = mob.method_37908().method_8510() + sipIntervalTicks;
            // sipHeal is divided by a value from the mob that is floored at 1. For example,
            // sipHeal 4 with a value of 20 passes 0.2.
            CobblemonBridge.healPokemon(mob, sipHeal / Math.max(1F, mob.method_6063()), false);
            if (mob.method_37908() instanceof class_3218 sl) {
                sl.method_14199(class_2398.field_11201,
                        mob.method_23317(), mob.method_23318() + 0.3, mob.method_23321(),
                        1, 0.1, 0.1, 0.1, 0.0);
            }
        }

        // Annoy the host: one-shot "shake" once we've been attached long
        // enough. Drops us in the world (removes the pin) with an
        // outward impulse so the host visibly reacts.
        if (!shook && annoyHostAfterTicks > 0
                && totalAttachedTicks >= annoyHostAfterTicks) {
            shook = true;
            if (mob.method_37908() instanceof class_3218 sl) {
                sl.method_14199(class_2398.field_11231,
                        target.method_23317(), target.method_23318() + target.method_17682(), target.method_23321(),
                        3, 0.3, 0.2, 0.3, 0.0);
            }
            // Impulse pointing away from the host so we "bounce off".
            class_243 away = mob.method_19538()
                    .method_1020(target.method_19538())
                    .method_1031(0.1, 0, 0.1).method_1029()
                    .method_1021(shakeStrength);
            // Gravity and collision must be restored before the impulse, or the pushed mob would
            // float without physics. The registry entry is dropped here too. A later stop() calls
            // release() again, which only repeats the sound-free clean-up steps.
            release();
            // Only apply the impulse (plus a vertical hop) when MinorMotion
            // finds a safe step for it.
            if (MinorMotion.safeStep(mob, away, 3)) {
                mob.method_18799(away.method_1031(0, shakeStrength, 0));
            }
            // finished makes method_6266 return false, so stop() runs next and starts the
            // cooldown.
            finished = true;
            return;
        }

        // Result-dependent flow:
        //   • resultSpecies set   → wait attachTicks, then run the
        //                           grow/flash sequence that evolves
        //                           the host.
        //   • resultSpecies empty → pure DISPLAY mode: stay attached
        //                           until holdTicks (>0) elapses, else
        //                           stay latched indefinitely.
        if (evolves()) {
            // phaseTicks was reset on attaching, so attachTicks counts from the moment of
            // attaching. With attachTicks 0 the sequence begins on the first attached tick.
            if (phaseTicks >= attachTicks) {
                beginSequence();
            }
            return;
        }
        // When holdTicks is 0 the mob stays latched until damage, a player, the shake or the
        // host's death ends the goal.
        if (holdTicks > 0 && totalAttachedTicks >= holdTicks) {
            finished = true;
        }
    }

    private void beginSequence() {
        // Growth and evolution need a Mob host, so any other living host ends the goal without the
        // sequence.
        if (!(target instanceof class_1308 targetMob)) {
            // Host isn't a Mob (e.g. a player) — cancel cleanly.
            finished = true;
            return;
        }
        phase = Phase.EVOLVING;
        phaseTicks = 0;
        VisualState.scale(mob, growScale, sequenceTicks);
        VisualState.scale(targetMob, growScale, sequenceTicks);
        if (glow) {
            VisualState.flash(mob, 1.0F, sequenceTicks);
            VisualState.flash(targetMob, 1.0F, sequenceTicks);
        }
        if (!glowAspect.isEmpty()) {
            CobblemonBridge.setInstinctAspect(mob, glowAspect, true);
        }
        mob.method_37908().method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                CISounds.EVOLUTION_SEQUENCE.get(), class_3419.field_15254, 1.0F, 1.0F);
    }

    private void tickEvolving() {
        // Keep pinned so the grow/flash animation stays in place.
        follow();
        // Mid-sequence particle halo so the evolution reads as dramatic.
        if (mob.method_37908() instanceof class_3218 sl && phaseTicks % 4 == 0) {
            sl.method_14199(class_2398.field_11207,
                    target.method_23317(), target.method_23318() + target.method_17682() * 0.6, target.method_23321(),
                    4, 0.35, 0.35, 0.35, 0.01);
        }
        // The halo runs every 4th tick for sequenceTicks ticks. sequenceTicks is at least 1, so
        // this always finishes.
        if (phaseTicks < sequenceTicks) return;

        endSequenceVisuals();
        // The visuals are cleared before evolving, whether or not the evolution succeeds.
        boolean evolved = target instanceof class_1308 tm
                && CobblemonBridge.triggerEvolutionTo(tm, resultSpeciesId, false);
        if (!evolved) {
            // Evolution failed — drop the Shellder and try again later.
            TorraDor.LOGGER.info("[TorraDor] '{}' se suelta sin evolucionar a '{}'.",
                    view.displayId(), resultSpeciesId);
            finished = true;
            return;
        }
        // When consuming, the pin stays in place until the mob is discarded. stop() then performs
        // the release.
        if (consumeShellder) {
            phase = Phase.CONSUMING;
            phaseTicks = 0;
        } else {
            release();
            finished = true;
        }
    }

    private void endSequenceVisuals() {
        if (!glowAspect.isEmpty()) CobblemonBridge.setInstinctAspect(mob, glowAspect, false);
        VisualState.clear(mob);
        if (target instanceof class_1308 tm) VisualState.clear(tm);
    }

    // ---- Phase: CONSUMING --------------------------------------------

    private void tickConsuming() {
        follow();
        // Emit consume particles briefly.
        if (phaseTicks % 3 == 0 && mob.method_37908() instanceof class_3218 sl) {
            sl.method_14199(class_2398.field_11202,
                    mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(),
                    6, 0.15, 0.15, 0.15, 0.02);
        }
        // consumeDelayTicks 0 discards the mob on the first consuming tick.
        if (phaseTicks >= consumeDelayTicks) {
            mob.method_31472();
            finished = true;
        }
    }

    // ---- Helpers ------------------------------------------------------

    /**
     * Position the attacher at its anchor on the target. Called every active
     * tick so the parasite rides rigidly. Velocity is always cleared — if we
     * let it carry over, the visual would drift whenever the host stepped.
     */
    private void follow() {
        // A dead or absent host leaves the mob where it is, and method_6266 ends the goal on the
        // next check.
        if (target == null || !target.method_5805()) return;
        // Each anchor mode computes the new coordinates.
        double nx, ny, nz;
        switch (anchor) {
            case BACK -> {
                // Top-mount on the mob's bounding box, with a per-attacher
                // horizontal slot offset so two attachers don't stack.
                class_243 slot = slotOffset();
                nx = target.method_23317() + slot.field_1352;
                nz = target.method_23321() + slot.field_1350;
                ny = target.method_23318() + target.method_17682() + backHeight;
            }
            case SIDE -> {
                class_243 right =
                        class_243.method_1030(0.0F, target.method_36454() + 90F).method_1029();
                // This offset clears both bodies plus a gap. A host 1.0 wide, a mob 0.5 wide and
                // tailDistance 0.6 give 0.5 + 0.25 + 0.6 = 1.35 to the side.
                double dist = target.method_17681() * 0.5 + mob.method_17681() * 0.5 + tailDistance;
                nx = target.method_23317() + right.field_1352 * dist;
                nz = target.method_23321() + right.field_1350 * dist;
                ny = target.method_23318() + tailHeight;
            }
            default -> {
                // Tail anchor — use the stored tail bone offset when available.
                class_243 bone = TailAnchorStore.get(
                        target.method_5628(), target.method_37908().method_8510());
                if (bone != null) {
                    nx = target.method_23317() + bone.field_1352;
                    ny = target.method_23318() + bone.field_1351;
                    nz = target.method_23321() + bone.field_1350;
                } else {
                    // No bone offset: fall back to a point directly behind
                    // the target so the parasite stays pinned.
                    class_243 backward =
                            class_243.method_1030(0.0F, target.method_36454())
                                    .method_22882().method_1029();
                    // This uses the same spacing as SIDE, applied along the host's backward
                    // direction.
                    double dist = target.method_17681() * 0.5 + mob.method_17681() * 0.5 + tailDistance;
                    nx = target.method_23317() + backward.field_1352 * dist;
                    nz = target.method_23321() + backward.field_1350 * dist;
                    ny = target.method_23318() + tailHeight;
                }
            }
        }
        // Defensive: skip any NaN/Infinite coordinate and keep the last position.
        if (!Double.isFinite(nx) || !Double.isFinite(ny) || !Double.isFinite(nz)) {
            return;
        }
        mob.method_5814(nx, ny, nz);
        // Velocity is zeroed and navigation stopped each tick, so nothing carries over between
        // teleports.
        mob.method_18799(class_243.field_1353);
        mob.method_5942().method_6340();
        // Mirror the host's facing on rotation, body and head.
        float yRot = target.method_36454();
        mob.method_36456(yRot);
        mob.method_5636(yRot);
        mob.method_5847(yRot);
    }

    /** Tiny tangential offset so multiple Shellders tile instead of stacking. */
    private class_243 slotOffset() {
        List<class_1308> mine = ATTACHERS.get(target);
        // A missing or single-entry list means no offset, so a lone attacher sits centred on the
        // host.
        int total = mine == null ? 1 : Math.max(1, mine.size());
        if (total <= 1) return class_243.field_1353;
        // indexOf gives -1 when this mob is missing from the list, and that is clamped to slot 0.
        int myIdx = mine == null ? 0 : Math.max(0, mine.indexOf(mob));
        // The automatic radius is 0.3 × host width, capped at 0.4. A host 1.0 wide gives 0.3; any
        // host 4/3 wide or wider gets 0.4.
        double radius = slotRadius > 0 ? slotRadius : Math.min(0.4, target.method_17681() * 0.3);
        // Slots are evenly spaced by index and offset by the host's yaw, so the ring turns with
        // the host. With 3 attachers, indices 0, 1 and 2 sit at 0°, 120° and 240° past the host's
        // yaw.
        double angle = (2.0 * Math.PI * myIdx) / total + Math.toRadians(target.method_36454());
        return new class_243(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    private void register() {
        if (registered || target == null) return;
        registered = true;
        ATTACHERS.computeIfAbsent(target, t -> Collections.synchronizedList(new ArrayList<>())).add(mob);
    }

    private void unregister() {
        if (!registered) return;
        registered = false;
        if (target == null) return;
        List<class_1308> list = ATTACHERS.get(target);
        if (list != null) {
            list.remove(mob);
            // Empty lists are removed so the weak map holds no entry for hosts nobody is attached
            // to. A later register() creates a fresh list.
            if (list.isEmpty()) ATTACHERS.remove(target);
        }
    }

    private int currentAttachers(class_1309 of) {
        List<class_1308> list = ATTACHERS.get(of);
        if (list == null) return 0;
        // Prune dead/removed entries defensively.
        list.removeIf(m -> !m.method_5805() || m.method_31481());
        return list.size();
    }

    private void release() {
        // release() runs from several paths: stop, cleanup, the shake and the non-consuming
        // finish. The saved gravity and physics flags are restored only once, and only if
        // follow-up pinning actually overwrote them.
        if (motionOwned) {
            mob.method_5875(oldGravity);
            mob.field_5960 = oldPhysics;
            motionOwned = false;
        }
        SuffocationGuard.release(mob);
        unregister();
        if (target != null) {
            // The tail offset is keyed by the host's id, not by attacher, so this clears it for
            // every attacher on that host.
            TailAnchorStore.clear(target.method_5628());
        }
    }

    private class_1309 findTarget() {
        // With neither species nor entity types configured, the goal can never start.
        if (targetSpecies.isEmpty() && targetEntities.isEmpty()) return null;
        class_238 box = mob.method_5829().method_1014(searchRadius);
        List<class_1309> raw = mob.method_37908().method_8390(class_1309.class, box,
                e -> e != mob && e.method_5805() && !Riding.cannotBeGrabbed(e));
        class_1309 best = null;
        double bestDist = Double.MAX_VALUE;
        int checked = 0;
        for (class_1309 e : raw) {
            // This counts every entity returned by the query, matching or not. Only the first
            // MAX_CANDIDATES in query order are considered, so a valid host further down the list
            // can be missed on this scan.
            if (++checked > MAX_CANDIDATES) break;
            if (!matches(e)) continue;
            if (targetWildOnly && isTamed(e)) continue;
            // Hosts already at maxAttachers are skipped. Pruning happens inside currentAttachers
            // before the count is taken.
            if (currentAttachers(e) >= maxAttachers) continue;
            double d = mob.method_5858(e);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private boolean matches(class_1309 e) {
        // Either an entity-type match or a species alias match is enough. Both lists are checked.
        if (!targetEntities.isEmpty()) {
            class_2960 typeId = class_7923.field_41177.method_10221(e.method_5864());
            if (targetEntities.contains(typeId)) return true;
        }
        if (!targetSpecies.isEmpty() && e instanceof class_1308 pm && CobblemonBridge.isPokemon(pm)) {
            for (String alias : CobblemonBridge.speciesIds(pm)) {
                if (targetSpecies.contains(alias)) return true;
            }
        }
        return false;
    }

    private static boolean isTamed(class_1309 e) {
        // Owned Pokémon, tamed animals and tamed horses all count as tamed for targetWildOnly.
        if (e instanceof class_1308 m && CobblemonBridge.isOwned(m)) return true;
        if (e instanceof class_1321 t && t.method_6181()) return true;
        if (e instanceof class_1496 h && h.method_6727()) return true;
        return false;
    }
}
