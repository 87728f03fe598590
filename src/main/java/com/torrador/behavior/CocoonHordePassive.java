/*
 * Spawns extra wild members around a newly spawned Pokémon so it appears as a horde. A mob
 * carrying the fresh tag is evaluated once, on its first tick: the tag is removed, and owned mobs
 * or mobs already in a horde are skipped. Leaf-born mobs get their horde at once. Natural spawns
 * are parked in the static WAITING map, and waitForLeaf re-checks them on later ticks until
 * AmbientQuota holds them, the deadline passes or the natural quota is disabled. bringHorde rolls
 * the chance, sizes the group by interpolating normal and relaxed settings with
 * AmbientQuota.scale(), caps the size by nearby wild Pokémon and quota room, and spawns siblings
 * at positions from findSpot.
 */
package com.torrador.behavior;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.AmbientQuota;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;

public final class CocoonHordePassive implements PassiveBehavior {

    /**
     * Marks a mob for one-time evaluation; tick removes it before anything else, so each tagged
     * mob is evaluated once.
     */
    public static final String FRESH_TAG = "torrador_fresh";
    /** La spawn ya considerada (evita disparar otra horda del mismo grupo). */
    public static final String HORDE_TAG = "torrador_horde";

    /**
     * Longest wait for a natural spawn: 20 * 60 = 1200 ticks, added to the world time to form the
     * deadline stored in WAITING.
     */
    private static final long WAIT_TICKS = 20L * 60;
    /** Intentos de colocación por cada miembro adicional de la horda. */
    private static final int PLACEMENT_ATTEMPTS = 10;

    /**
     * Natural spawns waiting for the quota, mapped to their deadline in world time. It is static,
     * so all instances share it, and its weak keys let a mob that is no longer referenced drop out
     * without an explicit remove.
     */
    private static final Map<class_1308, Long> WAITING = new WeakHashMap<>();
    /**
     * Radius searched for a fallback player when no spawn-cause player is known.
     */
    private static final double NEAREST_PLAYER_RANGE = 64.0D;

    private final int minGroupSize;
    private final int maxGroupSize;
    /**
     * Clamped to [0, 1] and compared against a uniform roll in bringHorde.
     */
    private final double groupChance;
    private final int spawnRadius;
    private final boolean mixSpecies;
    private final List<String> groupSpecies;
    /**
     * When true, natural spawns are dropped from evaluation and only leaf-born mobs can start
     * hordes.
     */
    private final boolean leafBornOnly;
    /**
     * Upper bound on wild Pokémon around the origin, counting those already inside nearbyRadius;
     * it is interpolated toward relaxedMaxNearby.
     */
    private final int maxNearby;
    private final double nearbyRadius;

    // Modo relajado (AmbientQuota): más chance, grupos más grandes y tope de cercanía
    // más alto, interpolados según AmbientQuota.scale(). Los defaults son los valores normales.
    private final int relaxedMinGroupSize;
    /**
     * The constructor raises every relaxed value to at least its normal value, so growing scale
     * can only enlarge chance, size and cap.
     */
    private final int relaxedMaxGroupSize;
    private final double relaxedGroupChance;
    private final int relaxedMaxNearby;

    /**
     * Clamping keeps the ranges consistent: minGroupSize 3 with maxGroupSize 2 configured gives a
     * maximum of 3, and relaxedMaxGroupSize is lifted to at least both maxGroupSize and
     * relaxedMinGroupSize.
     */
    public CocoonHordePassive(Params params) {
        this.minGroupSize = Math.max(1, params.getInt("minGroupSize", 3));
        this.maxGroupSize = Math.max(this.minGroupSize, params.getInt("maxGroupSize", 7));
        this.groupChance = Math.max(0.0D, Math.min(1.0D, params.getDouble("groupChance", 1.0D)));
        this.relaxedMinGroupSize = Math.max(this.minGroupSize,
                params.getInt("relaxedMinGroupSize", this.minGroupSize));
        this.relaxedMaxGroupSize = Math.max(Math.max(this.maxGroupSize, this.relaxedMinGroupSize),
                params.getInt("relaxedMaxGroupSize", this.maxGroupSize));
        this.relaxedGroupChance = Math.max(this.groupChance,
                Math.min(1.0D, params.getDouble("relaxedGroupChance", this.groupChance)));
        this.spawnRadius = Math.max(1, params.getInt("spawnRadius", 6));
        this.mixSpecies = params.getBoolean("mixSpecies", false);
        this.groupSpecies = params.getStringList("groupSpecies");
        this.leafBornOnly = params.getBoolean("leafBornOnly", true);
        this.maxNearby = Math.max(1, params.getInt("maxNearby", 8));
        this.nearbyRadius = Math.max(4.0D, params.getDouble("nearbyRadius", 16.0D));
        this.relaxedMaxNearby = Math.max(this.maxNearby, params.getInt("relaxedMaxNearby", this.maxNearby));
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        // Without the fresh tag, only a pending wait matters; the isEmpty check skips the map
        // lookup when nothing is waiting.
        if (!mob.method_5752().contains(FRESH_TAG)) {
            Long deadline = WAITING.isEmpty() ? null : WAITING.get(mob);
            if (deadline != null) {
                waitForLeaf(mob, view, deadline);
            }
            return;
        }
        // The tag is removed first, so every early return below still consumes it.
        mob.method_5738(FRESH_TAG);
        // Siblings spawned by bringHorde carry HORDE_TAG, so this check keeps them from starting
        // hordes of their own.
        if (mob.method_5752().contains(HORDE_TAG) || view.owned()) {
            return;
        }
        // Horde spawning needs a server world; on any other world the fresh tag is simply
        // consumed.
        if (!(mob.method_37908() instanceof class_3218 world)) {
            return;
        }
        boolean leafBorn = mob.method_5752().contains("torrador_leafborn");
        if (this.leafBornOnly && !leafBorn) {
            return;
        }
        // Reached only when leafBornOnly is false; the natural spawn waits up to WAIT_TICKS for
        // the quota.
        if (!leafBorn) {
            // Spawn natural: esperar a la cuota antes de traer la horda.
            WAITING.put(mob, world.method_8510() + WAIT_TICKS);
            return;
        }
        // Leaf-born spawns skip the quota wait and the room cap.
        bringHorde(mob, view, world, true);
    }

    /**
     * Espera a que AmbientQuota retenga la spawn natural; al vencer {@link #WAIT_TICKS}
     * (o sin cuota natural) la marca como horda ya considerada.
     */
    private void waitForLeaf(class_1308 mob, PokemonView view, long deadline) {
        // A mob that is dead or not in a server world leaves the map untagged, and no horde is
        // spawned.
        if (!(mob.method_37908() instanceof class_3218 world) || !mob.method_5805()) {
            WAITING.remove(mob);
            return;
        }
        // Giving up on a mob with the hang_no tag, when the natural quota is disabled, or after
        // the deadline, tags it as a horde so it is never reconsidered.
        if (mob.method_5752().contains("torrador_hang_no")
                || !AmbientQuota.naturalEnabled() || world.method_8510() > deadline) {
            WAITING.remove(mob);
            mob.method_5780(HORDE_TAG);
            return;
        }
        // Not held yet: the entry stays and the check repeats on the next tick.
        if (!AmbientQuota.holds(mob)) {
            return;
        }
        // Removed before spawning, so the horde is brought at most once.
        WAITING.remove(mob);
        bringHorde(mob, view, world, false);
    }

    /**
     * Hace nacer los miembros adicionales de la horda alrededor del capullo; fuera de
     * leaf-born, cada miembro queda marcado en la cuota ambiental.
     */
    private void bringHorde(class_1308 mob, PokemonView view, class_3218 world, boolean leafBorn) {
        // Tagged before the chance roll, so a failed roll or a group too small still counts as
        // considered.
        mob.method_5780(HORDE_TAG);
        class_5819 random = mob.method_6051();
        double scale = AmbientQuota.scale();
        // The chance is interpolated: groupChance 0.5, relaxedGroupChance 0.9 and scale 0.5 give
        // 0.7, and a roll of 0.7 or more aborts.
        if (random.method_43058() >= this.groupChance
                + (this.relaxedGroupChance - this.groupChance) * scale) {
            return;
        }

        // With min 3→5 and max 7→9 at scale 0.5, minSize 4 and maxSize 8, so nextInt(5) makes the
        // group 4 to 8, the cocoon included.
        int minSize = lerp(this.minGroupSize, this.relaxedMinGroupSize, scale);
        int maxSize = Math.max(minSize, lerp(this.maxGroupSize, this.relaxedMaxGroupSize, scale));
        int groupSize = minSize + random.method_43048(maxSize - minSize + 1);
        // Tope de cercanía: descontar los Pokémon salvajes ya presentes alrededor.
        int existing = world.method_8390(class_1308.class, mob.method_5829().method_1014(this.nearbyRadius),
                other -> other != mob && CobblemonBridge.isPokemon(other) && !CobblemonBridge.isOwned(other)).size();
        // With a cap of 8 and 5 wild Pokémon nearby, the group shrinks to at most 3. A crowded
        // area can push the size to 1 or below, which aborts below.
        groupSize = Math.min(groupSize, lerp(this.maxNearby, this.relaxedMaxNearby, scale) - existing);
        // The cocoon is already counted by the quota, hence 1 + room: a room of 2 allows a total
        // of 3, meaning 2 new members.
        if (!leafBorn) {
            // Spawn natural: la horda queda bajo el espacio libre de la cuota.
            groupSize = Math.min(groupSize, 1 + AmbientQuota.room(world, mob.method_24515()));
        }
        // A group of one is the cocoon alone, so nothing spawns.
        if (groupSize <= 1) {
            return;
        }

        // Every sibling gets the cocoon's level, read through the bridge with 5 passed along.
        int groupLevel = CobblemonBridge.level(mob, 5);
        // Atribución: el jugador causante del capullo, o el jugador más cercano.
        class_3222 cause = CobblemonBridge.spawnCausePlayer(mob);
        // The fallback attributes the spawns only when the nearest entity found is a server
        // player.
        if (cause == null && world.method_18460(mob, NEAREST_PLAYER_RANGE) instanceof class_3222 near) {
            cause = near;
        }

        // Counts successful spawns for the debug log only.
        int spawned = 0;
        // El capullo es el miembro uno; nacen groupSize - 1.
        for (int i = 1; i < groupSize; i++) {
            // Mixed species are drawn uniformly from groupSpecies; otherwise, or when that list is
            // empty, each sibling copies the cocoon's display id.
            String species = this.mixSpecies && !this.groupSpecies.isEmpty()
                    ? this.groupSpecies.get(random.method_43048(this.groupSpecies.size()))
                    : view.displayId();
            class_2338 spot = findSpot(world, mob, random);
            class_1308 sibling = CobblemonBridge.spawnWild(world, species, groupLevel,
                    spot.method_10263() + 0.5D, spot.method_10264(), spot.method_10260() + 0.5D, cause);
            // The first failed spawn stops the loop, so the horde can be smaller than groupSize.
            if (sibling == null) {
                break;
            }
            // HORDE_TAG stops this sibling from triggering another horde when it ticks.
            sibling.method_5780(HORDE_TAG);
            // Heredar la marca de estrés del capullo.
            if (mob.method_5752().contains("torrador_stress")) {
                sibling.method_5780("torrador_stress");
            }
            // Leaf-born hordes stay leaf-born. Natural siblings are marked in the quota instead,
            // so they count against the room of later spawns.
            if (leafBorn) {
                sibling.method_5780("torrador_leafborn");
            } else {
                AmbientQuota.markYes(sibling);
            }
            spawned++;
        }
        if (CIConfig.debug()) {
            TorraDor.LOGGER.info("[TorraDor] horda de {}: {} adicionales cerca de {}",
                    view.displayId(), spawned, mob.method_24515());
        }
    }

    /**
     * Rounds to the nearest int: 3→5 at s = 0.25 gives 3.5, which rounds to 4.
     */
    private static int lerp(int from, int to, double s) {
        return (int) Math.round(from + (to - from) * s);
    }

    /** Posición firme dentro del radio; si no encuentra ninguna, usa la celda del capullo. */
    private class_2338 findSpot(class_3218 world, class_1308 origin, class_5819 random) {
        // Makes up to PLACEMENT_ATTEMPTS random tries on a ring around the origin. For each column
        // it scans from 3 above down to 4 below and returns the first, highest, cell that has air
        // on it and above it and a solid block beneath.
        class_2338 origin0 = origin.method_24515();
        for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
            double angle = random.method_43058() * Math.PI * 2.0D;
            // The distance is uniform in [1, spawnRadius + 0.001); with spawnRadius 6 that is
            // about 1 to 6 blocks, before rounding to whole cells.
            double distance = 1.0D + random.method_43058() * (this.spawnRadius - 1.0D + 1.0E-3D);
            int x = origin0.method_10263() + (int) Math.round(Math.cos(angle) * distance);
            int z = origin0.method_10260() + (int) Math.round(Math.sin(angle) * distance);
            for (int y = origin0.method_10264() + 3; y >= origin0.method_10264() - 4; y--) {
                class_2338 spot = new class_2338(x, y, z);
                // At the first position the world check rejects, the scan drops this column and
                // moves to the next attempt.
                if (!world.method_22340(spot)) {
                    break;
                }
                if (world.method_8320(spot).method_26215()
                        && world.method_8320(spot.method_10084()).method_26215()
                        && world.method_8320(spot.method_10074())
                        .method_26206(world, spot.method_10074(), class_2350.field_11036)) {
                    return spot;
                }
            }
        }
        // If no attempt finds a cell, the sibling spawns in the origin cell.
        return origin0;
    }
}
