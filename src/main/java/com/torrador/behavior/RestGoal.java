/*
 * Puts a mob into Dormancy rest and wakes it on the conditions in shouldWake. method_6264 decides
 * whether to start. It spends the cooldown first and then, every half check interval, tests the
 * owner, state, target, navigation, time of day, chance and nearby-player conditions. method_6269
 * picks a random end time and enters dormancy with a Hold whose pulse replays the rest animation
 * and whose shouldWake is this goal's. method_6266 keeps running while entry succeeded and the mob
 * is still dormant. method_6270 wakes it and restarts the cooldown and the check timer.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Dormancy;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.OwnerLeash;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;

/**
 * Rest. The Pokémon settles into dormancy for a random duration, replaying
 * its rest animation on each pulse. It wakes when:
 *
 *  - the rest duration elapses, or
 *  - a small random roll succeeds, or
 *  - its owner is no longer near, or
 *  - a player other than the owner who is not sneaking is noticed and comes
 *    within the wake range, or sprints within the noise range.
 */
public final class RestGoal extends class_1352 {
    private final class_1314 mob;
    private final PokemonView view;

    private final boolean wildOnly;
    private final double ownerRange;
    private final int checkIntervalTicks;
    private final double chance;
    private final int minTicks;
    private final int maxTicks;
    private final int cooldownTicks;
    private final double wakeRange;
    private final double noiseRange;
    private final double randomWakeChance;
    private final int pulseTicks;
    private final String timeOfDay;
    private final List<String> animation;

    private int checkTimer;
    private int cooldown;
    private long endsAt;
    private boolean entered;

    public RestGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;

        this.wildOnly = params.getBoolean("wildOnly", true);
        this.ownerRange = params.getDouble("ownerRange", 12.0D);
        this.checkIntervalTicks = Math.max(20, params.getInt("checkIntervalTicks", 100));
        this.chance = params.getDouble("chance", 0.05D);
        this.minTicks = Math.max(40, params.getInt("minTicks", 400));
        // maxTicks never goes below minTicks, so the bound used in method_6269 is at least 1.
        this.maxTicks = Math.max(this.minTicks, params.getInt("maxTicks", 1600));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 1200));
        this.wakeRange = Math.max(1.0D, params.getDouble("wakeRange", 6.0D));
        // noiseRange is never below wakeRange, so the sprint check in shouldWake covers at least
        // the wake area.
        this.noiseRange = Math.max(this.wakeRange, params.getDouble("noiseRange", 14.0D));
        this.randomWakeChance = params.getDouble("randomWakeChance", 0.02D);
        this.pulseTicks = Math.max(20, params.getInt("pulseTicks", 80));
        this.timeOfDay = params.getString("timeOfDay", "any");
        this.animation = Anim.namesFor("rest", params);

        // Claims three control flags, so goals that need any of them cannot run at the same time
        // as this one.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // Decreasing by 2 per call makes a cooldown of 1200 ticks last 600 calls, about the same
        // time at half rate.
        if (this.cooldown > 0) {
            this.cooldown -= 2; // canUse runs at half rate
            return false;
        }
        // checkTimer starts at 0, so the first call after the cooldown goes on to the checks.
        // After that, a checkIntervalTicks of 100 means a check every 50 calls.
        if (--this.checkTimer > 0) {
            return false;
        }
        this.checkTimer = this.checkIntervalTicks / 2;

        if (this.wildOnly && this.view.owned()) {
            return false;
        }
        // This only applies when wildOnly is false: an owned Pokémon rests only near its owner.
        if (this.view.owned() && !OwnerLeash.near(this.mob, this.ownerRange)) {
            return false;
        }
        if (Riding.isBusy(this.mob) || !this.mob.method_24828()
            || this.mob.method_5799() || this.mob.method_5809()) {
            return false;
        }
        if (this.mob.method_5968() != null || this.mob.method_6065() != null) {
            return false;
        }
        if (!this.mob.method_5942().method_6357()) {
            return false;
        }
        if (!this.timeAllows()) {
            return false;
        }
        if (this.mob.method_6051().method_43058() >= this.chance) {
            return false;
        }

        // Won't start if any player is within 1.5 × wakeRange, e.g. 9 blocks for the default 6, so
        // rest does not begin right where it would end.
        class_1657 near = Players.nearest(this.mob, this.wakeRange * 1.5D);
        return near == null;
    }

    @Override
    public boolean method_6266() {
        return this.entered && Dormancy.isDormant(this.mob);
    }

    @Override
    public void method_6269() {
        // The duration is uniform and inclusive: min 400 and max 1600 give a bound of 1201, so 400
        // to 1600 ticks.
        long duration = this.minTicks
            + this.mob.method_6051().method_43048(this.maxTicks - this.minTicks + 1);
        this.endsAt = this.mob.method_37908().method_8510() + duration;

        // entered records whether Dormancy accepted the hold; if it refused, method_6266 is false
        // and the goal ends at once.
        this.entered = Dormancy.enter(this.mob, new Dormancy.Hold() {
            @Override public boolean resting() { return true; }
            @Override public int intervalTicks() { return RestGoal.this.pulseTicks; }
            @Override public void pulse(class_1308 self) { Anim.play(self, RestGoal.this.animation); }
            @Override public boolean shouldWake(class_1308 self) { return RestGoal.this.shouldWake(self); }
        }, "rest");
        if (this.entered) {
            BehaviorIcons.show(this.mob);
        }
    }

    @Override
    public void method_6270() {
        // Always calls wake and starts the full cooldown, whether the rest ended by itself or was
        // interrupted.
        Dormancy.wake(this.mob);
        this.entered = false;
        this.cooldown = this.cooldownTicks;
        this.checkTimer = this.checkIntervalTicks / 2;
    }

    private boolean shouldWake(class_1308 self) {
        // Checks run in order and the first match wakes the mob. The random wake is rolled on
        // every check, so its real rate depends on how often Dormancy asks.
        if (self.method_37908().method_8510() >= this.endsAt) {
            return true;
        }
        if (self.method_6051().method_43058() < this.randomWakeChance) {
            return true;
        }
        if (!OwnerLeash.stillNear(self, this.ownerRange)) {
            return true;
        }
        for (class_1657 player : self.method_37908().method_18456()) {
            // Skips invalid players, sneaking players and the owner, so only other players moving
            // openly can wake the mob.
            if (!Players.isValid(player) || player.method_18276()
                || player == OwnerLeash.owner(self)) {
                continue;
            }
            double distance = player.method_5858(self);
            // A player must first be noticed within noiseRange. Then being within wakeRange wakes
            // the mob, and sprinting within noiseRange also wakes it. Both tests compare squared
            // distances, e.g. 6 blocks becomes 36.
            if (!Players.notices(self, player, this.noiseRange, distance)) {
                continue;
            }
            if (distance <= this.wakeRange * this.wakeRange) {
                return true;
            }
            if (player.method_5624() && distance <= this.noiseRange * this.noiseRange) {
                return true;
            }
        }
        return false;
    }

    private boolean timeAllows() {
        // Time of day within a 24000-tick day; night is 13000 up to but not including 23000, so
        // 14000 counts as night and 23000 as day.
        long dayTime = this.mob.method_37908().method_8532() % 24000L;
        boolean night = dayTime >= 13000L && dayTime < 23000L;
        // "night" and "day" are matched without regard to case; any other value, including the
        // default "any", allows rest at all times.
        return switch (this.timeOfDay.toLowerCase(Locale.ROOT)) {
            case "night" -> night;
            case "day" -> !night;
            default -> true;
        };
    }
}
