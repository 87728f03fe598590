/*
 * Keeps each player's dream, and a game-time cooldown deadline, in static maps keyed by UUID.
 * canDream checks whether a dream may start; begin records the Dream, sets the deadline, may move
 * the player onto a nearby free bed and applies two effects lasting total + 10 ticks. tick, run
 * once per server tick, advances every dream, performs the time skip once at the halfway mark and
 * ends the dream through wake, either on completion or on damage seen after the third tick. wake
 * never touches the maps; tick removes finished dreams itself, and onLogout drops both records.
 */
package com.torrador.core;

import com.torrador.util.Players;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3468;
import net.minecraft.class_3481;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side state of player dreams: a timed sleep that holds the player still,
 * skips time halfway through and ends on completion or on damage.
 */
public final class PlayerDream {
    /**
     * Mutable progress of one dream: ticks counts server ticks since begin, and skipped makes the
     * halfway time skip fire at most once.
     */
    private static final class Dream {
        final class_3222 player;
        final int total;
        final int skipTicks;
        int ticks;
        boolean skipped;

        Dream(class_3222 player, int total, int skipTicks) {
            this.player = player;
            this.total = total;
            this.skipTicks = skipTicks;
        }
    }

    /**
     * An entry lives from begin until tick removes it or onLogout clears it.
     */
    private static final Map<UUID, Dream> DREAMS = new HashMap<>();

    /**
     * Holds the level time before which canDream refuses the player. begin sets it when the dream
     * starts, not when it ends, so the cooldown runs alongside the dream: begin at time 1000 with
     * cooldownTicks 6000 stores 7000.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    private PlayerDream() {}

    public static boolean isDreaming(class_1657 player) {
        return DREAMS.containsKey(player.method_5667());
    }

    /**
     * Whether a dream may begin for the player: not while riding, already asleep,
     * in water or lava, gliding, flying, dreaming or on cooldown. With
     * {@code requireSafe}, no living hostile mob may be within 16 blocks.
     */
    public static boolean canDream(class_1657 player, boolean requireSafe) {
        if (!(player instanceof class_3222) || !Players.isValid(player)) return false;
        if (player.method_7337() || player.method_5765() || player.method_6113()) return false;
        if (player.method_5816() || player.method_5771() || player.method_6128()) return false;
        if (player.method_31549().field_7479) return false;
        if (isDreaming(player)) return false;
        Long until = COOLDOWN_UNTIL.get(player.method_5667());
        // Reads the same level clock that begin used to set the deadline, taken from the level the
        // player is in now.
        if (until != null && ((class_3222) player).method_51469().method_8510() < until) return false;
        if (requireSafe) {
            class_3218 level = ((class_3222) player).method_51469();
            // The search box is the player's bounding box grown by 16 on every side, so distance
            // is measured from the box edges as a cuboid, not a sphere.
            class_238 area = player.method_5829().method_1014(16.0);
            if (!level.method_8390(class_1588.class, area, class_1309::method_5805).isEmpty()) return false;
        }
        return true;
    }

    public static void begin(class_3222 player, int dreamTicks, int skipTicks, double bedRadius, int cooldownTicks) {
        class_3218 level = player.method_51469();
        // A minimum of 20 ticks makes the halfway skip and the wake fall on different ticks:
        // dreamTicks 0 becomes 20, with the skip at tick 10 and the wake at tick 20. Negative skip
        // and cooldown values become 0, and skipTime treats 0 as no skip.
        int total = Math.max(20, dreamTicks);
        Dream dream = new Dream(player, total, Math.max(0, skipTicks));
        // put replaces any dream already stored for this UUID; begin does not check this itself,
        // and only canDream refuses a player who is already dreaming.
        DREAMS.put(player.method_5667(), dream);
        COOLDOWN_UNTIL.put(player.method_5667(), level.method_8510() + Math.max(0, cooldownTicks));

        // The search is centred on the player's block position; when it finds nothing the dream
        // still runs where the player stands.
        class_2338 bed = findBed(level, player.method_24515(), bedRadius);
        if (bed != null) {
            moveToBed(player, level, bed);
        }
        // Hold the player still for the dream's duration.
        player.method_6092(new class_1293(class_1294.field_5919, total + 10, 0, false, false, false));
        // Both effects last 10 ticks longer than the dream, so they are still active when wake
        // removes them at tick total.
        player.method_6092(new class_1293(class_1294.field_5909, total + 10, 255, false, false, false));
        player.method_6016(class_1294.field_5916);
        player.method_7353(class_2561.method_43471("torrador.lullaby.fall_asleep"), true);
    }

    /** Drives every live dream once per server tick. */
    public static void tick(MinecraftServer server) {
        if (DREAMS.isEmpty()) return;
        // Entries are dropped through the iterator so they can be removed while the loop runs.
        Iterator<Dream> it = DREAMS.values().iterator();
        while (it.hasNext()) {
            Dream dream = it.next();
            class_3222 player = dream.player;
            // A removed or dead player is dropped without wake, so the two effects are not
            // stripped here.
            if (player.method_31481() || !player.method_5805()) {
                it.remove();
                continue;
            }
            // The count goes up before the checks, so the first tick after begin counts as 1 and
            // damage is ignored on ticks 1 to 3.
            dream.ticks++;
            // Any damage wakes the player without the rested bonus; the first few
            // ticks are ignored.
            if (dream.ticks > 3 && player.field_6235 > 0) {
                wake(player, false);
                it.remove();
                continue;
            }
            // Halving uses integer division: total 25 skips at tick 12. Because total is at least
            // 20, the halfway tick always comes before the final one.
            if (!dream.skipped && dream.ticks >= dream.total / 2) {
                dream.skipped = true;
                // Uses the level the player is in at the halfway tick, which skipTime then checks.
                skipTime(player.method_51469(), dream.skipTicks);
            }
            if (dream.ticks >= dream.total) {
                wake(player, true);
                it.remove();
            }
        }
    }

    /**
     * Also clears the cooldown, so a player who logs out and back in may dream again at once.
     */
    public static void onLogout(UUID player) {
        DREAMS.remove(player);
        COOLDOWN_UNTIL.remove(player);
    }

    /** Advances the overworld time by {@code dayTicks} when the daylight cycle is enabled. */
    private static void skipTime(class_3218 level, int dayTicks) {
        // Runs only for a positive amount and only when the level's key equals
        // class_1937.field_25179.
        if (dayTicks <= 0 || level.method_27983() != class_1937.field_25179) return;
        if (!level.method_8450().method_8355(class_1928.field_19396)) return;
        // Adds to the current time: skipping 12000 from 1000 gives 13000.
        level.method_29199(level.method_8532() + dayTicks);
    }

    /**
     * Either way the two effects from begin are removed. Only a rested wake also passes a
     * statistic with the value 0 to the player's stat handler and shows the wake-up message.
     */
    private static void wake(class_3222 player, boolean rested) {
        player.method_6016(class_1294.field_5919);
        player.method_6016(class_1294.field_5909);
        if (rested) {
            player.method_14248().method_15023(player, class_3468.field_15419.method_14956(class_3468.field_15429), 0);
            player.method_7353(class_2561.method_43471("torrador.lullaby.wake_up"), true);
        }
    }

    /** Nearest unoccupied bed within {@code radius} blocks horizontally and three blocks vertically. */
    public static class_2338 findBed(class_3218 level, class_2338 origin, double radius) {
        // The scan bounds round the radius up, while bestDistance keeps the exact radius squared,
        // so positions in the square's corners beyond the radius are never chosen. A zero or
        // negative radius returns null at once.
        int r = (int) Math.ceil(radius);
        if (r <= 0) return null;
        class_2338 best = null;
        // Distances are compared squared against radius squared, and the vertical offset adds to
        // the distance as well.
        double bestDistance = radius * radius;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    cursor.method_10103(origin.method_10263() + dx,
                            origin.method_10264() + dy, origin.method_10260() + dz);
                    // Skip unloaded positions rather than loading chunks.
                    if (!level.method_22340(cursor)) continue;
                    class_2680 state = level.method_8320(cursor);
                    // A candidate must carry the tag and the part property, and only the half
                    // whose part equals class_2742.field_12560 counts, so each bed is found once;
                    // a state whose field_9968 value is true is skipped.
                    if (!state.method_26164(class_3481.field_16443)) continue;
                    if (!state.method_28498(class_2244.field_9967)) continue;
                    if (state.method_11654(class_2244.field_9967) != class_2742.field_12560) continue;
                    if (state.method_28498(class_2244.field_9968) && state.method_11654(class_2244.field_9968)) {
                        continue;
                    }
                    double distance = cursor.method_10262(origin);
                    // Using <= lets a later candidate at equal distance replace an earlier one;
                    // the scan runs dx, then dz, then dy, each ascending.
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = cursor.method_10062();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Moves the player onto the bed, facing along it, when the spot is free of
     * collisions. The player is not put to sleep.
     */
    private static void moveToBed(class_3222 player, class_3218 level, class_2338 bed) {
        class_2680 state = level.method_8320(bed);
        // Faces along the bed's field_11177 direction when the state has it, otherwise keeps the
        // player's current yaw.
        float yaw = state.method_28498(class_2244.field_11177)
                ? state.method_11654(class_2244.field_11177).method_10144()
                : player.method_36454();
        double x = bed.method_10263() + 0.5;
        double y = bed.method_10264() + 0.5625;
        double z = bed.method_10260() + 0.5;
        // Moves the player's bounding box to the target spot; if it collides, the method returns
        // and the player stays put while the dream goes on.
        class_238 there = player.method_5829().method_989(
                x - player.method_23317(), y - player.method_23318(), z - player.method_23321());
        if (!level.method_8587(player, there)) return;
        player.method_14251(level, x, y, z, yaw, 0.0F);
    }
}
