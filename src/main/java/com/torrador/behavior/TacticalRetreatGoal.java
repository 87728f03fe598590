/*
 * Makes a wounded mob flee from whoever just hit it, as a goal that starts once health falls to
 * the lowHealth fraction of its maximum. With one dash it hops away, paths to a flee point and
 * gets a status effect; with several it stops pathing and moves itself in short zigzag steps each
 * tick, then seeks a nearby block the threat cannot see. Start records a deadline and marks the
 * mob busy through CsData, tick drives the dashes, and stop or cleanup release that mark; stop
 * also arms the cooldown checked before the next start.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.MinorMotion;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.EnumSet;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_5534;

public final class TacticalRetreatGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double lowHealth;
    private final double dashStrength;
    private final double speed;
    private final int retreatTicks;
    private final int cooldownTicks;
    private final String instinct;
    private final int dashCount;
    private final int dashTicks;
    private final double dashMin;
    private final double dashMax;
    private final double zigzagAngle;
    private final int coverRadius;
    /**
     * Zero-based index of the current dash; once it reaches dashCount, dashing turns false.
     */
    private int dashIndex;
    private int dashTick;
    /**
     * Per-tick horizontal displacement of the current dash, its length divided by dashTicks.
     */
    private class_243 dashStep = class_243.field_1353;
    private boolean dashing;
    /**
     * Attacker captured by the start check and read by start and tick; cleared in stop.
     */
    private class_1309 threat;
    /**
     * Game time at which the goal stops continuing.
     */
    private long until;
    /**
     * Earliest game time for the next start; zero until the first stop.
     */
    private long readyAt;

    public TacticalRetreatGoal(class_1314 mob, PokemonView view, Params params) {
        this(mob, view, params, "tactical_retreat");
    }

    public TacticalRetreatGoal(class_1314 mob, PokemonView view, Params params, String instinct) {
        this.instinct = instinct;
        // Every parameter is clamped; the angle is limited to 0-75 degrees and stored in radians.
        this.zigzagAngle = Math.toRadians(Math.max(0.0, Math.min(75.0, params.getDouble("zigzagAngleDegrees", 36.0))));
        this.coverRadius = Math.max(2, Math.min(8, params.getInt("coverRadius", 6)));
        this.dashCount = Math.max(1, Math.min(3, params.getInt("dashCount", 1)));
        this.dashTicks = Math.max(4, Math.min(20, params.getInt("dashTicks", 6)));
        this.dashMin = Math.max(1.0, Math.min(5.0, params.getDouble("dashDistanceMin", 3.0)));
        // dashMax is floored at dashMin so the random length range is never negative.
        this.dashMax = Math.max(this.dashMin, Math.min(5.0, params.getDouble("dashDistanceMax", 5.0)));
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        // A single-dash retreat caps lowHealth at 0.8 and a multi-dash one at 1.0; with the
        // default 0.35, a 20-health mob triggers at 7 health or less.
        this.lowHealth = Math.max(0.1, Math.min(this.dashCount > 1 ? 1.0 : 0.8, params.getDouble("lowHealth", 0.35)));
        this.dashStrength = Math.max(0.3, params.getDouble("dashStrength", 0.75));
        this.speed = Math.max(0.8, params.getDouble("speed", 1.35));
        this.retreatTicks = Math.max(30, params.getInt("retreatTicks", 60));
        this.cooldownTicks = Math.max(80, params.getInt("cooldownTicks", 300));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        long now = this.mob.method_37908().method_8510();
        // Fails during cooldown, for owned mobs when wildOnly is set, while riding, or when Riding
        // or CsData report the mob busy or exhausted.
        if (now < this.readyAt || this.wildOnly && this.view.owned() || this.mob.method_5765() || Riding.isBusy(this.mob) || CsData.exhausted(this.mob)) {
            return false;
        }
        class_1309 hurtBy = this.mob.method_6065();
        // Only react to a living attacker that hit within the last second.
        if (hurtBy == null || !hurtBy.method_5805() || this.mob.field_6012 - this.mob.method_6117() > 20) {
            return false;
        }
        // Creative and spectator players do not trigger a retreat.
        if (hurtBy instanceof class_1657 p && (p.method_7337() || p.method_7325())) {
            return false;
        }
        if (this.mob.method_6032() <= this.mob.method_6063() * this.lowHealth) {
            // The threat is stored only when the goal is about to start.
            this.threat = hurtBy;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_6266() {
        // Runs until the deadline set in start, ending early on death or a busy or exhausted
        // state.
        return this.mob.method_5805() && this.mob.method_37908().method_8510() < this.until
                && !Riding.isBusy(this.mob) && !CsData.exhausted(this.mob);
    }

    @Override
    public void method_6269() {
        this.until = this.mob.method_37908().method_8510() + this.retreatTicks;
        // The busy mark spans the whole retreat; stop and cleanup clear it.
        CsData.markBusy(this.mob, this.retreatTicks);
        // Multi-dash mode stops navigation and leaves all movement to tick.
        if (this.dashCount > 1) {
            this.mob.method_5942().method_6340();
            this.dashIndex = 0;
            this.dashing = true;
            this.nextDash();
            return;
        }
        // The local copy keeps the lambda on the threat seen at start even if stop clears the
        // field first.
        final class_1309 from = this.threat;
        InstinctEvents.action(this.mob, this.instinct, () -> {
        if (from != null) {
            class_243 away = this.mob.method_19538().method_1020(from.method_19538());
            // Falls back to a direction taken from the mob's facing when the threat stands at the
            // same spot.
            class_243 dir = away.method_1027() < 1.0E-4 ? this.mob.method_5720().method_22882() : away.method_1029();
            // Horizontal push of dashStrength with a fixed 0.36 upward hop; the velocity-changed
            // flag makes the new velocity take effect.
            this.mob.method_18800(dir.field_1352 * this.dashStrength, 0.36, dir.field_1350 * this.dashStrength);
            this.mob.field_6007 = true;
            // Looks for a point away from the threat within 14 and 6 blocks; no path is set when
            // none is found.
            class_243 flee = class_5534.method_31534(this.mob, 14, 6, from.method_19538());
            if (flee != null) {
                this.mob.method_5942().method_6337(flee.field_1352, flee.field_1351, flee.field_1350, this.speed);
            }
        }
        // The status effect lasts as long as the retreat, at amplifier 1, with both flags off.
        this.mob.method_6092(new class_1293(class_1294.field_5904, this.retreatTicks, 1, false, false));
        this.mob.method_37908().method_8396(null, this.mob.method_24515(), class_3417.field_14941, class_3419.field_15254, 0.7F, 1.2F);
        if (this.mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_11237, this.mob.method_23317(), this.mob.method_23318() + 0.4, this.mob.method_23321(), 12, 0.3, 0.25, 0.3, 0.04);
        }
        });
    }

    @Override
    public boolean method_38846() {
        // Multi-dash runs every tick so dash steps land on consecutive ticks.
        return this.dashCount > 1;
    }

    private void nextDash() {
        // The escape vector is flattened to horizontal; a near-zero vector falls back to +X so
        // normalizing cannot fail.
        class_243 away = this.threat == null ? this.mob.method_5720().method_22882() : this.mob.method_19538().method_1020(this.threat.method_19538());
        away = new class_243(away.field_1352, 0.0, away.field_1350);
        if (away.method_1027() < 1.0E-5) {
            away = new class_243(1.0, 0.0, 0.0);
        }
        // Alternate the dash direction left and right of the escape vector.
        double angle = (this.dashIndex % 2 == 0 ? 1 : -1) * this.zigzagAngle;
        double length = this.dashMin + this.mob.method_6051().method_43058() * (this.dashMax - this.dashMin);
        class_243 d = away.method_1029();
        // Rotates the unit escape vector by angle about the vertical axis and scales it per tick;
        // length 4 over 6 ticks gives about 0.67 blocks per tick, at +36 degrees on even dashes
        // and -36 on odd ones.
        this.dashStep = new class_243(d.field_1352 * Math.cos(angle) - d.field_1350 * Math.sin(angle), 0.0, d.field_1352 * Math.sin(angle) + d.field_1350 * Math.cos(angle))
                .method_1021(length / this.dashTicks);
        this.dashTick = 0;
        // Faces the dash direction using atan2(-x, z), the game's yaw convention, and syncs body
        // yaw to it.
        this.mob.method_36456((float) Math.toDegrees(Math.atan2(-this.dashStep.field_1352, this.dashStep.field_1350)));
        this.mob.field_6283 = this.mob.method_36454();
        this.mob.method_37908().method_8396(null, this.mob.method_24515(), class_3417.field_14706, class_3419.field_15254, 0.6F, 1.8F);
    }

    @Override
    public void method_6268() {
        if (this.dashCount <= 1 || !this.dashing) {
            return;
        }
        // Navigation is stopped on every tick so pathing cannot fight the manual steps.
        this.mob.method_5942().method_6340();
        // When the step is unsafe, the dash is cut short by forcing the tick counter to its end.
        if (MinorMotion.safeStep(this.mob, this.dashStep, 1)) {
            class_243 next = this.mob.method_19538().method_1019(this.dashStep);
            this.mob.method_5814(next.field_1352, next.field_1351, next.field_1350);
            // Keeps any downward fall but zeroes horizontal and upward velocity so physics does
            // not add to the step.
            this.mob.method_18800(0.0, Math.min(0.0, this.mob.method_18798().field_1351), 0.0);
            this.mob.field_6007 = true;
            if (this.mob.method_37908() instanceof class_3218 level) {
                level.method_14199(class_2398.field_11204, this.mob.method_23317(), this.mob.method_23318() + 0.2, this.mob.method_23321(), 2, 0.1, 0.08, 0.1, 0.01);
            }
        } else {
            this.dashTick = this.dashTicks;
        }
        if (++this.dashTick < this.dashTicks) {
            return;
        }
        // Starts the next zigzag dash until dashCount dashes are done; after that, later ticks
        // return at once.
        if (++this.dashIndex < this.dashCount) {
            this.nextDash();
            return;
        }
        this.dashing = false;
        // An enemy mob still targeting this one loses its target.
        if (this.threat instanceof class_1308 enemy && enemy.method_5968() == this.mob) {
            Targets.clear(enemy);
        }
        // After the final dash, head for a nearby reachable spot on solid ground
        // within coverRadius; "later" markers are skipped.
        class_2338 cover = PlaceMemory.find(this.mob.method_37908(), "agility_cover", this.mob.method_24515(), this.coverRadius, 100, (level, pos) -> {
            if (!level.method_22340(pos.method_10074())
                    || level.method_8320(pos.method_10074()).method_26220(level, pos.method_10074()).method_1110()) {
                return false;
            }
            // The candidate's bottom centre must be reachable by a safe step from the current
            // position.
            class_243 delta = class_243.method_24955(pos).method_1020(this.mob.method_19538());
            if (!MinorMotion.safeStep(this.mob, delta, 1)) {
                return false;
            }
            // Without a threat, no spot counts as cover.
            if (this.threat == null) {
                return false;
            }
            // A ray from the threat's eyes to the block centre, tested against collision shapes
            // and ignoring fluids, must hit a block, so the spot is hidden from it.
            return level.method_17742(new class_3959(this.threat.method_33571(), class_243.method_24953(pos),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this.threat)).method_17783() == class_239.class_240.field_1332;
        });
        if (cover != null && !cover.equals(PlaceMemory.LATER)) {
            // Paths to the centre of the cover block at retreat speed; this runs only on the tick
            // the last dash ends.
            this.mob.method_5942().method_6337(cover.method_10263() + 0.5, cover.method_10264(), cover.method_10260() + 0.5, this.speed);
        }
    }

    @Override
    public void method_6270() {
        // Only multi-dash mode moved the mob by hand, so only then are navigation and velocity
        // reset.
        if (this.dashCount > 1) {
            this.dashing = false;
            this.mob.method_5942().method_6340();
            this.mob.method_18799(class_243.field_1353);
        }
        this.threat = null;
        CsData.clearBusy(this.mob);
        // The cooldown counts from the end of the retreat and is at least 80 ticks.
        this.readyAt = this.mob.method_37908().method_8510() + this.cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Undoes movement state and the busy mark as stop does, but leaves threat and cooldown
        // untouched.
        if (this.dashCount > 1) {
            this.dashing = false;
            this.mob.method_5942().method_6340();
            this.mob.method_18799(class_243.field_1353);
        }
        CsData.clearBusy(this.mob);
    }
}
