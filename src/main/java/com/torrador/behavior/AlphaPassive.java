/*
 * Decides once per instance whether a wild mob is an alpha, either from an existing tag or
 * persisted roll marker or by a single roll against a per-species or default chance. A winning
 * roll tags the mob, stores its prior scale and enlarges it. Every later tick on an alpha applies
 * a health modifier once. When a player is within playerRange, it also draws a dust aura and,
 * unless battling, steers up to maxFollowers nearby free same-species mobs onto a ring around it.
 * Outgoing damage is scaled statically through scaleDamage, which finds the attacker's tracked
 * instances of this behaviour. remove strips the health modifier again.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.Dormancy;
import com.torrador.core.GoalAccess;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.RestGate;
import com.torrador.platform.Platform;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1352;
import net.minecraft.class_1355;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * A rare, stamped wild individual that is bigger, tougher and pack-leading. The stamp is
 * the {@code torrador.alpha} scoreboard tag, so other behaviours can answer "is
 * this an alpha?" with a single predicate ({@link #isAlpha}) instead of reconstructing the
 * roll.
 *
 * <p>Followers are moved by navigation only, never by targeting (see {@link #lead}).
 */
public final class AlphaPassive implements PassiveBehavior {
    public static final String TAG = "torrador.alpha";

    /**
     * Persistent flag written before the roll, so a failed roll is not repeated after a reload.
     */
    private static final String ROLLED = "torrador_alpha_rolled";
    /** The scale before it was multiplied. */
    private static final String BASE_SCALE = "torrador_alpha_base_scale";
    /**
     * A fixed modifier id lets the health boost be found, replaced and removed instead of
     * stacking.
     */
    private static final UUID HEALTH_ID = UUID.fromString("7a1f3c2e-41b5-4d8e-9c6a-1e2f3a4b5c60");
    /** Deep red dust for the aura. */
    private static final class_2390 AURA = new class_2390(new Vector3f(0.95F, 0.12F, 0.08F), 1.4F);

    private final boolean wildOnly;
    private final double chance;
    /**
     * Normalised species id to a chance clamped to [0, 1]; empty when the param is missing or not
     * an object.
     */
    private final Map<String, Double> speciesChance;
    private final float scale;
    private final double healthMultiplier;
    private final double damageMultiplier;
    private final boolean aura;
    private final double playerRange;
    private final double followRadius;
    private final double followDistance;
    private final int maxFollowers;
    private final double followSpeed;

    /**
     * Stays false for owned mobs and mobs without species ids, so decide runs again on each tick
     * until one of those changes.
     */
    private boolean decided;
    private boolean alpha;
    private boolean healthApplied;

    /**
     * All numeric params are clamped: chance to [0, 1], scale to [1, 3] (so 5 becomes 3), both
     * multipliers to at least 1, and ranges, follow distance and follow speed to fixed minimums.
     */
    public AlphaPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = clamp01(params.getDouble("chance", 0.03));
        this.speciesChance = readChances(params.raw().get("speciesChance"));
        this.scale = (float) Math.max(1.0, Math.min(3.0, params.getDouble("scale", 1.5)));
        this.healthMultiplier = Math.max(1.0, params.getDouble("healthMultiplier", 2.0));
        this.damageMultiplier = Math.max(1.0, params.getDouble("damageMultiplier", 1.5));
        this.aura = params.getBoolean("aura", true);
        this.playerRange = Math.max(8.0, params.getDouble("playerRange", 40.0));
        this.followRadius = Math.max(4.0, params.getDouble("followRadius", 20.0));
        this.followDistance = Math.max(2.0, params.getDouble("followDistance", 6.0));
        this.maxFollowers = Math.max(0, params.getInt("maxFollowers", 4));
        this.followSpeed = Math.max(0.3, params.getDouble("followSpeed", 1.0));
    }

    /** The public predicate other behaviours query. */
    public static boolean isAlpha(class_1297 entity) {
        return entity != null && entity.method_5752().contains(TAG);
    }

    /**
     * The outgoing damage buff: only damage dealt by an alpha-tagged mob is scaled, using
     * the multiplier of its active alpha behaviour.
     */
    public static float scaleDamage(class_1309 victim, class_1282 source, float amount) {
        // Zero or negative amounts pass through unchanged.
        if (amount <= 0.0F) return amount;
        if (!(source.method_5529() instanceof class_1308 attacker) || !isAlpha(attacker)) return amount;
        // The first instance whose alpha flag is set supplies the multiplier, so 4 damage becomes
        // 6 with the default 1.5. A tagged mob whose instances have not yet decided deals normal
        // damage.
        for (AlphaPassive own : BehaviorTracker.passivesOf(attacker, AlphaPassive.class)) {
            if (own.alpha) return (float) (amount * own.damageMultiplier);
        }
        return amount;
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;

        if (!decided) decide(mob, view);
        if (!alpha) return;
        // With wildOnly, an alpha that becomes owned keeps its tag but gets no health application,
        // aura or followers from here on.
        if (wildOnly && view.owned()) return;

        // Safe to call every tick; the healthApplied flag makes it apply once per instance.
        applyHealth(mob);

        // Everything below is ambient flourish: skip it while no player is near.
        if (Players.nearest(mob, playerRange) == null) return;

        if (aura) aura(level, mob);
        if (maxFollowers > 0 && !CobblemonBridge.isBattling(mob)) lead(level, mob, view);
    }

    private void decide(class_1308 mob, PokemonView view) {
        class_2487 data = Platform.persistentData(mob);

        // An existing stamp or roll marker survives reloads, so the dice are rolled only once.
        if (mob.method_5752().contains(TAG)) {
            decided = true;
            alpha = true;
            return;
        }
        // A roll marker without the tag means the mob rolled and lost, so it is settled as a
        // non-alpha.
        if (data.method_10577(ROLLED)) {
            decided = true;
            return;
        }

        // Owned mobs and mobs without species ids stay undecided and are not rolled.
        if (view.owned()) return;
        Set<String> ids = view.ids();
        if (ids.isEmpty()) return;
        decided = true;
        // The marker is saved before rolling, so a losing roll is final too.
        data.method_10556(ROLLED, true);
        // With the default chance 0.03, a roll of 0.5 returns here and leaves the mob ordinary.
        if (mob.method_6051().method_43058() >= chanceFor(ids)) return;

        alpha = true;
        mob.method_5780(TAG);
        // The current scale, with 1.0 as the fallback, is persisted under BASE_SCALE before
        // multiplying, so a base of 1.0 becomes 1.5 by default.
        float base = (float) CobblemonBridge.scale(mob, 1.0);
        data.method_10548(BASE_SCALE, base);
        CobblemonBridge.setScale(mob, base * scale);
    }

    private double chanceFor(Set<String> ids) {
        // The first id in the set's iteration order that has an override wins; if none does, the
        // default chance is used.
        for (String id : ids) {
            Double override = speciesChance.get(id);
            if (override != null) return override;
        }
        return chance;
    }

    private void applyHealth(class_1308 mob) {
        if (healthApplied) return;
        class_1324 health = mob.method_5996(class_5134.field_23716);
        // Without the attribute, healthApplied stays false and this is retried on the next tick.
        if (health == null) return;
        // A mob at full health is topped up to the raised maximum.
        boolean full = mob.method_6032() >= mob.method_6063() - 0.01F;
        // Removing any existing copy first means re-adding never clashes with the same id.
        if (health.method_6199(HEALTH_ID) != null) health.method_6200(HEALTH_ID);
        // The modifier amount is the multiplier minus one, so the default 2.0 adds 1.0.
        health.method_26835(new class_1322(HEALTH_ID, "torrador:alpha_health",
            healthMultiplier - 1.0, class_1322.class_1323.field_6331));
        // Healing runs after the modifier is added, so a full-health mob ends at the new maximum;
        // a damaged one keeps its current health.
        if (full) mob.method_6033(mob.method_6063());
        healthApplied = true;
    }

    private static void aura(class_3218 level, class_1308 mob) {
        // For a mob 1.0 wide the ring radius is 0.9.
        double radius = mob.method_17681() * 0.6 + 0.3;
        double y = mob.method_23318() + 0.1;
        // Ten particles, 36 degrees apart, form a ring just above the feet; a second burst of four
        // fills the body at 60% of its height.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * 2.0 * i / 10.0;
            level.method_14199(AURA, mob.method_23317() + Math.cos(angle) * radius, y,
                mob.method_23321() + Math.sin(angle) * radius, 1, 0.0, 0.05, 0.0, 0.0);
        }
        level.method_14199(AURA, mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.6,
            mob.method_23321(), 4, mob.method_17681() * 0.35, mob.method_17682() * 0.3,
            mob.method_17681() * 0.35, 0.0);
    }

    private void lead(class_3218 level, class_1308 alphaMob, PokemonView view) {
        // Nearby free, wild, same-species mobs are walked to a ring around the alpha by
        // navigation; they are never given a target.
        Set<String> ids = view.ids();
        // Candidates must be alive, untargeted, not alphas, not busy riding, not owned or
        // battling, free, and share a species id with the alpha.
        List<class_1314> followers = level.method_8390(class_1314.class,
            alphaMob.method_5829().method_1014(followRadius), other ->
                other != alphaMob && other.method_5805() && !isAlpha(other)
                    && other.method_5968() == null && !Riding.isBusy(other)
                    && !CobblemonBridge.isOwned(other) && !CobblemonBridge.isBattling(other)
                    && free(other)
                    && sharesSpecies(ids, CobblemonBridge.speciesIds(other)));
        // Sorting nearest first means the maxFollowers cap keeps the closest candidates.
        followers.sort(Comparator.comparingDouble(o -> o.method_5858(alphaMob)));

        class_243 anchor = alphaMob.method_19538();
        for (int i = 0; i < Math.min(maxFollowers, followers.size()); i++) {
            class_1314 other = followers.get(i);
            // Followers already within followDistance are left alone; with the default 6 that is a
            // squared distance of 36.
            if (other.method_5858(alphaMob) <= followDistance * followDistance) continue;
            if (!other.method_5942().method_6357()) continue;
            // Each follower gets its own slot on the ring, spread by index.
            double angle = Math.PI * 2.0 * i / Math.max(1, maxFollowers);
            // The ring radius is half of followDistance, but at least 2, so the default gives 3,
            // inside the distance that stops further steering.
            double radius = Math.max(2.0, followDistance * 0.5);
            // Targets keep the alpha's own y and leave vertical routing to navigation.
            other.method_5942().method_6337(anchor.field_1352 + Math.cos(angle) * radius, anchor.field_1351,
                anchor.field_1350 + Math.sin(angle) * radius, followSpeed);
        }
    }

    /**
     * A mob is free when it is not resting, not dormant, not ridden or riding, and none of
     * this mod's goals on it is currently running.
     */
    private static boolean free(class_1314 mob) {
        if (RestGate.blocked(mob)) return false;
        if (Dormancy.isDormant(mob)) return false;
        if (mob.field_5960 || mob.method_5765()) return false;
        // A mob with none of this mod's goals cannot be running one, so the selector lookup is
        // skipped.
        List<class_1352> ours = BehaviorTracker.goalsOf(mob);
        if (ours.isEmpty()) return true;
        class_1355 selector = GoalAccess.goals(mob);
        // A missing selector counts as free; otherwise any running entry whose wrapped goal is one
        // of ours marks the mob busy.
        return selector == null || selector.method_35115().stream()
            .noneMatch(goal -> goal.method_19056()
                && ours.contains(goal.method_19058()));
    }

    private static boolean sharesSpecies(Set<String> ours, Set<String> theirs) {
        for (String id : theirs) {
            if (ours.contains(id)) return true;
        }
        return false;
    }

    @Override
    public void remove(class_1308 mob) {
        // Current health is clamped down only when the modifier was present and its removal
        // lowered the maximum.
        class_1324 health = mob.method_5996(class_5134.field_23716);
        if (health != null && health.method_6199(HEALTH_ID) != null) {
            health.method_6200(HEALTH_ID);
            if (mob.method_6032() > mob.method_6063()) mob.method_6033(mob.method_6063());
        }
        // Resetting the flag lets applyHealth add the modifier again if this instance ticks later.
        healthApplied = false;
    }

    private static Map<String, Double> readChances(JsonElement element) {
        // A missing or non-object element yields an empty immutable map.
        if (element == null || !element.isJsonObject()) return java.util.Map.of();
        JsonObject object = element.getAsJsonObject();
        HashMap<String, Double> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Non-numeric values are skipped; keys that normalise to null are dropped, and values
            // are clamped to [0, 1].
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isNumber()) continue;
            String id = CobblemonBridge.normalise(entry.getKey());
            if (id != null) out.put(id, clamp01(entry.getValue().getAsDouble()));
        }
        // The result is an immutable copy, so the map kept in the field cannot be changed later.
        return java.util.Map.copyOf(out);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
