/*
 * Runs a mob goal in which a wild Pokemon answers a player's crowd call. The start check is
 * throttled by world time; it finds the nearest player within callRange and joins that player's
 * active CrowdCalls call for the configured group. While the goal runs, the tick circles the
 * player on a ring of the given radius. When the player throws food nearby, the call is ended and
 * the goal switches to walking to one item and eating it. Tick, the continue check and stop share
 * the done flag, the food reference and the call, and stop leaves any joined call before starting
 * the cooldown.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CrowdCalls;
import com.torrador.util.Friendship;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Joins a nearby player's active {@link CrowdCalls} call for the configured
 * {@code group} and circles that player. If the player throws food nearby, the
 * call ends and the Pokemon walks over and eats one item. Getting hurt by the
 * player also ends the call.
 */
public final class CrowdBegGoal extends class_1352 {
   private final class_1314 mob;
   private final PokemonView view;
   private final boolean wildOnly;
   private final String group;
   private final double callRange;
   private final double radius;
   private final double speed;
   private final double orbitSpeed;
   private final int maxTicks;
   private final int cooldownTicks;
   private final int scanIntervalTicks;
   private final double foodRange;
   /**
    * Player being circled, set together with call by the start check and cleared by stop.
    */
   private class_1657 target;
   /**
    * Call joined with this mob's UUID; stop passes the same UUID to leave.
    */
   private CrowdCalls.Call call;
   /**
    * Non-null once thrown food has been spotted; from then on tick only runs the eating path, and
    * the call has already been ended.
    */
   private class_1542 food;
   /**
    * Orbit angle in radians around the player, randomized at start and advanced by orbitSpeed each
    * tick.
    */
   private double angle;
   private int ticks;
   /**
    * Counts down by 2 per refused start check; once it reaches 0 or below, scanning resumes.
    */
   private int cooldown;
   private int repathTimer;
   /**
    * World time before which the start check does no scanning.
    */
   private long nextScan;
   /**
    * Set by tick after eating or after being hurt by the player; it makes the continue check fail
    * so stop runs.
    */
   private boolean done;

   public CrowdBegGoal(class_1314 mob, PokemonView view, Params p) {
      this.mob = mob;
      this.view = view;
      this.wildOnly = p.getBoolean("wildOnly", true);
      this.group = p.getString("group", "");
      // Ranges are clamped to minimums, so a configured callRange of 5 becomes 8 and a radius of 1
      // becomes 1.5.
      this.callRange = Math.max(8.0, p.getDouble("callRange", 28.0));
      this.radius = Math.max(1.5, p.getDouble("radius", 3.0));
      this.speed = p.getDouble("speed", 1.25);
      this.orbitSpeed = p.getDouble("orbitSpeed", 0.06);
      this.maxTicks = Math.max(100, p.getInt("maxTicks", 1200));
      this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 3000));
      this.scanIntervalTicks = Math.max(5, p.getInt("scanIntervalTicks", 20));
      this.foodRange = Math.max(3.0, p.getDouble("foodRange", 8.0));
      // Claims movement, look and jump control, so other goals that need those controls cannot run
      // alongside this one.
      this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
   }

   @Override
   public boolean method_6264() {
      // An empty group turns the goal off entirely.
      if (this.group.isEmpty()) {
         return false;
      } else if (this.cooldown > 0) {
         // Cooldown drops by 2 per call here, so the default 3000 takes 1500 start checks before
         // scanning resumes.
         this.cooldown -= 2;
         return false;
      } else {
         long now = this.mob.method_37908().method_8510();
         if (now < this.nextScan) {
            return false;
         } else {
            // The next scan is booked before the ownership and busy checks, so a rejected attempt
            // still waits a full scanIntervalTicks (default 20).
            this.nextScan = now + this.scanIntervalTicks;
            if (this.wildOnly && this.view.owned()) {
               return false;
            } else if (!Riding.isBusy(this.mob) && this.mob.method_5968() == null && this.mob.method_6065() == null) {
               class_1657 p = Players.nearest(this.mob, this.callRange);
               if (p == null) {
                  return false;
               } else {
                  CrowdCalls.Call c = CrowdCalls.active(p, this.group, now);
                  // The result of join decides whether the goal starts; a null or refused call
                  // leaves target unset.
                  if (c != null && c.join(this.mob.method_5667())) {
                     this.target = p;
                     this.call = c;
                     return true;
                  } else {
                     return false;
                  }
               }
            } else {
               return false;
            }
         }
      }
   }

   @Override
   public boolean method_6266() {
      if (!this.done && this.target != null && this.call != null) {
         if (Players.isValid(this.target) && this.target.method_37908() == this.mob.method_37908()) {
            if (!Riding.isBusy(this.mob) && this.mob.method_5968() == null) {
               if (this.food != null) {
                  // While eating, the goal continues only while the item entity is alive with a
                  // non-empty stack, with 200 ticks more than maxTicks allowed (1400 with the
                  // default).
                  return this.food.method_5805() && !this.food.method_6983().method_7960() && this.ticks < this.maxTicks + 200;
               } else {
                  // While circling, the goal stops when the call ends, after maxTicks, or when the
                  // player is farther than 1.5 times callRange; with 28 the squared limit is
                  // 28*28*2.25 = 1764, that is 42 blocks.
                  return !this.call.ended(this.mob.method_37908().method_8510()) && this.ticks < this.maxTicks && this.mob.method_5858(this.target) <= this.callRange * this.callRange * 2.25;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public boolean method_38846() {
      // Tick runs every game tick, and the orbit step, the 10-tick food check and the 8-tick
      // repath counter depend on that.
      return true;
   }

   @Override
   public void method_6269() {
      this.ticks = 0;
      this.done = false;
      this.food = null;
      this.repathTimer = 0;
      // Random start angle in [0, 2π).
      this.angle = this.mob.method_6051().method_43058() * Math.PI * 2.0;
      BehaviorIcons.show(this.mob);
   }

   @Override
   public void method_6268() {
      this.ticks++;
      if (this.food != null) {
         this.tickEat();
      } else {
         // Being hurt by the target player ends the call and marks the goal done; this is only the
         // case while the player is the last attacker and the hurt time is still running.
         if (this.mob.method_6065() == this.target && this.mob.field_6235 > 0) {
            this.call.end();
            this.done = true;
            return;
         }

         // Food near the player is searched for every 10 ticks; finding some ends the call and
         // switches to eating from the next tick on.
         if (this.ticks % 10 == 0) {
            class_1542 f = this.droppedFood();
            if (f != null) {
               this.call.end();
               this.food = f;
               return;
            }
         }

         this.mob.method_5988().method_6226(this.target, 40.0F, 40.0F);
         // With the default 0.06 radians per tick, one lap takes about 105 ticks.
         this.angle += this.orbitSpeed;
         if (--this.repathTimer <= 0) {
            this.repathTimer = 8;
            // The orbit point is recomputed every 8 ticks on a flat circle of the given radius
            // around the player's position, so the navigation target trails the advancing angle.
            class_243 o = this.target.method_19538().method_1031(Math.cos(this.angle) * this.radius, 0.0, Math.sin(this.angle) * this.radius);
            this.mob.method_5942().method_6337(o.field_1352, o.field_1351, o.field_1350, this.speed);
         }

         // Occasional hop: a 1 in 40 chance per tick while on the ground.
         if (this.mob.method_24828() && this.mob.method_6051().method_43048(40) == 0) {
            this.mob.method_5993().method_6233();
         }
      }
   }

   private class_1542 droppedFood() {
      // Collects item entities within foodRange of the player's bounding box that were thrown by a
      // player, are owned by the target and hold food, then returns the one nearest the mob, or
      // null.
      List<class_1542> found = this.mob.method_37908().method_8390(class_1542.class, this.target.method_5829().method_1014(this.foodRange), e -> Friendship.isThrownByPlayer(e) && e.method_24921() == this.target && e.method_6983().method_19267());
      if (found.isEmpty()) {
         return null;
      } else {
         found.sort(Comparator.comparingDouble(this.mob::method_5858));
         return found.get(0);
      }
   }

   private void tickEat() {
      this.mob.method_5988().method_20248(this.food.method_23317(), this.food.method_23318(), this.food.method_23321());
      // 2.56 is 1.6 squared, so beyond 1.6 blocks the mob keeps walking to the item at 1.1 times
      // speed, repathing every 8 ticks.
      if (this.mob.method_5858(this.food) > 2.5600000000000005) {
         if (--this.repathTimer <= 0) {
            this.repathTimer = 8;
            this.mob.method_5942().method_6337(this.food.method_23317(), this.food.method_23318(), this.food.method_23321(), this.speed * 1.1);
         }
      } else {
         // The stack is copied and shrunk by one; the entity is then removed if that was its last
         // item, or otherwise given the smaller stack, so only one item is eaten.
         class_1799 stack = this.food.method_6983().method_7972();
         stack.method_7934(1);
         if (stack.method_7960()) {
            this.food.method_31472();
         } else {
            this.food.method_6979(stack);
         }

         this.mob.method_6104(class_1268.field_5808);
         this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(), class_3417.field_20614, class_3419.field_15254, 0.8F, 1.2F);
         // Setting done ends the goal through the continue check.
         this.done = true;
      }
   }

   @Override
   public void method_6270() {
      // Stop halts navigation, leaves the call, clears per-run state and starts the cooldown; done
      // is reset by start rather than here.
      this.mob.method_5942().method_6340();
      if (this.call != null) {
         this.call.leave(this.mob.method_5667());
      }

      this.call = null;
      this.target = null;
      this.food = null;
      this.cooldown = this.cooldownTicks;
      this.ticks = 0;
   }
}
