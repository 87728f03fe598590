/*
 * Gives a mob a breakable disguise that soaks one hit: absorbs is consulted on incoming damage,
 * tick upkeeps the state, and remove tears it down. State is read lazily once from the mob's
 * persistent data under a "torrador" compound and written back after each change, so broken,
 * readyAt and brokenUntil survive reloads. A qualifying hit breaks the disguise for
 * maxBrokenTicks, tick repairs it when that time passes, and during a battle it is held broken.
 * The disguise aspect and broken posture overlay follow the broken flag and eligibility.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.Alarms;
import com.torrador.core.DamageAbsorber;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.platform.Platform;
import com.torrador.util.Anim;
import com.torrador.util.Riding;
import com.torrador.util.VisualState;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;

/**
 * Mimikyu's disguise: the first hit from a living attacker breaks the disguise
 * instead of landing (when off cooldown); it repairs itself after a while.
 */
public final class MimikyuDisguisePassive implements PassiveBehavior, DamageAbsorber {

    /**
     * Aspect name set on the mob while the disguise is intact and the mob is eligible.
     */
    private static final String DISGUISE = "ci_pikachu_disguise";

    private final PokemonView view;
    private final boolean wildOnly;
    private final int cooldownTicks;
    private final int maxBrokenTicks;
    private final float brokenScale;
    private final float brokenPitch;

    // overlay handles
    private final Object posture = new Object();
    private final Object flash = new Object();

    /**
     * Guards load so stored state is read only once per instance.
     */
    private boolean loaded;
    private boolean broken;
    /**
     * Game time from which a hit is absorbed rather than only breaking the disguise.
     */
    private long readyAt;
    private long brokenUntil;

    /**
     * Clamps: cooldown at least 60 ticks, broken time at least 200, scale into 0.5 to 1; pitch is
     * not clamped.
     */
    public MimikyuDisguisePassive(PokemonView view, Params params) {
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 600));
        this.maxBrokenTicks = Math.max(200, params.getInt("maxBrokenTicks", 2400));
        this.brokenScale = (float) Math.max(0.5, Math.min(1.0, params.getDouble("brokenScale", 0.85)));
        this.brokenPitch = (float) params.getDouble("brokenPitch", -16.0);
    }

    public boolean isBroken() {
        return broken;
    }

    private boolean eligible(class_1308 mob) {
        if (wildOnly && view.owned()) {
            return false;
        }
        return !Riding.isBusy(mob) && !mob.method_5765() && !CobblemonBridge.isBattling(mob);
    }

    // ----- persistence -----

    private class_2487 data(class_1308 mob) {
        // Reads the sub-compound (a missing one reads as empty) and puts it back so writes to it
        // stay in the root.
        class_2487 root = Platform.persistentData(mob);
        class_2487 ci = root.method_10562("torrador");
        root.method_10566("torrador", ci);
        return ci;
    }

    private void load(class_1308 mob) {
        if (loaded) {
            return;
        }
        loaded = true;
        long now = mob.method_37908().method_8510();
        class_2487 ci = data(mob);
        // Missing keys read as 0, so a fresh mob is ready at once; stored times are capped at now
        // plus the cooldown or broken time, bounding values from a different clock.
        this.readyAt = Math.min(ci.method_10537("mimikyuReadyAt"), now + cooldownTicks);
        this.brokenUntil = Math.min(ci.method_10537("mimikyuBrokenUntil"), now + maxBrokenTicks);
        // Broken if the flag was saved or the broken time has not yet run out.
        this.broken = ci.method_10577("mimikyuBroken") || brokenUntil > now;
        if (broken) {
            VisualState.overlay(mob, posture, brokenPitch, brokenScale, 0f, 0);
        }
    }

    private void save(class_1308 mob) {
        class_2487 ci = data(mob);
        ci.method_10556("mimikyuBroken", broken);
        ci.method_10544("mimikyuReadyAt", readyAt);
        ci.method_10544("mimikyuBrokenUntil", broken ? brokenUntil : 0L);
    }

    // ----- the break -----

    @Override
    public boolean absorbs(class_1308 mob, class_1282 source) {
        if (!(mob.method_37908() instanceof class_3218 level)) {
            return false;
        }
        load(mob);
        long now = level.method_8510();
        if (broken || !eligible(mob)) {
            return false;
        }
        // Damage in this tag never breaks the disguise.
        if (source.method_48789(class_8103.field_42242)) {
            return false;
        }
        // only a hit from another living attacker breaks the disguise
        if (!(source.method_5529() instanceof class_1309 attacker) || attacker == mob || !attacker.method_5805()) {
            return false;
        }
        // Decided before the break: off cooldown the hit is absorbed, on cooldown the disguise
        // still breaks but the damage goes through.
        boolean absorb = now >= readyAt;
        if (!InstinctEvents.action(mob, "mimikyu_disguise", () -> {
            CobblemonBridge.setInstinctAspect(mob, DISGUISE, false);
            VisualState.overlay(mob, posture, brokenPitch, brokenScale, 0f, 0);
            VisualState.overlay(mob, flash, 0f, 1f, 0.65f, 6);
            Anim.play(mob, "ci_disguise_break", "busted");
            level.method_8396(null, mob.method_24515(), class_3417.field_14983,
                    class_3419.field_15254, 1.0F, 0.7F);
            level.method_14199(class_2398.field_11251, mob.method_23317(), mob.method_23320(), mob.method_23321(),
                    15, 0.25, 0.25, 0.25, 0.03);
        })) {
            // the action was cancelled; nothing is absorbed
            return false;
        }
        this.broken = true;
        // With defaults at time 1000, brokenUntil becomes 3400 and readyAt 4000.
        this.brokenUntil = now + maxBrokenTicks;
        this.readyAt = brokenUntil + cooldownTicks;
        save(mob);
        // The attacker is recorded as the mob's attacker and passed to Alarms.
        mob.method_6015(attacker);
        Alarms.publish(mob, attacker);
        return absorb;
    }

    /**
     * Puts the disguise back on; does nothing unless it is broken.
     */
    public void repair(class_1308 mob) {
        if (!broken) {
            return;
        }
        this.broken = false;
        // The aspect comes back only if the mob is eligible right now.
        CobblemonBridge.setInstinctAspect(mob, DISGUISE, eligible(mob));
        // no absorbing again until a full cooldown has passed
        this.readyAt = mob.method_37908().method_8510() + cooldownTicks;
        save(mob);
        VisualState.removeOverlay(mob, posture);
        VisualState.removeOverlay(mob, flash);
        if (mob.method_37908() instanceof class_3218 level) {
            Anim.play(mob, "ci_disguise_fixed", "cry");
            level.method_8396(null, mob.method_24515(), class_3417.field_15226,
                    class_3419.field_15254, 0.9F, 1.2F);
            level.method_14199(class_2398.field_11211, mob.method_23317(), mob.method_23320(), mob.method_23321(),
                    8, 0.3, 0.3, 0.3, 0.02);
        }
    }

    // ----- upkeep -----

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        load(mob);
        long now = mob.method_37908().method_8510();

        if (CobblemonBridge.isBattling(mob)) {
            // in battle the disguise stays broken and its timer keeps being pushed back
            if (!broken) {
                this.broken = true;
            }
            this.brokenUntil = now + maxBrokenTicks;
            save(mob);
        } else if (broken && now >= brokenUntil) {
            repair(mob);
        }

        CobblemonBridge.setInstinctAspect(mob, DISGUISE, !broken && eligible(mob));

        // An ineligible mob loses both overlays but keeps its broken flag and timers.
        if (!eligible(mob)) {
            VisualState.removeOverlay(mob, posture);
            VisualState.removeOverlay(mob, flash);
            return;
        }
        if (!broken) {
            return;
        }
        // The posture overlay is reapplied every tick while broken, with two particles per tick on
        // a server level.
        VisualState.overlay(mob, posture, brokenPitch, brokenScale, 0f, 0);
        if (mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_11251,
                    mob.method_23317(), mob.method_23320(), mob.method_23321(), 2, 0.1, 0.1, 0.1, 0.01);
        }
    }

    @Override
    public void remove(class_1308 mob) {
        // Loads first so a mob removed before its first tick saves its stored state rather than
        // defaults; then clears the aspect and both overlays.
        load(mob);
        save(mob);
        CobblemonBridge.setInstinctAspect(mob, DISGUISE, false);
        VisualState.removeOverlay(mob, posture);
        VisualState.removeOverlay(mob, flash);
    }
}
