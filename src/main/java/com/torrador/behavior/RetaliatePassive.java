package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.Retaliating;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.DizzyBirds;
import com.torrador.util.EndOfTick;
import com.torrador.util.MagmaShots;
import com.torrador.util.ReactionCharge;
import com.torrador.util.Riding;
import com.torrador.util.Targets;
import com.torrador.util.Teleport;
import com.torrador.util.TempBlocks;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1538;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

import org.joml.Vector3f;

/**
 * The "retaliate" passive: reacts to being attacked with a configurable effect.
 * <ul>
 *   <li><b>hitsRequired = 1</b> — every hit (subject to {@code chance}) triggers instantly.</li>
 *   <li><b>hitsRequired = N</b> — counts hits within {@code hitWindowTicks}; only the N-th triggers.</li>
 * </ul>
 *
 * Effects: lightning · ice_cage · flame · smoke · magma · poison · psychic · counter · thorns · spores · rage.
 * A {@code psychic} reaction can instead run as a high-charge vortex ({@code chargeEnabled}), handled by
 * {@link PsychicVortex}, or in headache mode ({@code escapeBelowLevel} and/or {@code burstHealth}), where
 * hits that cost health build up a headache until the blast fires and the Pokémon may flee.
 */
public final class RetaliatePassive implements PassiveBehavior, Retaliating {
    /** Maximum number of remembered attackers for {@code firstHitOnly}. */
    private static final int MEMORY = 32;

    /**
     * Constant names are matched against the "effect" parameter after upper-casing, so renaming a
     * constant changes which parameter value selects it.
     */
    private enum Effect {
        LIGHTNING, ICE_CAGE, FLAME, SMOKE, MAGMA, POISON, PSYCHIC, COUNTER, THORNS, SPORES, RAGE
    }

    /** Identity of the high-charge armor modifier. */
    private static final UUID CHARGE_UUID = UUID.fromString("db416aab-2c7d-4f88-8640-c54c549c229d");

    private final boolean chargeEnabled;
    private final Params sequenceParams;
    private PsychicVortex vortex;
    private final ReactionCharge charge;
    private final double armorPerHit, maxChargeArmor;
    private final float chargeBurstDamage;
    private final int recoveryTicks;

    private final Effect effect;
    private final double chance;
    private final boolean firstHitOnly;
    /** Dedup for "first hit per attacker": attacker uuid -> world time of the triggering hit. */
    private final Map<UUID, Long> handled = new LinkedHashMap<>();
    /**
     * One cooldown deadline shared by every path: instant effects, the living projectile and the
     * headache blast.
     */
    private long readyAt;
    private final int cooldownTicks;
    private final float damage;
    private final int fireSeconds;
    private final boolean realBolt;
    private final int durationTicks;
    private final int radius;
    private final double range;
    private final boolean playersOnly, wildOnly;
    private final class_2248 block;

    // hitsRequired: hits needed to trigger
    private final int hitsRequired;
    private final int hitWindowTicks;
    /**
     * One counter for all attackers, so hits from different sources add up towards hitsRequired.
     */
    private int hits;
    private long firstHitAt;
    /** Only attackers within this distance trigger it; 0 = any distance. */
    private final double contactRange;

    // smoke
    private final int blindSeconds;
    // magma
    private final int heatRadius;
    private final double shotSpeed;
    private final int leaveTicks;
    // poison
    private final int poisonSeconds, poisonAmplifier;
    private final double stunChance;
    private final int stunTicks;
    // psychic
    private final double burstRadius, knockback;
    private final int levitateTicks, nauseaTicks;
    private final boolean selfTeleport;
    private final double teleportMin, teleportMax;
    /** Fraction of max HP restored when the psychic blast does not make the Pokémon flee. */
    private final double healFraction;
    /** Pokémon level below which the psychic blast makes it flee; 0 = off. */
    private final int escapeBelowLevel;
    /** Own-health threshold (0..1) for the low-HP headache mode; 0 = not in this mode. */
    private final double burstHealth;
    private final double escapeTeleportMin, escapeTeleportMax;
    /** Hits within the window before the headache blast fires. */
    private final int headacheHits;
    /** A hit costing at least this HP fraction also fires the blast. */
    private final double heavyHitFraction;
    // its own health has fallen to this fraction ⇒ it flees instead of healing
    private final double fleeHealth;
    private final int fleeDelayTicks;
    private final int warnNauseaTicks;
    private final double launchUp;
    private final int xpMaxLevel;
    private final double knockbackMax, launchUpMax;
    private final double burstDamage, burstDamageMax;
    private final boolean slowFall;
    private final boolean dizzy;
    private final int burstTargets;
    /** Counter: share of the last hit's damage returned. */
    private final double counterFraction;
    // spores
    private final double sporeRadius;
    private final int sporeSeconds;
    private final double sleepChance;
    // rage
    private final int rageSeconds;
    private final double rageKnockback;

    /**
     * fleeAt of 0 means no flee is scheduled; while it is set, new headache hits are ignored.
     */
    private int ache;
    private long acheUntil, fleeAt;

    /**
     * @param p params: effect · chance · hitsRequired · hitWindowTicks · playersOnly · wildOnly
     *          + effect-specific ones (e.g. blindSeconds for smoke, heatRadius for magma)
     */
    public RetaliatePassive(Params p) {
        this.sequenceParams = p;
        this.chargeEnabled = p.getBoolean("chargeEnabled", false);
        // At most 20 charge hits. The window here is read raw, while the hit-count window below is
        // held to at least 20 ticks.
        this.charge = new ReactionCharge(Math.min(20, p.getInt("chargeHits", 6)),
                p.getInt("hitWindowTicks", 200));
        this.armorPerHit = Math.max(0, Math.min(4, p.getDouble("armorPerHit", 2.0)));
        this.maxChargeArmor = Math.max(0, Math.min(20, p.getDouble("maxChargeArmor", 10.0)));
        this.chargeBurstDamage = (float) Math.max(0, Math.min(20, p.getDouble("chargeBurstDamage", 4.0)));
        this.recoveryTicks = Math.max(20, Math.min(1200, p.getInt("recoveryTicks", 100)));
        Effect choice;
        try {
            // Upper-casing with Locale.ROOT keeps names such as "ice_cage" matching under locales
            // with special casing rules. Unknown names fall back to lightning.
            choice = Effect.valueOf(p.getString("effect", "lightning").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            choice = Effect.LIGHTNING;
        }
        this.effect = choice;
        // Not clamped: a roll at or above chance aborts, so 1.0 or more always fires and 0 or less
        // never does.
        this.chance = p.getDouble("chance", 1.0);
        this.firstHitOnly = p.getBoolean("firstHitOnly", false);
        // Zero is allowed and means no cooldown between triggers.
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 100));
        this.damage = (float) p.getDouble("damage", 6.0);
        this.fireSeconds = Math.max(1, p.getInt("fireSeconds", 6));
        this.realBolt = p.getBoolean("realBolt", false);
        this.durationTicks = Math.max(20, p.getInt("durationTicks", 100));
        // The cage footprint is 3x3 for radius 1 and 5x5 for radius 2.
        this.radius = Math.max(1, Math.min(2, p.getInt("radius", 1)));
        this.range = Math.max(4.0, p.getDouble("range", 32.0));
        this.playersOnly = p.getBoolean("playersOnly", true);
        this.wildOnly = p.getBoolean("wildOnly", true);
        // The default block depends on the effect, so effect must be resolved before this line.
        this.block = resolveBlock(p.getString("block",
                effect == Effect.MAGMA ? "minecraft:magma_block" : "minecraft:packed_ice"));
        this.hitsRequired = Math.max(1, p.getInt("hitsRequired", 1));
        // Windows under 20 ticks are raised to 20.
        this.hitWindowTicks = Math.max(20, p.getInt("hitWindowTicks", 200));
        this.contactRange = Math.max(0.0, p.getDouble("contactRange", 0.0));
        this.blindSeconds = Math.max(1, p.getInt("blindSeconds", 6));
        this.heatRadius = Math.max(0, Math.min(6, p.getInt("heatRadius", 0)));
        this.shotSpeed = Math.max(0.3, p.getDouble("shotSpeed", 0.8));
        this.leaveTicks = Math.max(0, p.getInt("leaveTicks", 100));
        this.poisonSeconds = Math.max(1, p.getInt("poisonSeconds", 6));
        this.poisonAmplifier = Math.max(0, Math.min(3, p.getInt("poisonAmplifier", 0)));
        this.stunChance = p.getDouble("stunChance", 0.25);
        this.stunTicks = Math.max(0, p.getInt("stunTicks", 40));
        this.burstRadius = Math.max(1.0, p.getDouble("burstRadius", 5.0));
        this.knockback = Math.max(0.0, p.getDouble("knockback", 1.2));
        this.levitateTicks = Math.max(0, p.getInt("levitateTicks", 30));
        this.nauseaTicks = Math.max(0, p.getInt("nauseaTicks", 100));
        this.selfTeleport = p.getBoolean("selfTeleport", true);
        this.teleportMin = p.getDouble("teleportMin", 5.0);
        this.teleportMax = p.getDouble("teleportMax", 10.0);
        this.healFraction = Math.max(0.0, Math.min(1.0, p.getDouble("healFraction", 0.25)));
        this.escapeBelowLevel = Math.max(0, p.getInt("escapeBelowLevel", 0));
        // Capped at 0.9; 0 turns off both the low-HP trigger and the tick backstop.
        this.burstHealth = Math.max(0.0, Math.min(0.9, p.getDouble("burstHealth", 0.0)));
        this.escapeTeleportMin = Math.max(4.0, p.getDouble("escapeTeleportMin", 12.0));
        // Keeps the escape distance span at least one block wide. Example: min 12 with max 5 gives
        // max 13.
        this.escapeTeleportMax = Math.max(escapeTeleportMin + 1.0, p.getDouble("escapeTeleportMax", 20.0));
        this.headacheHits = Math.max(1, Math.min(12, p.getInt("headacheHits", 4)));
        this.heavyHitFraction = Math.max(0.0, Math.min(1.0, p.getDouble("heavyHitFraction", 0.35)));
        this.fleeHealth = Math.max(0.0, Math.min(0.9, p.getDouble("fleeHealth", 0.20)));
        this.fleeDelayTicks = Math.max(0, Math.min(100, p.getInt("fleeDelayTicks", 15)));
        this.warnNauseaTicks = Math.max(0, p.getInt("warnNauseaTicks", 60));
        this.launchUp = Math.max(0.0, Math.min(1.6, p.getDouble("launchUp", 0.85)));
        this.xpMaxLevel = Math.max(0, p.getInt("xpMaxLevel", 0));
        // Knockback at full power is never below the base and is capped at 3.0 unless the base
        // itself is higher. Example: base 1.2 with 5 gives 3.0.
        this.knockbackMax = Math.max(knockback, Math.min(3.0, p.getDouble("knockbackMax", knockback)));
        this.launchUpMax = Math.max(launchUp, Math.min(1.6, p.getDouble("launchUpMax", launchUp)));
        this.burstDamage = Math.max(0.0, Math.min(20.0, p.getDouble("burstDamage", 0.0)));
        this.burstDamageMax = Math.max(burstDamage, Math.min(20.0, p.getDouble("burstDamageMax", burstDamage)));
        this.slowFall = p.getBoolean("slowFall", true);
        this.dizzy = p.getBoolean("dizzy", true);
        // The parameter key is "maxTargets". The cap includes the attacker.
        this.burstTargets = Math.max(1, Math.min(16, p.getInt("maxTargets", 8)));
        this.counterFraction = Math.max(0.0, Math.min(3.0, p.getDouble("counterFraction", 0.5)));
        this.sporeRadius = Math.max(1.0, p.getDouble("sporeRadius", 3.0));
        this.sporeSeconds = Math.max(1, p.getInt("sporeSeconds", 5));
        this.sleepChance = Math.max(0.0, Math.min(1.0, p.getDouble("sleepChance", 0.3)));
        this.rageSeconds = Math.max(1, p.getInt("rageSeconds", 15));
        this.rageKnockback = Math.max(0.0, p.getDouble("rageKnockback", 1.4));
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        // In charge mode all work happens on hits, through the vortex.
        if (effect == Effect.PSYCHIC && chargeEnabled) return;
        if (effect != Effect.PSYCHIC || !headacheMode()) return; // nothing to do outside headache mode
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        long now = level.method_8510();
        // The delayed flee scheduled by a fleeing blast.
        if (fleeAt > 0 && now >= fleeAt) {
            fleeAt = 0;
            flee(mob);
            return;
        }
        if (wildOnly && view.owned()) return; // owned Pokémon don't run the headache
        if (ache > 0) {
            if (now > acheUntil) ache = 0; // the headache passes
            else throb(level, mob);
        }
        // Backstop: while engaged and at or below burstHealth, the blast fires once off cooldown.
        if (burstHealth <= 0.0 || mob.method_5968() == null && !CsData.engaged(mob)) return;
        float hp = healthFraction(mob);
        // The backstop fires at most once per cooldown. burst() moves readyAt forward.
        if (now < readyAt || hp > burstHealth) return;
        // There is no heavy-hit flag here, so fleeing depends only on selfTeleport, health and
        // level.
        burst(level, mob, mob.method_5968(), shouldFlee(mob, hp, false));
    }

    /** True for the headache mode (level gate and/or low-HP threshold). */
    private boolean headacheMode() {
        return escapeBelowLevel > 0 || burstHealth > 0.0;
    }

    @Override
    public void onAttacked(class_1308 self, class_1309 source) {
        if (playersOnly && !(source instanceof class_1657)) return;
        // Spectator players never trigger anything, even when playersOnly is off.
        if (source instanceof class_1657 p && p.method_7325()) return;
        if (!(self.method_37908() instanceof class_3218 level)) return;
        if (wildOnly && self instanceof class_1321 pet && pet.method_6139() != null) return;
        // Squared distances avoid a square root. contactRange of 0 skips the second check.
        if (self.method_5858(source) > range * range) return;
        if (contactRange > 0 && self.method_5858(source) > contactRange * contactRange) return;

        // Living projectile from the sequence: fires only once the hit has actually cost health.
        if (sequenceParams.getBoolean("livingProjectile", false)) {
            if (level.method_8510() < readyAt) return; // on cooldown
            double before = CobblemonBridge.healthFraction(self);
            // Health is compared after the hit resolves, so a hit that was cancelled or absorbed
            // does nothing.
            EndOfTick.run(() -> {
                if (level.method_8510() < readyAt) return; // still on cooldown after the hit resolved
                if (CobblemonBridge.healthFraction(self) >= before) return;
                if (self.method_6051().method_43058() >= chance) return;
                // The cooldown starts only if a launch actually happened.
                if (LivingProjectile.launch(self, source, sequenceParams)) readyAt = level.method_8510() + cooldownTicks;
            });
            return;
        }
        // psychic as a HIGH-CHARGE attack: each hit taken feeds the vortex
        if (effect == Effect.PSYCHIC && chargeEnabled) {
            chargeHit(level, self, source);
            return;
        }
        if (effect == Effect.PSYCHIC && headacheMode()) {
            psychicByHealth(level, self, source);
            return;
        }
        long now = level.method_8510();
        if (now < readyAt) return;

        if (hitsRequired > 1) {
            // The window runs from the first counted hit and does not slide. Example: with 3
            // required and 200 ticks, hits at 0, 150 and 210 leave the count at 1, not 3.
            if (hits == 0 || now - firstHitAt > hitWindowTicks) { hits = 0; firstHitAt = now; }
            hits++;
            if (hits < hitsRequired) {
                // the intermediate hits don't fire the effect, they only show growing annoyance
                hint(level, self);
                if (effect == Effect.RAGE) annoyed(level, self);
                return;
            }
            hits = 0; // N reached → fires, counter resets
        }

        // This runs after the hit count is reached, so only a hit that would fire counts as an
        // attacker's first.
        if (firstHitOnly) {
            if (handled.containsKey(source.method_5667())) return;
            // LinkedHashMap keeps insertion order, so the oldest attacker is evicted once 32 are
            // remembered.
            if (handled.size() >= MEMORY) handled.remove(handled.keySet().iterator().next());
            handled.put(source.method_5667(), now);
        }
        // The attacker was already recorded above, so a first hit that loses this roll still uses
        // up that attacker's single trigger.
        if (self.method_6051().method_43058() >= chance) return;
        // Rejected before readyAt is set, so a magma trigger away from heat costs no cooldown.
        // heatRadius 0 skips the check.
        if (effect == Effect.MAGMA && heatRadius > 0 && !nearHeat(level, self.method_24515())) return;

        // The cooldown starts before the effect runs, so a trigger counts even if the effect
        // places or hits nothing.
        readyAt = now + cooldownTicks;
        InstinctEvents.action(self, "retaliate", () -> {
            Anim.play(self, effect == Effect.RAGE ? List.of("ci_rage",
                    "ci_retaliate", "ci_aggro") : List.of("ci_retaliate", "ci_aggro"));
            switch (effect) {
                case LIGHTNING -> lightning(level, source);
                case ICE_CAGE -> iceCage(level, self, source);
                case FLAME -> flame(level, source);
                case SMOKE -> smoke(level, self, source);
                case MAGMA -> magma(level, self, source);
                case POISON -> poison(level, source);
                case PSYCHIC -> psychic(level, self, source, false);
                case COUNTER -> counter(level, self, source);
                case THORNS -> thorns(level, self, source);
                case SPORES -> spores(level, self, source);
                case RAGE -> rage(level, self, source);
            }
        });
    }

    /**
     * High-charge psychic: each hit taken feeds the {@link PsychicVortex}, created on the first hit.
     * Skipped while ridden or battling, and for creative or spectator attackers.
     */
    private void chargeHit(class_3218 level, class_1308 self, class_1309 source) {
        if (Riding.isBusy(self) || CobblemonBridge.isBattling(self)) return; // no charging while ridden or battling
        // Creative and spectator attackers do not feed the charge.
        if (source instanceof class_1657 p && (p.method_7337() || p.method_7325())) return;
        // Created lazily from the full parameter set. remove() closes it and clears the field, so
        // a later hit builds a fresh one.
        if (vortex == null) vortex = new PsychicVortex(self, sequenceParams);
        vortex.hit(source, CobblemonBridge.healthFraction(self));
    }

    /** True while the mob carries the charge armor modifier. */
    public static boolean hasChargeArmor(class_1308 mob) {
        class_1324 armor = mob.method_5996(class_5134.field_23724);
        // The modifier is found by CHARGE_UUID alone, so anything adding it must use the same
        // constant.
        return armor != null && armor.method_6199(CHARGE_UUID) != null;
    }

    /** Removes the charge armor modifier. */
    public static void repairChargeArmor(class_1308 mob) {
        class_1324 armor = mob.method_5996(class_5134.field_23724);
        if (armor != null) armor.method_6200(CHARGE_UUID);
    }

    @Override
    public void remove(class_1308 mob) {
        // Clears the vortex and charge state first, then strips the armor modifier so none is left
        // on the mob.
        LivingProjectile.stopSource(mob);
        if (vortex != null) { vortex.close(); vortex = null; }
        charge.clear();
        repairChargeArmor(mob);
    }

    /**
     * Headache-mode psychic: after the hit resolves, only a real health loss counts. Each such hit
     * within {@code hitWindowTicks} raises the headache; the blast fires once {@code headacheHits}
     * is reached, on a heavy hit, or when health is at or below {@code burstHealth}.
     */
    private void psychicByHealth(class_3218 level, class_1308 self, class_1309 source) {
        // Early check so that hits during cooldown or a pending flee don't queue work.
        if (level.method_8510() < readyAt || fleeAt > 0) return; // on cooldown or already fleeing
        float before = healthFraction(self);
        EndOfTick.run(() -> {
            if (!self.method_5805() || self.method_31481()) return;
            // Checked again because several hits in one tick each queue a task. The first to burst
            // sets readyAt and the rest stop here.
            if (level.method_8510() < readyAt || fleeAt > 0) return; // concurrent bursts collapse
            float hp = healthFraction(self);
            float lost = before - hp;
            if (lost <= 0f) return;
            // The chance roll happens only after a real health loss is confirmed, so free hits
            // never use it up.
            if (self.method_6051().method_43058() >= chance) return;
            long now = level.method_8510();
            // Unlike hitsRequired, this window slides: every counted hit extends it by
            // hitWindowTicks from that hit.
            if (now > acheUntil) ache = 0; // the hits stopped coming — start over
            ache++;
            acheUntil = now + hitWindowTicks;
            boolean heavy = heavyHitFraction > 0 && lost >= heavyHitFraction;
            // Three triggers fire the blast: enough ache, a heavy hit, or health at or below
            // burstHealth.
            if (ache < headacheHits && !heavy && !(burstHealth > 0 && hp <= burstHealth)) {
                ache(level, self); // not yet: a headache cry instead
                return;
            }
            // A dead attacker is passed as null, so the blast still fires without an attacker
            // target.
            burst(level, self, source.method_5805() ? source : null, shouldFlee(self, hp, heavy));
        });
    }

    /**
     * Whether the psychic blast is followed by fleeing: a heavy hit, {@code selfTeleport}, health at or
     * below {@code fleeHealth}, or a Pokémon level below {@code escapeBelowLevel}.
     */
    private boolean shouldFlee(class_1308 self, float hp, boolean heavy) {
        // With selfTeleport on (the default), every headache blast ends in fleeing.
        return heavy || selfTeleport || hp <= fleeHealth
                || escapeBelowLevel > 0 && CobblemonBridge.level(self, 100) < escapeBelowLevel;
    }

    /** Fires the psychic blast, resetting the cooldown and the headache. */
    private void burst(class_3218 level, class_1308 self, class_1309 attacker, boolean flee) {
        readyAt = level.method_8510() + cooldownTicks;
        ache = 0;
        Anim.play(self, "ci_retaliate", "ci_aggro");
        psychic(level, self, attacker, flee);
    }

    /** Current health fraction: the entity's own, further capped by the bridged true value. */
    private static float healthFraction(class_1308 self) {
        // A max health of zero counts as full health rather than dividing by zero.
        float own = self.method_6063() > 0 ? self.method_6032() / self.method_6063() : 1f;
        // The lower of the two values is used, so either source can report damage.
        return Math.min(own, CobblemonBridge.healthFraction(self));
    }

    /**
     * Headache cry on a hit that doesn't fire the blast yet; particles and pitch grow with the
     * headache, and the last cry before the blast warns nearby players with nausea.
     */
    private void ache(class_3218 level, class_1308 self) {
        // The cry just before the blast. Example: headacheHits 4 makes ache 3 the last. With
        // headacheHits 1 this method is never reached.
        boolean last = ache >= headacheHits - 1;
        Anim.play(self, "ci_headache", "cry");
        // Grows with ache. Example: ache 3 gives 18 particles with a horizontal spread of 0.49.
        level.method_14199(PSYCHIC_DUST, self.method_23317(), self.method_23318() + self.method_17682() + 0.2,
                self.method_23321(), 6 * ache, 0.25 + 0.08 * ache, 0.15, 0.25 + 0.08 * ache, 0.0);
        level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                class_3417.field_26980, class_3419.field_15254, 0.6f + 0.1f * ache, 0.6f + 0.15f * ache);
        throb(level, self);
        if (!last) return;
        // the last warning: extra particles + nausea for nearby players
        level.method_14199(class_2398.field_11249, self.method_23317(), self.method_23318() + self.method_17682(),
                self.method_23321(), 12, 0.4, 0.3, 0.4, 0.05);
        if (warnNauseaTicks <= 0) return;
        // Only non-spectator players within burstRadius of the Pokémon are warned.
        for (class_1657 p : level.method_8390(class_1657.class, self.method_5829().method_1014(burstRadius),
                pl -> !pl.method_7325() && pl.method_5858(self) <= burstRadius * burstRadius)) {
            p.method_6092(new class_1293(class_1294.field_5916, warnNauseaTicks, 0));
        }
    }

    /** The periodic throb while the headache lasts; louder and higher as it grows. */
    private void throb(class_3218 level, class_1308 self) {
        // Scales from 0 to 1 as the headache builds. Example: headacheHits 4 gives ache/3. The
        // max(1, …) avoids dividing by zero when headacheHits is 1.
        float s = Math.min(1f, (float) ache / Math.max(1, headacheHits - 1));
        level.method_14199(PSYCHIC_DUST, self.method_23317(), self.method_23318() + self.method_17682() + 0.35,
                self.method_23321(), 1 + 3 * ache, 0.2 + 0.1 * ache, 0.1, 0.2 + 0.1 * ache, 0.0);
        level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                class_3417.field_38068, class_3419.field_15254, 0.35f + 0.6f * s, 1.3f + 0.4f * s);
    }

    /** Flees: drops the target, stops navigation and teleports away. */
    private void flee(class_1308 self) {
        // A blast that killed or removed the Pokémon cancels the flee.
        if (!self.method_5805() || self.method_31481()) return;
        Targets.clear(self);
        self.method_5942().method_6340();
        Teleport.away(self, escapeTeleportMin, escapeTeleportMax);
    }

    /** A psychic flinch on the hits before the required count. */
    private void hint(class_3218 level, class_1308 self) {
        if (effect != Effect.PSYCHIC) return;
        level.method_14199(PSYCHIC_DUST, self.method_23317(), self.method_23318() + self.method_17682() + 0.2,
                self.method_23321(), 4 * hits, 0.25, 0.15, 0.25, 0.0);
        level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                class_3417.field_26980, class_3419.field_15254, 0.6f, 0.6f + 0.2f * hits);
    }

    /** RAGE: angry particles and sound on the hits before the required count. */
    private void annoyed(class_3218 level, class_1308 self) {
        level.method_14199(class_2398.field_11231, self.method_23317(), self.method_23318() + self.method_17682() + 0.2,
                self.method_23321(), hits, 0.3, 0.1, 0.3, 0.0);
        level.method_14199(class_2398.field_11251, self.method_23317(), self.method_23318() + self.method_17682(),
                self.method_23321(), 2 * hits, 0.3, 0.1, 0.3, 0.01);
        level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                class_3417.field_14822, class_3419.field_15251, 0.4f, 0.8f + 0.1f * hits);
    }

    /**
     * RAGE: knocks back the attacker and nearby players, buffs itself for {@code rageSeconds} and
     * targets the attacker if it is still alive.
     */
    private void rage(class_3218 level, class_1308 self, class_1309 attacker) {
        level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                class_3417.field_14733, class_3419.field_15251, 1.2f, 0.9f);
        level.method_14199(class_2398.field_11231, self.method_23317(), self.method_23318() + self.method_17682() + 0.3,
                self.method_23321(), 8, 0.5, 0.2, 0.5, 0.0);
        level.method_14199(class_2398.field_11236, self.method_23317(), self.method_23318() + 0.3,
                self.method_23321(), 2, 0.4, 0.1, 0.4, 0.0);
        for (class_1309 e : level.method_8390(class_1309.class, self.method_5829().method_1014(3.0),
                e -> e != self && (e == attacker || e instanceof class_1657 p && !p.method_7325()))) {
            // The direction argument points from the entity towards this Pokémon.
            e.method_6005(rageKnockback, self.method_23317() - e.method_23317(),
                    self.method_23321() - e.method_23321());
            e.field_6037 = true;
        }
        // Seconds to ticks. Example: 15 s gives 300 ticks. Amplifier 1 below is the second level.
        int dt = rageSeconds * 20;
        self.method_6092(new class_1293(class_1294.field_5910, dt, 1));
        self.method_6092(new class_1293(class_1294.field_5904, dt, 0));
        // A dead attacker is not set as the target.
        if (attacker.method_5805()) Targets.set(self, attacker);
    }

    private void lightning(class_3218 level, class_1309 target) {
        class_1538 bolt = class_1299.field_6112.method_5883(level);
        // If creating the bolt fails, the direct damage below still applies when realBolt is off.
        if (bolt != null) {
            bolt.method_29495(class_243.method_24955(target.method_24515()));
            // The bolt gets !realBolt. In that case the damage comes from the direct hit below,
            // not from the bolt.
            bolt.method_29498(!realBolt);
            level.method_8649(bolt);
        }
        if (!realBolt) target.method_5643(level.method_48963().method_48809(), damage);
    }

    private void iceCage(class_3218 level, class_1308 self, class_1309 target) {
        class_2338 at = target.method_24515();
        class_2680 state = block.method_9564();
        int placed = 0;
        // At least 3 layers, and one more than the target's rounded-up height. Example: 1.8 gives
        // 3 and 2.9 gives 4. Radius 1 with 3 layers tries 27 positions.
        int height = Math.max(3, (int) Math.ceil(target.method_17682()) + 1); // tall enough to cover the target
        for (int y = 0; y < height; ++y)
            for (int dx = -radius; dx <= radius; ++dx)
                for (int dz = -radius; dz <= radius; ++dz)
                    if (TempBlocks.place(level, at.method_10069(dx, y, dz), state, durationTicks, self)) placed++;
        // If no block could be placed, the target is neither stopped nor chilled.
        if (placed == 0) return;
        // Stop the target inside the cage.
        target.method_18799(class_243.field_1353);
        target.field_6037 = true;
        // Adds 60 to whatever value it already had.
        target.method_32317(target.method_32315() + 60); // extra freezing ticks
        level.method_14199(class_2398.field_28013, target.method_23317(), target.method_23318() + 1.0,
                target.method_23321(), 40, 0.8, 0.9, 0.8, 0.05);
        level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                class_3417.field_14843, class_3419.field_15251, 1.0f, 0.6f);
        level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                class_3417.field_27851, class_3419.field_15251, 1.0f, 0.8f);
    }

    private void flame(class_3218 level, class_1309 target) {
        target.method_5639(fireSeconds);
        level.method_14199(class_2398.field_11240, target.method_23317(), target.method_23318() + 1.0,
                target.method_23321(), 40, 0.5, 0.8, 0.5, 0.08);
        level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                class_3417.field_14970, class_3419.field_15251, 1.0f, 0.8f);
    }

    private void smoke(class_3218 level, class_1308 self, class_1309 target) {
        target.method_6092(new class_1293(class_1294.field_5919, blindSeconds * 20, 0));
        // The smoke cloud sits midway between the Pokémon and the attacker.
        double cx = (self.method_23317() + target.method_23317()) * 0.5;
        double cz = (self.method_23321() + target.method_23321()) * 0.5;
        level.method_14199(class_2398.field_11237, cx, target.method_23318() + 1.0, cz, 40, 1.0, 0.6, 1.0, 0.02);
        level.method_14199(class_2398.field_11233, target.method_23317(), target.method_23320(), target.method_23321(), 20, 0.4, 0.3, 0.4, 0.02);
        level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                class_3417.field_15102, class_3419.field_15251, 1.0f, 0.5f);
    }

    private void magma(class_3218 level, class_1308 self, class_1309 target) {
        // Uses the resolved block, which defaults to a magma block for this effect, together with
        // the shared damage and fireSeconds.
        MagmaShots.launch(level, self, target, block.method_9564(), shotSpeed, damage, fireSeconds, leaveTicks);
    }

    private void poison(class_3218 level, class_1309 target) {
        target.method_6092(new class_1293(class_1294.field_5899, poisonSeconds * 20, poisonAmplifier));
        // The stun roll uses the target's own random source. stunTicks 0 turns it off.
        if (stunTicks > 0 && target.method_6051().method_43058() < stunChance) {
            // stun = heavy slow + mining-fatigue so it can do little more than stand until it lapses
            target.method_6092(new class_1293(class_1294.field_5909, stunTicks, 3)); // Slowness IV
            target.method_6092(new class_1293(class_1294.field_5901, stunTicks, 2)); // Mining Fatigue III
        }
        level.method_14199(POISON_DUST, target.method_23317(), target.method_23318() + target.method_17682() * 0.6,
                target.method_23321(), 16, 0.35, 0.4, 0.35, 0.0);
        level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                class_3417.field_15148, class_3419.field_15251, 0.8f, 0.7f);
    }

    /**
     * Counter: records the mob's health when the hit lands and, once the hit resolves, returns
     * {@code counterFraction} of what was actually lost to the attacker, if it is still alive and
     * in the same level. Hits that cost no health reflect nothing.
     */
    private void counter(class_3218 level, class_1308 self, class_1309 source) {
        // Health is read before the hit lands. A kill counts as losing all remaining health.
        float hp0 = self.method_6032();
        EndOfTick.run(() -> {
            // Nothing is reflected if the attacker died or changed level before the end of the
            // tick.
            if (source.method_5805() && source.method_37908() == self.method_37908()) {
                float hp1 = self.method_5805() ? self.method_6032() : 0f;
                float lost = hp0 - hp1;
                if (lost <= 0) return; // nothing was lost — nothing to bounce
                // Example: from 20 down to 14 with counterFraction 0.5 returns 3.
                source.method_5643(level.method_48963().method_48812(self),
                        (float) (lost * counterFraction));
                level.method_14199(class_2398.field_11208, source.method_23317(),
                        source.method_23318() + source.method_17682() * 0.6, source.method_23321(),
                        14, 0.3, 0.4, 0.3, 0.1);
                level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                        class_3417.field_15150, class_3419.field_15251, 1.0f, 0.8f);
            }
        });
    }

    /** Thorns: flat {@code damage} back to the attacker. */
    private void thorns(class_3218 level, class_1308 self, class_1309 source) {
        // Flat damage, whatever the hit cost.
        source.method_5643(level.method_48963().method_48818(self), damage);
        level.method_14199(class_2398.field_11205, source.method_23317(),
                source.method_23318() + source.method_17682() * 0.6, source.method_23321(), 10, 0.3, 0.3, 0.3, 0.2);
        level.method_43128(null, source.method_23317(), source.method_23318(), source.method_23321(),
                class_3417.field_14663, class_3419.field_15251, 0.9f, 1.0f);
    }

    /**
     * Spores: a cloud around the Pokémon. Non-creative players within {@code sporeRadius}, and the
     * attacker within a wider reach, are slowed for {@code sporeSeconds}; with {@code sleepChance}
     * they fall asleep instead (heavy slowness, brief blindness, mining fatigue).
     */
    private void spores(class_3218 level, class_1308 self, class_1309 attacker) {
        double cx = self.method_23317(), cy = self.method_23318() + self.method_17682() * 0.5, cz = self.method_23321();
        level.method_14199(SPORE_DUST, cx, cy, cz, 60, sporeRadius * 0.5, 0.6, sporeRadius * 0.5, 0.0);
        level.method_14199(class_2398.field_28803, cx, cy, cz, 30, sporeRadius * 0.5, 0.6, sporeRadius * 0.5, 0.0);
        level.method_43128(null, cx, cy, cz, class_3417.field_28610, class_3419.field_15251, 1.0f, 0.6f);
        level.method_43128(null, cx, cy, cz, class_3417.field_15074, class_3419.field_15251, 0.6f, 1.6f);
        // A set, so an attacker who is also a nearby player is affected only once.
        Set<class_1309> victims = new LinkedHashSet<>();
        for (class_1657 p : level.method_8390(class_1657.class, self.method_5829().method_1014(sporeRadius),
                pl -> !pl.method_7325() && !pl.method_7337() && pl.method_5858(self) <= sporeRadius * sporeRadius)) {
            victims.add(p);
        }
        // Comparing squared distance with twice sporeRadius squared gives a reach of sporeRadius ×
        // √2. Example: 3 gives about 4.24. The attacker is added even if in creative mode.
        if (attacker.method_5858(self) <= sporeRadius * sporeRadius * 2) victims.add(attacker);
        for (class_1309 v : victims) {
            int dt = sporeSeconds * 20;
            if (v.method_6051().method_43058() < sleepChance) {
                // deep sleep: nearly frozen in place
                v.method_6092(new class_1293(class_1294.field_5909, dt, 4));
                // Blindness is capped at 60 ticks, however long the sleep lasts.
                v.method_6092(new class_1293(class_1294.field_5919, Math.min(dt, 60), 0));
                v.method_6092(new class_1293(class_1294.field_5901, dt, 2));
            } else {
                v.method_6092(new class_1293(class_1294.field_5909, dt, 1));
            }
        }
    }

    /**
     * Psychic burst: rings of dust and a sound at the centre, then the attacker (within range) and
     * players, mobs hunting this Pokémon and Pokémon inside {@code burstRadius} are hurt, launched,
     * levitated, made nauseous and stunned, up to {@code maxTargets}. Afterwards it either flees or
     * heals (and optionally teleports away).
     */
    private void psychic(class_3218 level, class_1308 self, class_1309 attacker, boolean flee) {
        double x = self.method_23317(), y = self.method_23318() + self.method_17682() * 0.5, z = self.method_23321();

        // three rings of dust at rising radii
        for (int ring = 1; ring <= 3; ring++) {
            // Example: burstRadius 6 gives rings at 2, 4 and 6, each with 16 points 22.5° apart.
            double r = burstRadius * ring / 3.0;
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2 * i / 16;
                level.method_14199(PSYCHIC_DUST, x + Math.cos(a) * r, y, z + Math.sin(a) * r, 1, 0.0, 0.1, 0.0, 0.0);
            }
        }

        // the blast at the centre
        level.method_14199(class_2398.field_11249, x, y, z, 30, 0.6, 0.6, 0.6, 0.2);
        level.method_14199(class_2398.field_38908, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        level.method_43128(null, x, y, z, class_3417.field_14858, class_3419.field_15251, 1.2f, 0.7f);
        level.method_43128(null, x, y, z, class_3417.field_14545, class_3419.field_15251, 1.0f, 1.4f);
        level.method_43128(null, x, y, z, class_3417.field_38830, class_3419.field_15251, 0.5f, 1.8f);

        // Insertion order puts the attacker first, so it keeps its place even when the cap is 1.
        Set<class_1309> targets = new LinkedHashSet<>();
        // the attacker counts whenever it is within range, even outside the burst radius
        if (attacker != null && attacker.method_5805() && attacker.method_5858(self) <= range * range) {
            targets.add(attacker);
        }
        for (class_1309 e : level.method_18467(class_1309.class, self.method_5829().method_1014(burstRadius))) {
            // The cap counts the attacker already added.
            if (targets.size() >= burstTargets) break;
            if (e == self || e.method_5858(self) > burstRadius * burstRadius) continue;
            if (e instanceof class_1531) continue; // armor stands are ignored
            // A player who is not a spectator, or a mob whose target is this Pokémon. Other
            // Pokémon are taken even if not hostile.
            boolean isHostile = e instanceof class_1657 p && !p.method_7325()
                    || e instanceof class_1308 m && m.method_5968() == self;
            if (!(isHostile || CobblemonBridge.isPokemon(e))) continue;
            targets.add(e);
        }
        for (class_1309 e : targets) {
            hurtByBurst(level, e);
            launch(self, e);
            if (levitateTicks > 0) e.method_6092(new class_1293(class_1294.field_5902, levitateTicks, 0));
            if (nauseaTicks > 0 && e instanceof class_1657) e.method_6092(new class_1293(class_1294.field_5916, nauseaTicks, 0));
            // The same stunTicks also controls the poison stun.
            if (stunTicks <= 0) {
                continue;
            }
            if (dizzy) {
                // With the defaults, 20 + 30 + 40 gives 90 ticks.
                DizzyBirds.stun(e, 20 + levitateTicks + stunTicks);
            } else {
                e.method_6092(new class_1293(class_1294.field_5909, 20 + levitateTicks + stunTicks, 3));
            }
        }
        if (flee) {
            // drop the target and stop, then flee after fleeDelayTicks (immediately if 0)
            Targets.clear(self);
            self.method_5942().method_6340();
            // At least one tick ahead, so fleeAt stays non-zero and blocks new headache bursts
            // until tick() runs the flee.
            fleeAt = level.method_8510() + Math.max(1, fleeDelayTicks);
            // With no delay, the flee runs right away and nothing stays scheduled.
            if (fleeDelayTicks <= 0) { fleeAt = 0; flee(self); }
        } else {
            // heal through the bridge if possible, otherwise the entity's own health
            if (healFraction > 0.0 && !CobblemonBridge.healPokemon(self, healFraction, false)
                    && self.method_6032() < self.method_6063()) {
                self.method_6025(self.method_6063() * (float) healFraction);
            }
            // In headache mode selfTeleport already leads to fleeing, so it does not teleport
            // again here.
            if (selfTeleport && !headacheMode()) Teleport.away(self, teleportMin, teleportMax);
        }
    }

    /** 0..1 power read off the victim's XP level (players only); 0 for everything else. */
    private double power(class_1309 e) {
        if (xpMaxLevel > 0 && e instanceof class_1657 p) {
            // Example: xpMaxLevel 30 with level 15 gives 0.5. Levels above the maximum are held at
            // 1.
            return Math.max(0, Math.min(1, p.field_7520 / (double) xpMaxLevel));
        }
        return 0;
    }

    /**
     * Burst damage to non-creative players: from {@code burstDamage} to {@code burstDamageMax} with the
     * victim's power; other entities take none.
     */
    private void hurtByBurst(class_3218 level, class_1309 e) {
        // burstDamageMax is never below burstDamage, so this being 0 means both are 0.
        if (burstDamageMax <= 0) return; // off
        if (!(e instanceof class_1657 p) || p.method_7337()) return;
        // Example: from 2 to 10 with power 0.5 gives 6.
        float dmg = (float) (burstDamage + (burstDamageMax - burstDamage) * power(e));
        // never kills: leaves at least half a heart
        dmg = Math.min(dmg, p.method_6032() + p.method_6067() - 1f);
        if (dmg > 0) p.method_5643(level.method_48963().method_48831(), dmg);
    }

    /**
     * Throws {@code e} away from the blast: horizontal push strongest near the centre, knockback and
     * lift scaled by power; resets fall distance.
     */
    private void launch(class_1308 self, class_1309 e) {
        double dx = e.method_23317() - self.method_23317();
        double dz = e.method_23321() - self.method_23321();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // An entity directly on top of the Pokémon is pushed in a random direction instead of
        // dividing by zero.
        if (dist < 0.001) {
            double a = self.method_6051().method_43058() * Math.PI * 2;
            dx = Math.cos(a); dz = Math.sin(a); dist = 1.0;
        }
        // 1.0 at the centre, falling to 0.5 at burstRadius and beyond. Example: half of
        // burstRadius gives 0.75.
        double near = 1.0 - 0.5 * Math.min(1.0, dist / burstRadius);
        double f = power(e);
        double horiz = (knockback + (knockbackMax - knockback) * f) * near;
        double lift = launchUp + (launchUpMax - launchUp) * f;
        // The extra 0.1 gives every target a little lift, even when launchUp is 0.
        e.method_18800(dx / dist * horiz, lift * near + 0.1, dz / dist * horiz);
        e.field_6007 = true;   // velocity takes hold on living targets too
        e.field_6037 = true;
        e.field_6017 = 0;      // reset fall distance
        // slow falling for the way down
        if (slowFall && launchUp > 0) e.method_6092(new class_1293(class_1294.field_5906, 40, 0));
    }

    private boolean nearHeat(class_3218 level, class_2338 center) {
        // Scans the (2r+1)^3 cube around the mob for lava or a heat block in loaded chunks.
        for (class_2338 p : class_2338.method_10097(center.method_10069(-heatRadius, -heatRadius, -heatRadius),
                center.method_10069(heatRadius, heatRadius, heatRadius))) {
            // Positions that are not loaded are skipped. Example: heatRadius 6 checks 13³ = 2197
            // positions per hit.
            if (!level.method_22340(p)) continue;
            if (level.method_8316(p).method_15767(class_3486.field_15518)
                    || level.method_8320(p).method_27852(class_2246.field_10092)) return true;
        }
        return false;
    }

    // ----- themed particles (dust: color + size) -----
    /** Blue-violet flecks for the psychic blast/cry. */
    private static final class_2390 PSYCHIC_DUST = new class_2390(new Vector3f(0.62f, 0.25f, 0.95f), 1.4f);
    /** Sickly purple motes for the poison sting. */
    private static final class_2390 POISON_DUST = new class_2390(new Vector3f(0.55f, 0.15f, 0.70f), 1.0f);
    /** Pale pollen for the spore cloud. */
    private static final class_2390 SPORE_DUST = new class_2390(new Vector3f(0.85f, 0.78f, 0.45f), 1.2f);

    private static class_2248 resolveBlock(String id) {
        // A null parse result takes the fallback below.
        class_2960 rl = class_2960.method_12829(id);
        class_2248 b = (rl == null) ? null
                : class_7923.field_41175.method_17966(rl).orElse(null);
        // A missing or invalid id, or one that resolves to class_2246.field_10124, falls back to
        // class_2246.field_10225.
        return (b == null || b == class_2246.field_10124) ? class_2246.field_10225 : b;
    }
}
