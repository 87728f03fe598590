package com.torrador.util;

import com.torrador.TorraDor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Drifloon's gondola: an invisible marker armor stand that the player rides, kept hanging below
 * the held mob. The hang distance ramps in from zero toward its target. One hold per mob; while
 * held, the mob is kept in {@link Riding}.
 */
public final class Gondola {
    private Gondola() {
    }

    /** Marked on every spawned stand so a sweep can remove leftovers. */
    public static final String TAG = "torrador_gondola";
    /** Default hang distance of the stand below the mob. */
    public static final double DEFAULT_HANG = 2.0;
    /** Blocks per tick the hang moves toward its target. */
    private static final double HANG_RAMP_PER_TICK = 0.05;
    /** Ticks after which a hold that was never adopted releases itself. */
    private static final int ADOPT_TIMEOUT_TICKS = 60;
    /** Vertical lift added to the stand's position. */
    private static final double RIDER_OFFSET = 0.35;

    /**
     * One hold per grab. hang starts at 0 and moves toward targetHang; age counts ticks only until
     * adoption.
     */
    private static final class Hold {
        final class_1308 mob;
        final class_1531 stand;
        final class_1657 player;
        double hang;
        double targetHang = DEFAULT_HANG;
        int age;
        boolean adopted;

        Hold(class_1308 mob, class_1531 stand, class_1657 player) {
            this.mob = mob;
            this.stand = stand;
            this.player = player;
        }
    }

    /**
     * Every lookup scans this list linearly. grab refuses a second hold on the same mob.
     */
    private static final List<Hold> HOLDS = new ArrayList<>();

    /** Grab {@code mob}: spawn a stand just above it and mount {@code player} on it. Returns
     *  {@code false} if the mob is not in a server level, is already held, or the stand can't be
     *  mounted. The hang ramps in from zero. */
    public static boolean grab(class_1308 mob, class_1657 player) {
        // Refusing an already-held mob keeps at most one hold per mob.
        if (!(mob.method_37908() instanceof class_3218 level) || holds(mob)) {
            return false;
        }
        final class_1531 stand = new class_1531(class_1299.field_6131, level);
        final class_2487 tag = new class_2487();
        tag.method_10556("Marker", true);
        tag.method_10556("Invisible", true);
        tag.method_10556("NoGravity", true);
        tag.method_10556("Invulnerable", true);
        tag.method_10556("NoBasePlate", true);
        stand.method_5651(tag); // marker stand: no hitbox, invisible, weightless, invulnerable
        stand.method_5780(TAG);
        // The stand starts at the mob's position plus RIDER_OFFSET, which is hang 0; tick then
        // lowers it.
        stand.method_24203(mob.method_23317(), mob.method_23318() + RIDER_OFFSET, mob.method_23321());
        // The stand is spawned before mounting so the player rides an entity that is in the level.
        // A failed mount discards it again.
        level.method_8649(stand);

        if (!player.method_5873(stand, true)) {
            stand.method_31472();
            return false;
        }
        HOLDS.add(new Hold(mob, stand, player));
        // Riding.hold is paired with Riding.unhold in release, so every path that removes a hold
        // must go through release.
        Riding.hold(mob);
        return true;
    }

    /**
     * Whether {@code mob} is currently held.
     */
    public static boolean holds(class_1308 mob) {
        for (final Hold hold : HOLDS) {
            if (hold.mob == mob) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the holds of {@code mob} as adopted and sets the hang distance the stand ramps toward
     * (never below zero).
     */
    public static void adopt(class_1308 mob, double hangDistance) {
        for (final Hold hold : HOLDS) {
            if (hold.mob == mob) {
                hold.adopted = true;
                // Negative requests are clamped to 0, so the stand never rises above the mob's
                // position plus RIDER_OFFSET.
                hold.targetHang = Math.max(0.0, hangDistance);
            }
        }
    }

    /**
     * Releases every hold on {@code mob}.
     */
    public static void drop(class_1308 mob) {
        for (final Iterator<Hold> it = HOLDS.iterator(); it.hasNext(); ) {
            final Hold hold = it.next();
            if (hold.mob != mob) {
                continue;
            }
            release(hold);
            it.remove();
        }
    }

    /** Each server tick: release broken or never-adopted holds, ramp the hang, and keep the stand under the mob. */
    public static void tick() {
        if (HOLDS.isEmpty()) {
            return;
        }
        for (final Iterator<Hold> it = HOLDS.iterator(); it.hasNext(); ) {
            final Hold hold = it.next();
            // Because of the short-circuit, an adopted hold never ages. An unadopted hold ends on
            // its 61st tick, when age first exceeds 60.
            final boolean unadopted = !hold.adopted && ++hold.age > ADOPT_TIMEOUT_TICKS;
            // Mob, stand or player gone, the player dismounted, or the hold was never adopted in time.
            if (hold.mob.method_31481() || !hold.mob.method_5805() || hold.stand.method_31481()
                    || hold.player.method_31481() || hold.player.method_5854() != hold.stand
                    || unadopted) {
                release(hold);
                it.remove();
                continue;
            }
            // The hang ramps by 0.05 per tick, so reaching the default 2.0 takes 40 ticks. A
            // target lowered below the current hang takes effect at once, because min picks the
            // target.
            hold.hang = Math.min(hold.targetHang, hold.hang + HANG_RAMP_PER_TICK);
            // Stand y is mob y minus hang plus 0.35. At the default full hang, that is 1.65 below
            // the mob.
            hold.stand.method_5814(hold.mob.method_23317(), hold.mob.method_23318() - hold.hang + RIDER_OFFSET,
                    hold.mob.method_23321());
            // Velocity is zeroed each tick so the stand moves only through this repositioning.
            hold.stand.method_18800(0, 0, 0);
        }
    }

    /** Dismount the player, discard the stand, and release the mob from {@link Riding}. */
    private static void release(Hold hold) {
        // The player is dismounted only if still on this stand, so a player already riding
        // something else is not pulled off.
        if (hold.player.method_5854() == hold.stand) {
            hold.player.method_5848();
        }
        if (!hold.stand.method_31481()) {
            hold.stand.method_31472();
        }
        Riding.unhold(hold.mob);
    }

    /** Releases every hold. */
    public static void clear() {
        // Every hold is released before the list is emptied, so no mob is left in Riding.
        for (final Hold hold : HOLDS) {
            release(hold);
        }
        HOLDS.clear();
    }

    /**
     * Removes every tagged armor stand left in any level and logs how many were removed.
     */
    public static void sweep(MinecraftServer server) {
        int removed = 0;
        for (final class_3218 level : server.method_3738()) {
            final List<class_1297> stale = new ArrayList<>();
            for (final class_1297 entity : level.method_27909()) {
                // Both conditions are needed: the tag alone does not mark any other entity type
                // for removal.
                if (entity instanceof class_1531 && entity.method_5752().contains(TAG)) {
                    stale.add(entity);
                }
            }
            for (final class_1297 entity : stale) {
                entity.method_31472();
                removed++;
            }
        }
        if (removed > 0) {
            TorraDor.LOGGER.info(
                    "[TorraDor] {} soportes de Drifloon huerfanos eliminados.", removed);
        }
    }
}
