/*
 * Drives a mob to find someone to heal and heal them. It picks the nearest hurt or afflicted
 * player, and optionally a hurt villager-like entity or a healable Pokémon, within searchRadius.
 * It walks toward that target and heals it once inside HEAL_RANGE. The start check counts down a
 * cooldown and scans only every SCAN_INTERVAL calls. The chosen target lives in patient, which the
 * continue check, the per-tick step and the stop step all share. Reaching range, or giving up
 * after GIVE_UP_TICKS ticks, sets cooldown to cooldownTicks, so later start checks are declined
 * that many times.
 */
package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Tracks down a nearby player, villager or Pokémon that needs healing, walks over until it
 * is in range, then heals it (and optionally cures harmful effects). On cooldown between heals.
 */
public final class HealNearbyPlayerGoal extends net.minecraft.class_1352 {

    /**
     * Compared against its square, so healing triggers at a squared distance of 6.25 or less.
     */
    private static final double HEAL_RANGE = 2.5;       // distance at which healing triggers
    /**
     * Counted once per call of method_6268; method_6266 ends the run when it reaches this value.
     */
    private static final int GIVE_UP_TICKS = 200;       // abandon an unreachable patient (~10s)
    /**
     * With the pre-decrement in method_6264, findPatient runs on every tenth start check.
     */
    private static final int SCAN_INTERVAL = 10;

    private final net.minecraft.class_1314 mob;
    private final double searchRadius;
    private final double speed;
    private final float healAmount;
    private final boolean cureHarmfulEffects;
    private final int cooldownTicks;
    private final boolean healPokemon;
    private final boolean healWild;
    private final double pokemonHealFraction;
    private final boolean pokemonCureStatus;
    private final boolean healVillagers;
    private final float villagerHealAmount;

    /**
     * Set by method_6264 and cleared either after a heal in method_6268 or in method_6270.
     */
    private net.minecraft.class_1309 patient;
    /**
     * Start checks still to refuse. Each check while it is positive decrements it and returns
     * false, so the default of 600 means 600 refused checks.
     */
    private int cooldown;
    private int giveUpTimer;
    private int repathTimer;
    private int scanTimer;

    public HealNearbyPlayerGoal(net.minecraft.class_1314 mob, Params params) {
        this.mob = mob;
        this.searchRadius = params.getDouble("searchRadius", 6);
        this.speed = params.getDouble("speed", 1.0);
        this.healAmount = (float) params.getDouble("healAmount", 4);
        this.cureHarmfulEffects = params.getBoolean("cureHarmfulEffects", true);
        // A negative configured value clamps to 0, which means there is no pause after a heal.
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 600));
        this.healPokemon = params.getBoolean("healPokemon", true);
        this.healWild = params.getBoolean("healWild", false);
        this.pokemonHealFraction = params.getDouble("pokemonHealFraction", 0.25);
        this.pokemonCureStatus = params.getBoolean("pokemonCureStatus", true);
        this.healVillagers = params.getBoolean("healVillagers", false);
        // At least 1, so a villager heal always restores something.
        this.villagerHealAmount = (float) Math.max(1, params.getDouble("villagerHealAmount", 6));
        this.method_6265(EnumSet.of(
                net.minecraft.class_1352.class_4134.field_18405,
                net.minecraft.class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // scanTimer starts at 0, so the first check after a cooldown drops it to -1 and scans at
        // once. It then resets to 10, so the next nine checks return false.
        if (--scanTimer > 0) return false;
        scanTimer = SCAN_INTERVAL;

        // scanTimer is already reset here, so a busy mob waits a whole interval before the next
        // scan.
        if (Riding.isBusy(mob)) return false;
        net.minecraft.class_1309 candidate = findPatient();
        if (candidate == null) return false;
        patient = candidate;
        return true;
    }

    @Override
    public boolean method_6266() {
        // With the default searchRadius of 6, the leash compares the squared distance against 12 *
        // 12 = 144, which is twice the search radius.
        return patient != null
                && patient.method_5805()
                && needsHealing(patient)
                && giveUpTimer < GIVE_UP_TICKS
                && mob.method_5858(patient) <= searchRadius * 2 * (searchRadius * 2);
    }

    @Override
    public void method_6269() {
        // A repathTimer of 0 makes the first call of method_6268 request a path immediately.
        giveUpTimer = 0;
        repathTimer = 0;
        com.torrador.core.BehaviorIcons.show(mob);
    }

    @Override
    public void method_6268() {
        if (patient == null) return;
        giveUpTimer++;
        mob.method_5988().method_6226(patient, 30.0f, 30.0f);

        double dist = mob.method_5858(patient);
        // Clearing patient makes method_6266 return false, and cooldown is armed whether or not
        // heal actually changed anything.
        if (dist <= HEAL_RANGE * HEAL_RANGE) {
            heal(patient);
            cooldown = cooldownTicks;
            patient = null;
            return;
        }

        // Paths are requested again every 20 ticks, or sooner when method_6357 on the navigation
        // returns true.
        if (--repathTimer <= 0 || mob.method_5942().method_6357()) {
            repathTimer = 20;
            mob.method_5942().method_6335(patient, speed);
        }
    }

    @Override
    public void method_6270() {
        // Only a timeout arms the cooldown here. Other stops leave cooldown unchanged, so a fresh
        // scan can follow after the scan interval.
        if (giveUpTimer >= GIVE_UP_TICKS) cooldown = cooldownTicks;
        patient = null;
        giveUpTimer = 0;
        mob.method_5942().method_6340();
    }

    /**
     * Keeps the candidate with the smallest squared distance. The player is considered first, then
     * villagers, then Pokémon, and a later one replaces it only when strictly closer. For example,
     * with a player at 9, a villager at 4 and a Pokémon at 4, the villager wins.
     */
    private net.minecraft.class_1309 findPatient() {
        net.minecraft.class_1309 best = null;
        double bestDist = Double.MAX_VALUE;

        // Closest player nearby, if it needs healing.
        net.minecraft.class_1657 player = com.torrador.util.Players.nearest(mob, searchRadius);
        if (player != null && needsHealing(player)) {
            best = player;
            bestDist = mob.method_5858(player);
        }

        // Optionally consider hurt villagers; the closest candidate wins.
        if (healVillagers) {
            // The filter compares health with max health directly instead of calling needsHealing,
            // because villagers are only gathered when healVillagers is set.
            java.util.List<net.minecraft.class_1309> villagers = mob.method_37908()
                    .method_8390(net.minecraft.class_1309.class,
                            mob.method_5829().method_1014(searchRadius),
                            e -> e.method_5805()
                                    && isVillagerLike(e)
                                    && e.method_6032() < e.method_6063());
            for (net.minecraft.class_1309 v : villagers) {
                double d = mob.method_5858(v);
                if (d < bestDist) {
                    best = v;
                    bestDist = d;
                }
            }
        }

        // Without healPokemon, the player or villager result stands.
        if (!healPokemon) return best;

        // Optionally consider nearby Pokémon that may be healed.
        java.util.List<net.minecraft.class_1308> pokemon = mob.method_37908()
                .method_8390(net.minecraft.class_1308.class,
                        mob.method_5829().method_1014(searchRadius),
                        p -> p != mob && p.method_5805() && isHealablePokemon(p));
        // The debug log lists every filtered Pokémon, including those at full health, because
        // needsHealing is applied only in the loop below.
        if (com.torrador.CIConfig.debug() && !pokemon.isEmpty()) {
            for (net.minecraft.class_1308 p : pokemon) {
                com.torrador.TorraDor.LOGGER.info(
                        "[TorraDor] heal_nearby_player: candidato {} vida={} estado={}",
                        p.method_5477().getString(),
                        com.torrador.bridge.CobblemonBridge.healthFraction(p),
                        com.torrador.bridge.CobblemonBridge.hasPersistentStatus(p));
            }
        }
        for (net.minecraft.class_1308 p : pokemon) {
            double d = mob.method_5858(p);
            // The distance check comes first, so needsHealing is called only for Pokémon that
            // would beat the current best.
            if (d < bestDist && needsHealing(p)) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * Rejects entities the bridge doesn't report as Pokémon, and unowned ones unless healWild is
     * set. Also rejects battling ones, those with a non-null method_5968 value, and those that
     * Riding.isBusy reports.
     */
    private boolean isHealablePokemon(net.minecraft.class_1308 p) {
        if (!com.torrador.bridge.CobblemonBridge.isPokemon(p)) return false;
        if (!healWild && !com.torrador.bridge.CobblemonBridge.isOwned(p)) return false;
        if (com.torrador.bridge.CobblemonBridge.isBattling(p)) return false;
        if (p.method_5968() != null) return false;
        return !Riding.isBusy(p);
    }

    private static boolean isVillagerLike(net.minecraft.class_1309 e) {
        return e instanceof net.minecraft.class_3988 || e instanceof net.minecraft.class_1439;
    }

    /**
     * Villager-like entities are tested first, and only when healVillagers is set. A player
     * qualifies on missing health or, with cureHarmfulEffects, on any effect whose method_18792
     * value is class_4081.field_18272. A class_1308 qualifies on a health fraction below 1, or on
     * a persistent status when pokemonCureStatus is set. Anything else returns false.
     */
    private boolean needsHealing(net.minecraft.class_1309 candidate) {
        if (healVillagers && isVillagerLike(candidate)) {
            return candidate.method_6032() < candidate.method_6063();
        }
        if (candidate instanceof net.minecraft.class_1657 player) {
            if (player.method_6032() < player.method_6063()) return true;
            if (!cureHarmfulEffects) return false;
            for (net.minecraft.class_1293 effect : player.method_6026()) {
                if (effect.method_5579().method_18792() == net.minecraft.class_4081.field_18272) {
                    return true;
                }
            }
            return false;
        }
        if (candidate instanceof net.minecraft.class_1308 pokemon) {
            return com.torrador.bridge.CobblemonBridge.healthFraction(pokemon) < 1f
                    || (pokemonCureStatus
                    && com.torrador.bridge.CobblemonBridge.hasPersistentStatus(pokemon));
        }
        return false;
    }

    private void heal(net.minecraft.class_1309 target) {
        // Particles and sound follow every branch except a Pokémon heal that the bridge reports as
        // not done.
        if (target instanceof net.minecraft.class_1657 player) {
            healPlayer(player);
        } else if (healVillagers && isVillagerLike(target)) {
            target.method_6025(villagerHealAmount);
        } else if (target instanceof net.minecraft.class_1308 pokemon) {
            boolean healed = com.torrador.bridge.CobblemonBridge.healPokemon(
                    pokemon, pokemonHealFraction, pokemonCureStatus);
            if (com.torrador.CIConfig.debug()) {
                com.torrador.TorraDor.LOGGER.info(
                        "[TorraDor] heal_nearby_player: curar a {} -> {} (vida ahora {})",
                        pokemon.method_5477().getString(), healed,
                        com.torrador.bridge.CobblemonBridge.healthFraction(pokemon));
            }
            if (!healed) return;
        }

        // Particles are spawned only through a class_3218 level, while the sound is played on
        // whatever level the mob is in.
        if (mob.method_37908() instanceof net.minecraft.class_3218 level) {
            level.method_14199(net.minecraft.class_2398.field_11201, target.method_23317(),
                    target.method_23318() + target.method_17682() * 0.8, target.method_23321(),
                    8, 0.4, 0.4, 0.4, 0.05);
        }
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                net.minecraft.class_3417.field_14709, net.minecraft.class_3419.field_15254, 0.5f, 1.6f);
    }

    /**
     * Matching effects are gathered first and removed in a second loop, so nothing is removed
     * while the collection returned by method_6026 is being iterated.
     */
    private void healPlayer(net.minecraft.class_1657 player) {
        player.method_6025(healAmount);
        if (!cureHarmfulEffects) return;
        List<net.minecraft.class_1293> harmful = new ArrayList<>();
        for (net.minecraft.class_1293 effect : player.method_6026()) {
            if (effect.method_5579().method_18792() == net.minecraft.class_4081.field_18272) {
                harmful.add(effect);
            }
        }
        for (net.minecraft.class_1293 effect : harmful) {
            player.method_6016(effect.method_5579());
        }
    }
}
