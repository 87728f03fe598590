package com.torrador.util;

import com.torrador.bridge.CobblemonBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_238;

/**
 * Descubrimiento de aliados Cobblemon cercanos. Versión con límites:
 * candidatos acotados, cadencia opcional y resultado limitado.
 */
public final class Allies {
    private static final int MAX_CANDIDATES = 24;

    private Allies() {}

    /**
     * Aliados vivos de alguna de las especies dadas en el radio, como mucho
     * {@code limit}. Recorre como mucho {@link #MAX_CANDIDATES} vecinos para
     * que la consulta tenga coste acotado aunque haya una manada delante.
     */
    public static List<class_1308> nearby(class_1308 mob, double range, Set<String> speciesIds, int limit) {
        List<class_1308> result = new ArrayList<>();
        // An empty species set or a non-positive limit returns an empty list without querying the
        // world.
        if (speciesIds.isEmpty() || limit <= 0) {
            return result;
        }
        class_238 box = mob.method_5829().method_1014(range);
        List<class_1308> candidates = mob.method_37908().method_8390(class_1308.class, box,
                other -> other != mob && other.method_5805() && matches(other, speciesIds));
        int examined = 0;
        for (class_1308 candidate : candidates) {
            // Candidates are already filtered by species, so the result holds min(limit, 24,
            // matches). For example, limit 5 gives at most 5 and limit 30 gives at most 24.
            if (++examined > MAX_CANDIDATES || result.size() >= limit) {
                break;
            }
            result.add(candidate);
        }
        return result;
    }

    /** true si este mob toca escanear en este tick (desfasado por su id). */
    public static boolean shouldScan(class_1308 mob, int intervalTicks) {
        // An interval of 0 or below also returns true, which keeps the modulo below from dividing
        // by zero.
        if (intervalTicks <= 1) {
            return true;
        }
        // Adding the entity id staggers mobs. With interval 20, ids 3 and 4 scan on different
        // ticks.
        return (mob.method_37908().method_8510() + mob.method_5628()) % intervalTicks == 0;
    }

    private static boolean matches(class_1308 candidate, Set<String> speciesIds) {
        for (String id : CobblemonBridge.speciesIds(candidate)) {
            if (speciesIds.contains(id)) {
                return true;
            }
        }
        return false;
    }
}
