/*
 * Finds the closest entity of interest to a mob inside a box grown by the given range around its
 * bounding box. nearest combines the nearest player from Players.nearest with nearestHunter's
 * closest living mob whose current target is this mob. nearestOfSpecies instead keeps living
 * Pokémon, as judged by CobblemonBridge, whose species ids hit the given set. Both scans measure
 * at most MAX_CANDIDATES entries in the order the world query returns them, so a closer candidate
 * later in that list can be missed.
 */
package com.torrador.util;

import com.torrador.bridge.CobblemonBridge;

import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;

/**
 * Small shared threat-query helper. Resolves the nearest threat to a mob: either
 * the nearest player or the nearest mob that is targeting it.
 */
public final class Threats {

    /**
     * In nearestOfSpecies, candidates that fail the species check still count toward this cap, so
     * twelve non-matching Pokémon listed first hide any match after them.
     */
    private static final int MAX_CANDIDATES = 12;

    private Threats() {

    }

    public static class_1309 nearest(class_1308 mob, double range) {

        class_1657 p = Players.nearest(mob, range);
        class_1308 m = nearestHunter(mob, range);
        if (p == null) {
            return m;

        }

        if (m == null) {
            return p;

        }

        // Squared distances order the same way as real distances, so no square root is needed; on
        // a tie the player is returned.
        return (mob.method_5858(p) <= mob.method_5858(m)) ? p : m;

    }

    public static class_1308 nearestHunter(class_1308 mob, double range) {

        class_238 box = mob.method_5829().method_1014(range);
        List<class_1308> candidates = mob.method_37908()
                .method_8390(
                        class_1308.class, box, (other) -> other != mob
                        && other.method_5805() && other.method_5968() == mob
                );
        class_1308 best = null;
        double bestSqr = Double.MAX_VALUE;
        int examined = 0;
        for (class_1308 candidate : candidates) {
            // The pre-increment makes the thirteenth candidate break the loop, so exactly twelve
            // are measured.
            if (++examined > MAX_CANDIDATES) {
                break;

            }

            double distSqr = mob.method_5858(candidate);
            // Strict less-than keeps the earliest of equally distant candidates in list order.
            if (distSqr < bestSqr) {
                bestSqr = distSqr;
                best = candidate;

            }

        }

        return best;

    }

    /**
     * Nearest Pokémon within range whose species id is in the given set, compared by
     * equality. An empty set returns null at once. The scan is capped at
     * {@link #MAX_CANDIDATES} candidates.
     */
    public static class_1308 nearestOfSpecies(class_1308 mob, double range, Set<String> speciesIds) {

        if (speciesIds.isEmpty()) {
            return null;

        }

        class_238 box = mob.method_5829().method_1014(range);
        List<class_1308> candidates = mob.method_37908()
                .method_8390(
                        class_1308.class, box, (other) -> other != mob
                        && other.method_5805() && CobblemonBridge.isPokemon(other)
                );
        class_1308 best = null;
        double bestSqr = Double.MAX_VALUE;
        int examined = 0;
        for (class_1308 candidate : candidates) {
            if (++examined > MAX_CANDIDATES) {
                break;

            }

            if (!matchesAnySpecies(candidate, speciesIds)) {
                continue;

            }

            double distSqr = mob.method_5858(candidate);
            if (distSqr < bestSqr) {
                bestSqr = distSqr;
                best = candidate;

            }

        }

        return best;

    }

    private static boolean matchesAnySpecies(class_1308 candidate, Set<String> speciesIds) {

        // A Pokémon may report several ids; one of them being in the set is enough to match.
        for (String id : CobblemonBridge.speciesIds(candidate)) {
            if (speciesIds.contains(id)) {
                return true;

            }

        }

        return false;

    }

}
