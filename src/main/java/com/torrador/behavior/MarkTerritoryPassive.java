/*
 * A passive behavior for wild mobs that, once off cooldown, either confronts a player standing
 * inside a territory circle or, by chance, marks that circle with a ring of dust. The circle's
 * center follows the mob, or is re-anchored when the mob drifts too far from it. Confronting a
 * player may make the player the mob's target. That claim is tracked in claimed, claimedUntil and
 * claimedTick, so releaseClaim can drop the target later. remove clears the target only while this
 * behavior still owns it.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Fx;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class MarkTerritoryPassive implements PassiveBehavior {
    private final boolean wildOnly;
    private final double chance;
    private final int cooldownTicks;
    private final double radius;
    private final double maxAnchorDrift;
    private final boolean followMob;
    private final float damage;
    private final int aggroTicks;
    private final double giveUpRange;
    private final List<String> animation;

    /**
     * Territory center; it stays null until the first tick that gets past the cooldown.
     */
    private class_243 center;
    private long readyAt;
    /**
     * The entity this behavior made the mob target, valid until claimedUntil.
     */
    private class_1309 claimed;
    private long claimedUntil;
    /**
     * The mob's age when the claim began; hitAfterClaim compares against it.
     */
    private int claimedTick;

    public MarkTerritoryPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.chance = params.getDouble("chance", 0.35);
        this.cooldownTicks = Math.max(40, params.getInt("cooldownTicks", 160));
        this.radius = Math.max(3.0, params.getDouble("territoryRadius", 6.5));
        this.maxAnchorDrift = Math.max(8.0, params.getDouble("maxAnchorDrift", 24.0));
        this.followMob = params.getBoolean("followMob", true);
        this.damage = (float) Math.max(0.0, params.getDouble("damage", 2.0));
        this.aggroTicks = Math.max(20, params.getInt("aggroTicks", 200));
        // The give-up range is never smaller than the territory radius.
        this.giveUpRange = Math.max(this.radius, params.getDouble("giveUpRange", 16.0));
        this.animation = Anim.namesFor("mark_territory", params);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        if (this.wildOnly && view.owned()) return;
        long now = level.method_8510();
        // Claims are checked every tick, before the busy and cooldown early returns.
        this.releaseClaim(mob, now);
        if (Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return;
        if (now < this.readyAt) return;
        // With followMob off, the center stays fixed until the mob wanders more than
        // maxAnchorDrift away; the default of 24 compares against 576 squared.
        if (this.followMob || this.center == null
                || mob.method_19538().method_1025(this.center) > this.maxAnchorDrift * this.maxAnchorDrift) {
            this.center = mob.method_19538();
        }

        // A player inside the territory is confronted: the mob targets them for a
        // limited time instead of marking the ground.
        class_1657 intruder = Players.nearest(mob, this.radius + 4.0);
        // Players are looked up up to 4 blocks past the radius, but they count only if they stand
        // within radius of the center, not of the mob.
        if (intruder != null && !intruder.method_7337() && !intruder.method_7325()
                && intruder.method_19538().method_1025(this.center) <= this.radius * this.radius) {
            // The cooldown is set before the action is handed to InstinctEvents.
            this.readyAt = now + this.cooldownTicks;
            InstinctEvents.action(mob, "mark_territory", () -> {
                Anim.play(mob, this.animation);
                level.method_14199(class_2398.field_11231, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(), 4, 0.3, 0.2, 0.3, 0.02);
                level.method_8396(null, mob.method_24515(), class_3417.field_14575, class_3419.field_15254, 0.9f, 0.8f);
                // The behavior never overrides a target it did not set.
                if (mob.method_5968() == null || (this.claimed != null && mob.method_5968() == this.claimed)) {
                    Targets.set(mob, intruder);
                    // claimedTick resets only for a new intruder, so re-confronting the same
                    // player keeps the original start tick.
                    if (this.claimed != intruder) this.claimedTick = mob.field_6012;
                    this.claimed = intruder;
                    this.claimedUntil = now + this.aggroTicks;
                }
                // Contact damage is applied only within 2.5 blocks (6.25 squared).
                if (this.damage > 0.0f && mob.method_5858(intruder) <= 6.25) {
                    intruder.method_5643(level.method_48963().method_48812(mob), this.damage);
                }
            });
            return;
        }
        // With the default chance of 0.35, about one ready tick in three marks the ground; the
        // other ticks leave the cooldown unset, so the roll repeats on the next tick.
        if (mob.method_6051().method_43058() >= this.chance) return;
        this.readyAt = now + this.cooldownTicks;
        InstinctEvents.action(mob, "mark_territory", () -> {
            Anim.play(mob, this.animation);
            Fx.dustRing(level, this.center.field_1352, this.center.field_1351 + 0.1, this.center.field_1350,
                    class_2246.field_10520.method_9564(), 28, this.radius, 0.02);
            level.method_8396(null, mob.method_24515(), class_3417.field_14922, class_3419.field_15254, 0.5f, 0.9f);
        });
    }

    /**
     * Clears the claimed target once it is gone, the claim has expired or it has
     * moved beyond give-up range. The claim is forgotten without touching the
     * target if the mob now targets something else or the prey has struck back.
     */
    private void releaseClaim(class_1308 mob, long now) {
        if (this.claimed == null) return;
        if (mob.method_5968() != this.claimed || this.hitAfterClaim(mob)) {
            this.claimed = null;
            return;
        }
        // While the mob is engaged or busy, the claim is kept as it is.
        if (CsData.engaged(mob) || Riding.isBusy(mob)) return;
        boolean gone = !this.claimed.method_5805() || this.claimed.method_31481()
                || (this.claimed instanceof class_1657 p && (p.method_7337() || p.method_7325()));
        // The claim ends when the target is dead, removed, in creative or spectator mode, past
        // claimedUntil, or beyond giveUpRange; the default of 16 compares against 256.
        if (gone || now >= this.claimedUntil || mob.method_5858(this.claimed) > this.giveUpRange * this.giveUpRange) {
            Targets.clear(mob);
            this.claimed = null;
        }
    }

    /**
     * True only while the mob still targets the claimed entity, that entity has not hit back and
     * the mob is not engaged.
     */
    private boolean ours(class_1308 mob) {
        return this.claimed != null && mob.method_5968() == this.claimed
                && !this.hitAfterClaim(mob) && !CsData.engaged(mob);
    }

    /**
     * True when the prey has struck the mob since the aggro was claimed.
     */
    private boolean hitAfterClaim(class_1308 mob) {
        // Compares the mob's last-hurt tick with the claim's start tick.
        return mob.method_6065() == this.claimed && mob.method_6117() >= this.claimedTick;
    }

    @Override
    public void maintain(class_1308 mob) {
        if (this.claimed != null) {
            this.releaseClaim(mob, mob.method_37908().method_8510());
        }
    }

    @Override
    public void remove(class_1308 mob) {
        // The target is cleared only if it is still ours; the claim and center are always reset.
        if (this.ours(mob)) Targets.clear(mob);
        this.claimed = null;
        this.center = null;
    }
}
