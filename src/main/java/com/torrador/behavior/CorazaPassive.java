/*
 * Gives a mob a stacking damage reduction while it knows one of the required moves, harden by
 * default. After each covered hit, hit() adds a stack to a per-instance DefenseCharge and plays
 * effects. The static reduce(), given the target, damage source and amount, finds every
 * CorazaPassive attached to the mob and applies the strongest reduction, which grows linearly with
 * stacks. When the mob stops qualifying, tick() and reduce() clear the charge and overlay through
 * remove(). supported() reports whether a Forge or NeoForge loader is present.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.Exclusions;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.platform.Platform;
import com.torrador.util.Anim;
import com.torrador.util.DefenseCharge;
import com.torrador.util.Riding;
import com.torrador.util.VisualState;

import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;

public final class CorazaPassive implements PassiveBehavior {

    /**
     * Ownership checks use this constructor-supplied view, not the one passed to tick.
     */
    private final PokemonView view;
    private final boolean wildOnly;
    private final Set<String> required;
    private final DefenseCharge charge;
    /**
     * Clamped to 1..20; it is the stack count at which the full reduction applies.
     */
    private final int maximum;
    /**
     * Clamped to [0, 0.9]; a non-finite value falls back to 0.9.
     */
    private final double reduction;
    /**
     * Clamped to [0.001, 1]; a non-finite value falls back to 0.05. It is handed to
     * DefenseCharge.damage along with the winning reduction.
     */
    private final float minDamage;
    /**
     * Private identity key for the overlay, so removeOverlay removes only this passive's flash.
     */
    private final Object flash = new Object();

    public CorazaPassive(PokemonView view, Params params) {
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        // An empty or missing list means harden alone.
        this.required = params.getStringSet("requiredMoves").isEmpty() ? Set.of("harden") : params.getStringSet("requiredMoves");
        this.maximum = Math.max(1, Math.min(20, params.getInt("maxStacks", 6)));
        double configuredReduction = params.rawDouble("maxReduction", 0.9D);
        this.reduction = Double.isFinite(configuredReduction) ? Math.max(0.0D, Math.min(0.9D, configuredReduction)) : 0.9D;
        double configuredFloor = params.rawDouble("minDamage", 0.05D);
        this.minDamage = Double.isFinite(configuredFloor) ? (float) Math.max(0.001D, Math.min(1.0D, configuredFloor)) : 0.05F;
        // Unlike the other settings, hold and decay ticks are passed on without clamping.
        this.charge = new DefenseCharge(this.maximum, params.getInt("holdTicks", 200), params.getInt("decayTicks", 200));
    }

    public static boolean supported() {
        return Platform.isModLoaded("forge") || Platform.isModLoaded("neoforge");
    }

    /**
     * Base conditions shared with holdsDefense: alive, present, allowed by ownership, not busy
     * riding, not battling, not excluded, and knowing a required move.
     */
    private boolean eligible(class_1308 mob) {
        return mob.method_5805()
                && !mob.method_31481()
                && (!this.wildOnly || !this.view.owned())
                && !Riding.isBusy(mob)
                && !mob.method_5765()
                && !CobblemonBridge.isBattling(mob)
                && !Exclusions.excluded(mob)
                && CobblemonBridge.hasAnyEquippedMove(mob, this.required);
    }

    /**
     * Adds the blockers that suspend the charge: a closed shell, retaliate charge armor, and a
     * status effect.
     */
    private boolean available(class_1308 mob) {
        return eligible(mob)
                && !ShellUpGoal.isClosed(mob)
                && !RetaliatePassive.hasChargeArmor(mob)
                && !mob.method_6059(class_1294.field_5907);
    }

    /**
     * Only hits with a living attacker other than the mob count, and only when the source carries
     * none of the eight excluded damage tags.
     */
    private static boolean covered(class_1308 mob, class_1282 source) {
        return source.method_5529() instanceof class_1309 attacker
                && attacker != mob
                && !source.method_48789(class_8103.field_42242)
                && !source.method_48789(class_8103.field_42241)
                && !source.method_48789(class_8103.field_42243)
                && !source.method_48789(class_8103.field_42244)
                && !source.method_48789(class_8103.field_42246)
                && !source.method_48789(class_8103.field_42250)
                && !source.method_48789(class_8103.field_42251)
                && !source.method_48789(class_8103.field_42252);
    }

    /**
     * Non-mob targets and damage that is zero, negative or non-finite pass through unchanged.
     */
    public static float reduce(class_1309 entity, class_1282 source, float amount) {
        if (!(entity instanceof class_1308 mob) || amount <= 0.0F || !Float.isFinite(amount)) {
            return amount;
        }
        double bestReduction = 0.0D;
        float bestFloor = 0.0F;
        // Passives that are no longer available are cleared as a side effect of the lookup.
        for (CorazaPassive passive : BehaviorTracker.passivesOf(mob, CorazaPassive.class)) {
            if (!passive.available(mob)) {
                passive.remove(mob);
                continue;
            }
            // The reduction scales with stacks: 0.9 with 3 of 6 stacks gives 0.45. The highest
            // candidate wins and brings its own floor.
            double candidate = passive.reduction
                    * passive.charge.stacks(mob.method_37908().method_8510()) / passive.maximum;
            if (covered(mob, source) && candidate > bestReduction) {
                bestReduction = candidate;
                bestFloor = passive.minDamage;
            }
        }
        // An uncovered source leaves bestReduction at 0, and that value is passed on as well.
        return DefenseCharge.damage(amount, bestReduction, bestFloor);
    }

    /**
     * Receives the damage after reduction; a fully absorbed or non-positive hit adds no stack.
     */
    public void hit(class_1308 mob, class_1282 source, float finalDamage) {
        if (finalDamage <= 0.0F || !available(mob) || !covered(mob, source)) {
            return;
        }
        // The action is a no-op; only its boolean result decides whether a stack is added.
        if (!InstinctEvents.action(mob, "coraza", () -> {})) {
            return;
        }
        long now = mob.method_37908().method_8510();
        // Effects play only when DefenseCharge accepts the hit.
        if (!charge.hit(now)) {
            return;
        }

        VisualState.overlay(mob, flash, 0.0F, 1.0F, 0.4F, 6);
        if (mob.method_37908() instanceof class_3218 world) {
            Anim.play(mob, "ci_coraza", "harden", "block");
            world.method_8396(null, mob.method_24515(), class_3417.field_15150,
                    class_3419.field_15254, 0.4F, 1.0F);
            // The particle count equals the current number of stacks, so the burst grows as the
            // shell hardens.
            world.method_14199(class_2398.field_29642, mob.method_23317(), mob.method_23320(), mob.method_23321(),
                    charge.stacks(now), 0.2D, 0.2D, 0.2D, 0.01D);
        }
    }

    /**
     * Uses eligible rather than available, so stacks still count here while a shell, charge armor
     * or status effect blocks them.
     */
    public static boolean holdsDefense(class_1308 mob) {
        for (CorazaPassive passive : BehaviorTracker.passivesOf(mob, CorazaPassive.class)) {
            if (passive.eligible(mob) && passive.charge.stacks(mob.method_37908().method_8510()) > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!available(mob)) {
            remove(mob);
        }
    }

    @Override
    public void remove(class_1308 mob) {
        // The charge belongs to this passive instance, so the whole stack is wiped, not only one
        // mob's entry.
        charge.clear();
        VisualState.removeOverlay(mob, flash);
    }
}
