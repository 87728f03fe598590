package com.torrador.behavior;

import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3922;
import net.minecraft.class_4770;
import net.minecraft.class_5532;

/**
 * The cozy rule: find a lit campfire nearby (through the {@code lit_campfire} place memory),
 * walk to a free seat beside it, settle there for a while and slowly heal, then move along and
 * wait out a cooldown. With {@code coldOnly} it only happens at night or in rain. The mob takes
 * a seat two blocks out — it never walks INTO the fire — and if it ends up touching fire anyway
 * it hops back and avoids that seat for a while.
 *
 * <p>{@code avoid: true} inverts it: the same memory becomes a fear instead of a comfort, and
 * the mob runs away from a lit campfire it is too close to.
 */
public final class CampfireWarmthGoal extends class_1352 implements CleanupAware {
    /** Seat offsets around the fire (never on top of it). */
    private static final int[][] SEATS = {{2, 0}, {-2, 0}, {0, 2}, {0, -2},
            {2, 2}, {-2, 2}, {2, -2}, {-2, -2}};

    /**
     * Seats lie two blocks out on x/z at the fire's height, diagonals included, so a seat is never
     * the fire block itself.
     */
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final double chance;
    private final int searchRange;
    private final double speed;
    private final int restTicks;
    private final int cooldownTicks;
    private final float healAmount;
    private final boolean coldOnly;
    private final int memoryTicks;
    private final boolean avoid;
    private final double avoidRange;
    private final int fleeDistance;
    private final int badSeatTicks;

    private class_2338 fire;
    private class_2338 seat;
    private long until;
    private long readyAt;
    private boolean seated;
    private boolean finished;
    private class_243 away;
    private class_2338 badSeat;
    private long badSeatUntil;

    public CampfireWarmthGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.chance = params.getDouble("chance", 0.4);
        this.searchRange = Math.max(4, params.getInt("searchRange", 12));
        this.speed = Math.max(0.4, params.getDouble("speed", 0.85));
        this.restTicks = Math.max(100, params.getInt("restTicks", 300));
        this.cooldownTicks = Math.max(100, params.getInt("cooldownTicks", 300));
        this.healAmount = (float) Math.max(0.0, params.getDouble("healAmount", 1.0));
        this.coldOnly = params.getBoolean("coldOnly", true);
        this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 300));
        this.avoid = params.getBoolean("avoid", false);
        this.avoidRange = Math.max(2.0, params.getDouble("avoidRange", 6.0));
        this.fleeDistance = Math.max(4, params.getInt("fleeDistance", 10));
        this.badSeatTicks = Math.max(100, params.getInt("badSeatTicks", 1200));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        class_1937 level = mob.method_37908();
        long now = level.method_8510();
        // Each failed check below sets its own back-off: 200 when it is not cold, 40 after a lost
        // chance roll, 10 when memory answers later, and 120 when nothing is found.
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        // Not while it has a target, is ridden, exhausted or engaged elsewhere.
        if (mob.method_5968() != null || Riding.isBusy(mob)) return false;
        if (CsData.exhausted(mob) || CsData.engaged(mob)) return false;
        if (avoid) return canAvoid(level, now);
        // With coldOnly the fire only draws the mob at night or in rain.
        if (coldOnly && !level.method_23886() && !level.method_8419()) {
            readyAt = now + 200;
            return false;
        }
        // With chance 0.4, about 40% of checks go on to the search; a chance of 1 or more always
        // passes.
        if (mob.method_6051().method_43058() >= chance) {
            readyAt = now + 40;
            return false;
        }
        class_2338 found = PlaceMemory.find(level, "lit_campfire", mob.method_24515(), searchRange, memoryTicks,
                (l, p) -> class_3922.method_23896(l.method_8320(p)));
        // LATER must be caught before the null check and before found is used as a position.
        if (found == PlaceMemory.LATER) {
            readyAt = now + 10;
            return false;
        }
        if (found == null) {
            readyAt = now + 120;
            return false;
        }
        class_2338 spot = seatAround(level, found);
        if (spot == null) {
            readyAt = now + 120;
            return false;
        }
        this.fire = found;
        this.seat = spot;
        return true;
    }

    private boolean canAvoid(class_1937 level, long now) {
        class_2338 found = PlaceMemory.find(level, "lit_campfire", mob.method_24515(), searchRange, memoryTicks,
                (l, p) -> class_3922.method_23896(l.method_8320(p)));
        if (found == PlaceMemory.LATER) {
            readyAt = now + 10;
            return false;
        }
        class_243 fear = found == null ? null : class_243.method_24953(found);
        // Squared distances: the default avoidRange of 6 compares against 36.
        if (fear == null || mob.method_5707(fear) > avoidRange * avoidRange) {
            readyAt = now + 60;
            return false;
        }
        // Looks for a flee spot up to fleeDistance + 4 blocks away (14 by default), 4 vertically,
        // away from the fire. The spot is rejected if it still lies within avoidRange of it.
        class_243 spot = class_5532.method_31511(mob, fleeDistance + 4, 4, fear);
        if (spot == null || spot.method_1025(fear) < avoidRange * avoidRange) {
            readyAt = now + 40;
            return false;
        }
        this.fire = found;
        this.away = spot;
        return true;
    }

    @Override
    public boolean method_6266() {
        if (finished) return false;
        if (avoid) {
            // Keep running until the path is done or time runs out.
            return away != null && mob.method_37908().method_8510() < until
                    && !mob.method_5942().method_6357()
                    && !Riding.isBusy(mob) && !CsData.engaged(mob);
        }
        return mob.method_37908().method_8510() < until
                && fire != null && class_3922.method_23896(mob.method_37908().method_8320(fire))
                && mob.method_5968() == null && !Riding.isBusy(mob)
                && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        finished = false;
        if (avoid) {
            // The fear run is capped at 160 ticks even if the path never completes.
            this.until = mob.method_37908().method_8510() + 160L;
            // Flat-out retreat: a fear run is at least this fast regardless of the normal speed.
            mob.method_5942().method_6337(away.field_1352, away.field_1351, away.field_1350, Math.max(speed, 1.1));
            return;
        }
        // Provisional limit for the walk over. It is replaced by now + restTicks on arrival, so
        // the rest period starts only once the mob is seated.
        this.until = mob.method_37908().method_8510() + restTicks + 200; // hard cap past the expected rest
        this.seated = false;
        // Resting beside a fire is an activity: other AI stands down until we get up.
        CsData.markBusy(mob, restTicks + 200);
        mob.method_5942().method_6337(seat.method_10263() + 0.5, seat.method_10264(),
                seat.method_10260() + 0.5, speed);
    }

    @Override
    public void method_6268() {
        if (avoid) {
            // A few particles above the mob while it runs.
            if (mob.field_6012 % 5 == 0 && mob.method_37908() instanceof class_3218 sl) {
                sl.method_14199(class_2398.field_18306, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() * 0.8, mob.method_23321(),
                        2, mob.method_17681() * 0.3, 0.1, mob.method_17681() * 0.3, 0.0);
            }
            return;
        }
        if (fire == null || seat == null) return;
        // Touching fire or burning: hop back and give up on this seat.
        if (touchingFire()) {
            recoil();
            return;
        }
        // Look at the fire while walking over and while resting.
        mob.method_5988().method_20248(fire.method_10263() + 0.5, fire.method_10264() + 0.3,
                fire.method_10260() + 0.5);
        // 2.25 is 1.5²: within 1.5 blocks of the seat centre counts as arrived.
        if (mob.method_5649(seat.method_10263() + 0.5, seat.method_10264(), seat.method_10260() + 0.5) <= 2.25) {
            if (!seated) {
                seated = true;
                until = mob.method_37908().method_8510() + restTicks;
                mob.method_5942().method_6340();
            }
            // Settled: a particle and slow healing every 3 seconds.
            if (mob.field_6012 / 2 % 30 == 0 && mob.method_37908() instanceof class_3218 sl) {
                if (healAmount > 0.0F && mob.method_6032() < mob.method_6063()) {
                    mob.method_6025(healAmount);
                }
                sl.method_14199(class_2398.field_11201, mob.method_23317(),
                        mob.method_23318() + mob.method_17682() + 0.2, mob.method_23321(),
                        1, 0.15, 0.1, 0.15, 0.01);
            }
        } else if (mob.method_5942().method_6357()) {
            mob.method_5942().method_6337(seat.method_10263() + 0.5, seat.method_10264(),
                    seat.method_10260() + 0.5, speed);
        }
    }

    @Override
    public void method_6270() {
        fire = null;
        seat = null;
        away = null;
        seated = false;
        finished = false;
        mob.method_5942().method_6340();
        CsData.clearBusy(mob);
        // The cooldown applies however the goal ended, fear runs and recoils included.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Clears the busy marker so it does not outlive the goal.
        CsData.clearBusy(mob);
    }

    private class_2338 seatAround(class_1937 level, class_2338 fire) {
        long now = level.method_8510();
        // Random start index spreads choices across seats instead of always trying the first one.
        int start = mob.method_6051().method_43048(SEATS.length);
        for (int i = 0; i < SEATS.length; i++) {
            int[] o = SEATS[(start + i) % SEATS.length];
            class_2338 pos = fire.method_10069(o[0], 0, o[1]);
            // Only one bad seat is remembered; it is skipped until badSeatUntil passes.
            if (pos.equals(badSeat) && now < badSeatUntil) continue;
            if (!level.method_8320(pos).method_26215()) continue;
            // A seat must be air with a sturdy top face below it.
            if (!level.method_8320(pos.method_10074()).method_26206(level, pos.method_10074(),
                    class_2350.field_11036)) continue;
            // Never sit next to anything burning.
            if (nearBurning(level, pos)) continue;
            return pos;
        }
        return null;
    }

    private static boolean nearBurning(class_1937 level, class_2338 seat) {
        // Checks the seat, the block under it and its four horizontal neighbours.
        if (burns(level, seat) || burns(level, seat.method_10074())) return true;
        for (class_2350 d : class_2350.class_2353.field_11062) {
            if (burns(level, seat.method_10093(d))) return true;
        }
        return false;
    }

    private static boolean burns(class_1937 level, class_2338 pos) {
        class_2680 s = level.method_8320(pos);
        return s.method_26204() instanceof class_4770
                || s.method_26204() instanceof class_3922
                || s.method_27852(class_2246.field_10092)
                || s.method_26227().method_15767(class_3486.field_15518);
    }

    private boolean touchingFire() {
        // When this first check holds, nothing counts as touching fire and no recoil happens.
        if (mob.method_5753()) return false;
        if (mob.method_5809() || mob.method_5771()) return true;
        class_2338 feet = mob.method_24515();
        return burns(mob.method_37908(), feet) || burns(mob.method_37908(), feet.method_10074());
    }

    private void recoil() {
        class_243 away = mob.method_19538().method_1020(
                class_243.method_24953(fire)).method_18805(1, 0, 1);
        // Directly over the fire's centre the offset is near zero, so it pushes opposite the look
        // direction instead of normalising a near-zero vector.
        away = away.method_1027() < 1.0E-4
                ? mob.method_5720().method_22882().method_18805(1, 0, 1)
                : away.method_1029();
        mob.method_5942().method_6340();
        // Hop of 0.6 horizontally and 0.4 up, away from the fire.
        mob.method_18800(away.field_1352 * 0.6, 0.4, away.field_1350 * 0.6);
        mob.field_6007 = true;
        mob.method_5646();
        if (mob.method_37908() instanceof class_3218 sl) {
            sl.method_14199(class_2398.field_11251, mob.method_23317(),
                    mob.method_23318() + 0.3, mob.method_23321(), 8, 0.2, 0.1, 0.2, 0.02);
        }
        this.badSeat = seat;
        this.badSeatUntil = mob.method_37908().method_8510() + badSeatTicks;
        // Ends the goal at the next continue check; stop then applies the normal cooldown.
        this.finished = true;
    }
}
