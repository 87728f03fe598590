package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Players;
import com.torrador.util.VisualState;

import java.lang.ref.WeakReference;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

// "ghost_fade" — a shy ghost that only shows itself to a player who looks at it.
//
// The cycle is driven by player proximity and eye contact:
//   • hidden — invisible and protected from suffocation; now and then it drifts through a wall.
//   • glimpse — a player is near: it fades in to glimpseAlpha, partly sunk into the floor.
//   • emerge — a player stares at it: it rises out of the floor and fades in to full.
//   • revealed — visible for visibleTicks, then it fades out again.
//   • fading — sinks back into the floor as it dissolves, then is hidden again.
// Any new attacker makes it hide at once and try to slip through a nearby wall.
// The emerge/sink is a client fade-and-slide (VisualState); suffocation safety is server-side
// (SuffocationGuard).
//
// Params:
//   boolean wildOnly          default true
//   number  revealRange       distance a player must be within for the mob to show      (default 8)
//   number  stareDot          dot(look, to-mob) needed to count as eye contact          (default 0.9)
//   int     visibleTicks      how long it stays revealed before fading out               (default 200)
//   int     maxPhaseDepth     thickest wall in blocks it can drift through               (default 2)
//   int     fadeTicks         glimpse/hidden fade length                                 (default 20)
//   int     emergeTicks       rise-from-the-floor length on a stare                      (default 30)
//   double  glimpseAlpha      how faint the glimpse silhouette is, 0..1                 (default 0.2)
//   double  glimpseDepth      fraction of the sink depth kept during a glimpse, 0..1    (default 0.5)
//   bool    emergeFromGround  rise/glide out of the floor on reveal                     (default true)
//   double  wanderPhaseChance per-tick chance to drift through a wall when unwatched     (default 0.02)
//   double  vanishRange       flee-and-vanish distance (0 disables)                      (default 0)
public final class GhostFadeBehavior implements PassiveBehavior {
    /**
     * Number of random directions tried for one wall drift. If all fail, the mob stays hidden
     * where it is.
     */
    private static final int TELEPORT_TRIES = 6;

    private enum Phase { HIDDEN, GLIMPSE, EMERGING, REVEALED, FADING }

    private final boolean wildOnly;
    private final double revealRange;
    private final double stareDot;
    private final int visibleTicks;
    private final int maxPhaseDepth;
    private final double wanderPhaseChance;
    private final double vanishRange;
    private final float glimpseAlpha;
    private final float glimpseDepth;
    private final int fadeTicks;
    private final int emergeTicks;
    private final boolean emergeFromGround;

    private Phase phase = Phase.HIDDEN;
    private int phaseStart;
    private boolean started;
    /**
     * Weak, so a remembered attacker is not kept alive. Compared by identity, so each attacker
     * triggers only one pop.
     */
    private WeakReference<class_1309> lastHandledAttacker = new WeakReference<>(null);

    public GhostFadeBehavior(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.revealRange = params.getDouble("revealRange", 8.0);
        this.stareDot = params.getDouble("stareDot", 0.9);
        this.visibleTicks = Math.max(20, params.getInt("visibleTicks", 200));
        this.maxPhaseDepth = Math.max(1, params.getInt("maxPhaseDepth", 2));
        this.wanderPhaseChance = params.getDouble("wanderPhaseChance", 0.02);
        this.vanishRange = Math.max(0.0, params.getDouble("vanishRange", 0.0));
        // Alpha and depth are clamped to 0..1 before use on the client.
        this.glimpseAlpha = (float) Math.max(0.0, Math.min(1.0, params.getDouble("glimpseAlpha", 0.2)));
        this.glimpseDepth = (float) Math.max(0.0, Math.min(1.0, params.getDouble("glimpseDepth", 0.5)));
        this.fadeTicks = Math.max(1, params.getInt("fadeTicks", 20));
        this.emergeTicks = Math.max(1, params.getInt("emergeTicks", 30));
        this.emergeFromGround = params.getBoolean("emergeFromGround", true);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        // With wildOnly set, an owned Pokemon stays fully visible.
        if (wildOnly && view.owned()) {
            // Skipped when already REVEALED, so an owned mob does not resend the clear every tick.
            if (phase != Phase.REVEALED) {
                restore(mob); // drop any hidden or faded state
            }
            return;
        }

        if (!started) { // first tick starts hidden
            started = true;
            hideNow(mob);
            return;
        }

        // A new attacker breaks the current state — hide again and try to slip through a wall.
        class_1309 attacker = mob.method_6065();
        // Only a different attacker triggers a pop. Repeated hits from the same one do not.
        if (attacker != null && attacker != lastHandledAttacker.get()) {
            lastHandledAttacker = new WeakReference<>(attacker);
            phasePop(mob);
            return;
        }

        // Drive the active state's own timing.
        int elapsed = mob.field_6012 - phaseStart;
        switch (phase) {
            case REVEALED -> {
                // Flee-and-vanish (only if enabled, default off): a player closing in drives it out of sight.
                if (vanishRange > 0.0 && Players.nearest(mob, vanishRange) != null) {
                    phasePop(mob);
                } else if (elapsed >= visibleTicks) {
                    // Passing 1.0 makes fadeOut snap to opaque before dissolving.
                    fadeOut(mob, 1.0f); // shown long enough — fade back out
                }
                return;
            }
            case EMERGING -> {
                if (elapsed >= emergeTicks) {
                    becomeVisible(mob); // fully risen — visible again
                }
                return;
            }
            case FADING -> {
                if (elapsed >= fadeTicks) {
                    hideNow(mob); // fully gone; hidden again
                }
                return;
            }
            default -> { } // HIDDEN/GLIMPSE: eye-contact logic below
        }

        class_1657 watcher = Players.nearest(mob, revealRange);
        // Uses the same nearest watcher found within revealRange, so vanishRange only matters when
        // it is below revealRange.
        boolean tooClose = vanishRange > 0.0 && watcher != null && watcher.method_5739(mob) <= vanishRange;

        if (watcher != null && !tooClose && Players.isStaringAt(mob, watcher, stareDot)) {
            emerge(mob); // a stare — rise out of the floor
            return;
        }

        // A glimpse has no timeout. It lasts until the player leaves, closes in, or stares.
        if (phase == Phase.GLIMPSE) {
            if (watcher == null || tooClose) { // player left or closed in — sink back out
                fadeOut(mob, glimpseAlpha);
            }
            return;
        }

        // Hidden: glimpse for a nearby player, otherwise occasionally drift through a wall.
        if (watcher != null && !tooClose && glimpseAlpha > 0.0f) {
            glimpse(mob); // a player is near but not staring — show as a translucent glimpse
        } else if (mob.method_6051().method_43058() < wanderPhaseChance) {
            phasePop(mob);
        }
    }

    @Override
    public void remove(class_1308 mob) {
        restore(mob); // behavior removed — show the mob normally
    }

    private void enter(class_1308 mob, Phase next) {
        this.phase = next;
        this.phaseStart = mob.field_6012;
    }

    // Fully invisible and protected from suffocation. VisualState.clear() drops any leftover fade or
    // sink offset so it never starts from a sunk pose.
    private void hideNow(class_1308 mob) {
        mob.method_5648(true);
        SuffocationGuard.protect(mob);
        VisualState.clear(mob);
        enter(mob, Phase.HIDDEN);
    }

    // Partial show: the client fades the mob in to glimpseAlpha, sunk by glimpseDepth of its sink
    // depth; it stays invisible server-side.
    private void glimpse(class_1308 mob) {
        VisualState.fade(mob, glimpseAlpha, -sinkDepth(mob) * glimpseDepth, fadeTicks);
        enter(mob, Phase.GLIMPSE);
    }

    // A stare from a player: rise out of the floor (emergeFromGround) and fade in to full; it turns
    // visible once the rise completes.
    private void emerge(class_1308 mob) {
        // From GLIMPSE the mob is already partly sunk and translucent, so the rise continues from
        // that pose with no snap.
        if (phase == Phase.HIDDEN) {
            // Snap (no fade) to the fully sunk pose first, then the rise below animates back to zero —
            // so a fresh emerge from a fully-faded-out HIDDEN state reads as "rising out of the floor",
            // not a jump.
            VisualState.fade(mob, 0.0f, -sinkDepth(mob), 0);
        }
        VisualState.fade(mob, 1.0f, 0.0f, emergeTicks);
        enter(mob, Phase.EMERGING);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_14941, class_3419.field_15254, 0.6f, 0.8f);
        // Only a grounded mob sinks, so the puff shows only when it actually rises out of the
        // floor.
        if (mob.method_37908() instanceof class_3218 serverLevel && sinkDepth(mob) > 0) {
            // Particles puffed up as it rises out of the floor.
            serverLevel.method_14199(class_2398.field_23114, mob.method_23317(), mob.method_23318() + 0.1,
                    mob.method_23321(), 6, mob.method_17681() * 0.4, 0.05, mob.method_17681() * 0.4, 0.02);
        }
    }

    // Rise complete: visible again and no longer suffocation-protected.
    private void becomeVisible(class_1308 mob) {
        mob.method_5648(false);
        SuffocationGuard.release(mob);
        VisualState.clear(mob);
        enter(mob, Phase.REVEALED);
    }

    // Hide again from a glimpse or a full reveal: a full reveal first snaps the client to opaque so
    // the fade has something to lerp from. Either way it sinks back into the floor as it dissolves.
    private void fadeOut(class_1308 mob, float fromAlpha) {
        mob.method_5648(true);
        SuffocationGuard.protect(mob);
        // Threshold compare avoids exact float equality. A glimpse passes glimpseAlpha, which is
        // at most 1, so glimpseAlpha 1 also snaps to opaque first.
        if (fromAlpha >= 0.999f) {
            VisualState.fade(mob, 1.0f, 0.0f, 0); // brighten to full first so the fade-out has something to lerp from
        }
        VisualState.fade(mob, 0.0f, -sinkDepth(mob), fadeTicks);
        enter(mob, Phase.FADING);
    }

    // Fully visible and unremarkable (no fade) — used on remove(), or when the mob should never be hidden.
    private void restore(class_1308 mob) {
        mob.method_5648(false);
        SuffocationGuard.release(mob);
        VisualState.clear(mob);
        enter(mob, Phase.REVEALED);
    }

    // Render-only sink depth: the mob's height when emergeFromGround is on and it stands on the ground.
    // Airborne mobs never sink.
    private float sinkDepth(class_1308 mob) {
        if (emergeFromGround && mob.method_24828()) {
            return mob.method_17682();
        }
        return 0.0f;
    }

    // A ghost drifting through a wall: hide, then try up to TELEPORT_TRIES random directions for a
    // wall no thicker than maxPhaseDepth with free space just past it.
    private void phasePop(class_1308 mob) {
        // Hidden first, so the mob stays hidden even when no direction works.
        hideNow(mob);
        class_1937 level = mob.method_37908();
        for (int i = 0; i < TELEPORT_TRIES; i++) {
            double angle = mob.method_6051().method_43058() * Math.PI * 2.0;
            class_243 direction = new class_243(Math.cos(angle), 0.0, Math.sin(angle));
            int depth = wallDepthAhead(level, mob, direction);
            // 0 means the first block along the direction is air or unloaded.
            if (depth == 0 || depth > maxPhaseDepth) {
                continue; // no wall to the side, or more wall than it can phase through in one hop
            }
            // With depth 2 the mob lands 2.6 blocks along the direction from where it stands.
            double blocks = depth + 0.6; // land just past the far side, clear of the wall
            double x = mob.method_23317() + direction.field_1352 * blocks;
            double z = mob.method_23321() + direction.field_1350 * blocks;
            // Tests the mob's own box moved to the landing point. A blocked landing tries the next
            // direction.
            if (!level.method_8587(mob,
                    mob.method_5829().method_989(x - mob.method_23317(), 0.0, z - mob.method_23321()))) {
                continue;
            }
            portalFx(mob);
            mob.method_5859(x, mob.method_23318(), z);
            portalFx(mob);
            return;
        }
    }

    private int wallDepthAhead(class_1937 level, class_1308 mob, class_243 direction) {
        class_2338 origin = mob.method_24515();
        int depth = 0;
        // Scans one step past maxPhaseDepth. A wall that is solid all the way returns
        // maxPhaseDepth + 1 and is rejected. With the default 2, steps 1 to 3 are checked.
        for (int step = 1; step <= maxPhaseDepth + 1; step++) {
            class_2338 pos = class_2338.method_49637(mob.method_23317() + direction.field_1352 * step,
                    origin.method_10264(), mob.method_23321() + direction.field_1350 * step);
            if (!level.method_22340(pos)) {
                return 0;
            }
            // Only air counts as open. Any other non-air block, even one that is not solid, adds
            // to the depth.
            if (level.method_8320(pos).method_26215()) {
                break; // open ground past the wall
            }
            depth = step;
        }
        return depth;
    }

    private void portalFx(class_1308 mob) {
        if (mob.method_37908() instanceof class_3218 serverLevel) {
            serverLevel.method_14199(class_2398.field_11214, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(), 20, 0.3, 0.4, 0.3, 0.1);
        }
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_14879, class_3419.field_15254, 0.5f, 1.3f);
    }
}
