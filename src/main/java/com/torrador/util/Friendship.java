package com.torrador.util;

import com.torrador.platform.Platform;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Food-based trust between mobs and players.
 *
 * <p><b>Ally</b> — a time-stamped trust stored in the mob's persistent NBT (game-time deadline +
 * owner UUID). It expires on its own once the deadline has passed.
 *
 * <p><b>Calming</b> — a mob with a registered {@link FoodSpec} stays calm around a player who is
 * its ally, holds a matching item in either hand, or has thrown a matching item that still lies
 * within 12 blocks of the mob.
 *
 * <p>The spec registry is a transient {@link WeakHashMap}, so it never keeps a mob alive.
 */
public final class Friendship {

    /** Item ids, or item tags prefixed with {@code #}, that a mob accepts as food. */
    public record FoodSpec(List<String> favorites) {
        public boolean isEmpty() {
            return favorites.isEmpty();
        }

        /**
         * An empty stack never matches. Entries are tried in order and the first hit wins. An
         * entry starting with '#' is read as an item tag id; any other entry is compared with the
         * item's full registry id.
         */
        public boolean accepts(class_1799 stack) {
            if (stack.method_7960()) {
                return false;
            }
            for (String entry : favorites) {
                if (entry.startsWith("#")) {
                    class_2960 tagId = class_2960.method_12829(entry.substring(1));
                    // A malformed tag id is skipped rather than failing the check, so the
                    // remaining entries are still tried.
                    if (tagId != null) {
                        class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, tagId);
                        if (stack.method_31573(tag)) {
                            return true;
                        }
                    }
                } else {
                    class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
                    // Plain entries must equal the id text exactly, namespace included, so a bare
                    // path never matches.
                    if (id != null && id.toString().equals(entry)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** {@code true} when the player holds a matching item in either hand. */
        public boolean heldBy(class_1657 player) {
            return accepts(player.method_6047()) || accepts(player.method_6079());
        }
    }

    private static final String ALLY_UNTIL = "ci_ally_until";
    private static final String ALLY_OWNER = "ci_ally_owner";

    /**
     * Weak keys drop a mob's spec once the mob is otherwise unreachable. The synchronized wrapper
     * covers single calls only, not iteration.
     */
    private static final Map<class_1308, FoodSpec> SPECS = Collections.synchronizedMap(new WeakHashMap<>());

    private Friendship() {
    }

    // ------------------------------------------------------------------ specs

    /** Registers the food that calms {@code mob}; an empty spec removes the registration. */
    public static void register(class_1308 mob, FoodSpec spec) {
        // Empty specs are never stored, so specOf returns null, not an empty spec, for such a mob.
        if (spec.isEmpty()) {
            SPECS.remove(mob);
        } else {
            SPECS.put(mob, spec);
        }
    }

    public static FoodSpec specOf(class_1308 mob) {
        return SPECS.get(mob);
    }

    // -------------------------------------------------------------- throwing

    /** {@code true} when an item entity is alive, not empty, and owned by a player. */
    public static boolean isThrownByPlayer(class_1542 item) {
        // An item with no owner, or an owner that is not a player, fails.
        return item.method_5805() && !item.method_6983().method_7960() && item.method_24921() instanceof class_1657;
    }

    // ------------------------------------------------------------------ ally

    /** Makes {@code mob} an ally of {@code player} for {@code ticks} game ticks. */
    public static void makeAlly(class_1308 mob, class_1657 player, long ticks) {
        class_2487 data = Platform.persistentData(mob);
        // The deadline is absolute game time, now plus ticks. At game time 1000 with 600 ticks,
        // the alliance ends at 1600. A second call overwrites both keys, so a mob has at most one
        // ally.
        data.method_10544(ALLY_UNTIL, mob.method_37908().method_8510() + ticks);
        data.method_25927(ALLY_OWNER, player.method_5667());
    }

    public static void clearAlly(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        data.method_10551(ALLY_UNTIL);
        data.method_10551(ALLY_OWNER);
    }

    /** The {@code mob}'s current ally UUID, or {@code null}. Self-expiring: an elapsed ALLY_UNTIL
     *  clears the stored data and returns null. */
    public static java.util.UUID allyOf(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        // Both keys are required; a half-written record counts as no ally.
        if (!data.method_10545(ALLY_UNTIL) || !data.method_25928(ALLY_OWNER)) {
            return null;
        }
        // The deadline tick itself already counts as expired. Reading prunes the stale keys, so
        // this getter writes to the mob's data.
        if (mob.method_37908().method_8510() >= data.method_10537(ALLY_UNTIL)) {
            clearAlly(mob);
            return null;
        }
        return data.method_25926(ALLY_OWNER);
    }

    public static boolean isAllyOf(class_1308 mob, class_1657 player) {
        java.util.UUID ally = allyOf(mob);
        return ally != null && ally.equals(player.method_5667());
    }

    // ---------------------------------------------------- the calm-down rule

    /** Whether {@code mob} should stay calm around {@code player}. Returns {@code true} when one of:
     *    1. {@code mob} is allied to {@code player}, or
     *    2. {@code player} holds an item matching the mob's {@link FoodSpec} in either hand, or
     *    3. an item thrown by {@code player} within 12 blocks of {@code mob} matches its
     *       {@link FoodSpec}. */
    public static boolean calmAround(class_1308 mob, class_1657 player) {
        // Alliance is checked before the spec lookup, so an ally stays calm even when the mob has
        // no registered spec.
        if (isAllyOf(mob, player)) {
            return true;
        }
        FoodSpec spec = SPECS.get(mob);
        if (spec == null) {
            return false;
        }
        if (spec.heldBy(player)) {
            return true;
        }
        double calmRadius = 12.0;
        // The search area is the mob's box grown by calmRadius, which is a box rather than a true
        // distance check.
        for (class_1542 itemEntity : mob.method_37908().method_18467(
                class_1542.class,
                mob.method_5829().method_1014(calmRadius))) {
            // Only items owned by this exact player count. Food thrown by someone else never calms
            // the mob toward this player.
            if (isThrownByPlayer(itemEntity)
                    && itemEntity.method_24921() == player
                    && spec.accepts(itemEntity.method_6983())) {
                return true;
            }
        }
        return false;
    }
}
