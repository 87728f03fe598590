/*
 * Finds a flock animal that has strayed from the group and nudges it back. method_6264 throttles
 * itself by scanIntervalTicks, rolls chance, gathers living flock animals within herdSearchRange,
 * averages their positions and picks the one farthest from that centre beyond maxStrayDistance.
 * The mob then keeps pathing to a point 1.8 blocks past the stray on the side away from the
 * centre. Within 3 blocks it runs an InstinctEvents action that paths the stray to the stored
 * centre and ends the run. A run lasts at most 160 ticks, and CsData's busy mark is cleared on
 * stop or cleanup.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1472;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class SheepdogHerdGoal extends class_1352 implements CleanupAware {
   private final class_1314 mob;
   private final PokemonView view;
   private final boolean wildOnly;
   private final double chance;
   private final double searchRange;
   private final double strayDistance;
   private final double speed;
   private final int scanIntervalTicks;
   private final int cooldownTicks;
   /**
    * Species ids counted as flock besides class_1472 entities; the four defaults apply only when
    * the flock param set is empty.
    */
   private final Set<String> flock;
   private class_1308 stray;
   /**
    * Average flock position fixed at selection time; it is not updated while the run lasts.
    */
   private class_243 center;
   private int ticks;
   private long readyAt;
   private boolean done;

   public SheepdogHerdGoal(class_1314 mob, PokemonView view, Params params) {
      this.center = class_243.field_1353;
      this.mob = mob;
      this.view = view;
      this.wildOnly = params.getBoolean("wildOnly", false);
      this.chance = params.getDouble("chance", 0.4D);
      this.searchRange = Math.max(6.0D, params.getDouble("herdSearchRange", 16.0D));
      this.strayDistance = Math.max(3.0D, params.getDouble("maxStrayDistance", 5.5D));
      this.speed = Math.max(0.6D, params.getDouble("speed", 1.15D));
      this.scanIntervalTicks = Math.max(20, params.getInt("scanIntervalTicks", 60));
      this.cooldownTicks = Math.max(60, params.getInt("cooldownTicks", 160));
      Set<String> custom = params.getStringSet("flock");
      this.flock = custom.isEmpty() ? Set.of("wooloo", "dubwool", "mareep", "flaaffy") : custom;
      this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
   }

   public boolean method_6264() {
      long now = this.mob.method_37908().method_8510();
      if (now < this.readyAt) {
         return false;
      } else {
         // readyAt moves forward before any other check, so every later refusal waits a full scan
         // interval.
         this.readyAt = now + (long)this.scanIntervalTicks;
         if (this.wildOnly && this.view.owned()) {
            return false;
         } else if (this.mob.method_5968() == null && !Riding.isBusy(this.mob) && !CsData.exhausted(this.mob) && !CsData.engaged(this.mob)) {
            if (this.mob.method_6051().method_43058() >= this.chance) {
               return false;
            } else {
               List<class_1308> animals = this.mob.method_37908().method_8390(class_1308.class, this.mob.method_5829().method_1014(this.searchRange), this::isFlock);
               // With fewer than two animals there is no group to stray from, so nothing starts.
               if (animals.size() < 2) {
                  return false;
               } else {
                  double cx = 0.0D;
                  double cy = 0.0D;
                  double cz = 0.0D;

                  for(class_1308 a : animals) {
                     cx += a.method_23317();
                     cy += a.method_23318();
                     cz += a.method_23321();
                  }

                  class_243 c = new class_243(cx / (double)animals.size(), cy / (double)animals.size(), cz / (double)animals.size());
                  class_1308 farthest = null;
                  // Starting best at the squared stray distance means only animals beyond
                  // maxStrayDistance qualify; with 5.5, the squared distance must exceed 30.25.
                  double best = this.strayDistance * this.strayDistance;

                  for(class_1308 a : animals) {
                     double d = a.method_19538().method_1025(c);
                     if (d > best) {
                        best = d;
                        farthest = a;
                     }
                  }

                  if (farthest == null) {
                     return false;
                  } else {
                     this.stray = farthest;
                     this.center = c;
                     return true;
                  }
               }
            }
         } else {
            return false;
         }
      }
   }

   public boolean method_6266() {
      // The 160-tick cap matches the busy mark set in method_6269.
      return !this.done && this.stray != null && this.stray.method_5805() && this.ticks < 160 && !Riding.isBusy(this.mob) && !CsData.engaged(this.mob);
   }

   public void method_6269() {
      this.done = false;
      this.ticks = 0;
      CsData.markBusy(this.mob, 160);
      this.behindStray();
   }

   public void method_6268() {
      ++this.ticks;
      if (this.stray != null && this.mob.method_37908() instanceof class_3218) {
         class_3218 level = (class_3218)this.mob.method_37908();
         this.mob.method_5988().method_6226(this.stray, 30.0F, 30.0F);
         // Re-aims behind the stray every 15 ticks because the stray keeps moving.
         if (this.ticks % 15 == 0) {
            this.behindStray();
         }

         // Squared distance 9 is within 3 blocks; done then ends the run, so the action fires at
         // most once per run.
         if (this.mob.method_5858(this.stray) <= 9.0D) {
            // Copied into locals so the lambda keeps this tick's stray and centre even after
            // method_6270 clears stray.
            class_1308 target = this.stray;
            class_243 to = this.center;
            InstinctEvents.action(this.mob, "sheepdog_herd", () -> {
               level.method_8396(null, this.mob.method_24515(), class_3417.field_14724, class_3419.field_15254, 0.7F, 1.25F);
               target.method_5942().method_6337(to.field_1352, to.field_1351, to.field_1350, 1.1D);
               level.method_14199(class_2398.field_11211, target.method_23317(), target.method_23318() + (double)target.method_17682() + 0.2D, target.method_23321(), 4, 0.2D, 0.2D, 0.2D, 0.02D);
            });
            this.done = true;
         }

      }
   }

   public void method_6270() {
      this.stray = null;
      this.mob.method_5942().method_6340();
      CsData.clearBusy(this.mob);
      this.readyAt = this.mob.method_37908().method_8510() + (long)this.cooldownTicks;
   }

   public void cleanup() {
      CsData.clearBusy(this.mob);
   }

   /**
    * The centre-to-stray direction is normalised, or +x when its squared length is under 1e-4;
    * e.g. centre (0,64,0) and stray (4,64,3) give direction (0.8,0,0.6) and a spot at (5.44, stray
    * y, 4.08).
    */
   private void behindStray() {
      if (this.stray != null) {
         class_243 away = this.stray.method_19538().method_1020(this.center);
         class_243 dir = away.method_1027() < 1.0E-4 ? new class_243(1.0D, 0.0D, 0.0D) : away.method_1029();
         class_243 spot = this.stray.method_19538().method_1019(dir.method_1021(1.8D));
         this.mob.method_5942().method_6337(spot.field_1352, this.stray.method_23318(), spot.field_1350, this.speed);
      }
   }

   /**
    * Excludes the goal's own mob and any candidate failing method_5805; any class_1472 counts,
    * otherwise an id from CobblemonBridge.speciesIds must be in flock.
    */
   private boolean isFlock(class_1308 candidate) {
      if (candidate != this.mob && candidate.method_5805()) {
         if (candidate instanceof class_1472) {
            return true;
         } else {
            for (String id : CobblemonBridge.speciesIds(candidate)) {
               if (this.flock.contains(id)) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }
}
