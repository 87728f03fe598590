/*
 * Sends a mob to a nearby block that passes acceptsHoney, waits beside it, and raises that block's
 * field_20420 property by one. method_6264 is gated by the readyAt tick, ownership, target, riding
 * and CsData state, day without method_8419, a random chance and a PlaceMemory lookup, and each
 * refusal sets its own retry delay. Once started, timer counts down from workTicks + 100 and the
 * deposit happens on the tick it equals workTicks. CsData's busy mark is set in method_6269 and
 * cleared in both method_6270 and cleanup.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.BlockEdits;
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
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_4481;

public final class SharedBeehiveGoal extends class_1352 implements CleanupAware {
   private final class_1314 mob;
   private final PokemonView view;
   private final boolean wildOnly;
   private final double chance;
   private final int searchRange;
   private final double speed;
   private final int workTicks;
   private final int cooldownTicks;
   private final int memoryTicks;
   private class_2338 hive;
   private int timer;
   /**
    * Game time before which method_6264 refuses; set on each refusal and to cooldownTicks after
    * method_6270.
    */
   private long readyAt;

   /**
    * Ranges and timings are clamped to minimums, e.g. a workTicks of 10 becomes 40.
    */
   public SharedBeehiveGoal(class_1314 mob, PokemonView view, Params params) {
      this.mob = mob;
      this.view = view;
      this.wildOnly = params.getBoolean("wildOnly", false);
      this.chance = params.getDouble("chance", 0.35D);
      this.searchRange = Math.max(4, params.getInt("searchRange", 12));
      this.speed = Math.max(0.5D, params.getDouble("speed", 0.95D));
      this.workTicks = Math.max(40, params.getInt("workTicks", 80));
      this.cooldownTicks = Math.max(100, params.getInt("cooldownTicks", 300));
      this.memoryTicks = Math.max(40, params.getInt("memoryTicks", 400));
      this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
   }

   public boolean method_6264() {
      class_1937 level = this.mob.method_37908();
      long now = level.method_8510();
      if (now < this.readyAt) {
         return false;
      } else if (this.wildOnly && this.view.owned()) {
         return false;
      } else if (this.mob.method_5968() != null || Riding.isBusy(this.mob) || CsData.exhausted(this.mob) || CsData.engaged(this.mob)) {
         return false;
      } else if (level.method_8530() && !level.method_8419()) {
         if (this.mob.method_6051().method_43058() >= this.chance) {
            this.readyAt = now + 40L;
            return false;
         } else {
            class_2338 found = PlaceMemory.find(level, "beehive", this.mob.method_24515(), this.searchRange, this.memoryTicks, SharedBeehiveGoal::acceptsHoney);
            // A result identical to PlaceMemory.LATER retries after 10 ticks, and null after 120.
            if (found == PlaceMemory.LATER) {
               this.readyAt = now + 10L;
               return false;
            } else if (found == null) {
               this.readyAt = now + 120L;
               return false;
            } else {
               this.hive = found;
               return true;
            }
         }
      } else {
         this.readyAt = now + 200L;
         return false;
      }
   }

   public boolean method_6266() {
      // Ends when timer reaches 0, the block stops passing acceptsHoney (for example once the
      // property reaches 5), or the mob gains a target, riding state or CsData engagement.
      return this.hive != null && this.timer > 0 && acceptsHoney(this.mob.method_37908(), this.hive) && this.mob.method_5968() == null && !Riding.isBusy(this.mob) && !CsData.engaged(this.mob);
   }

   public void method_6269() {
      // The extra 100 ticks are travel time: with workTicks 80 the timer starts at 180, leaving
      // 100 ticks to reach the hive before the deposit tick at 80.
      this.timer = this.workTicks + 100;
      CsData.markBusy(this.mob, this.timer);
      this.mob.method_5942().method_6337(this.hive.method_10263() + 0.5D, this.hive.method_10264() + 0.5D, this.hive.method_10260() + 0.5D, this.speed);
   }

   public void method_6268() {
      this.timer--;
      if (this.hive != null && this.mob.method_37908() instanceof class_3218) {
         class_3218 level = (class_3218)this.mob.method_37908();
         this.mob.method_5988().method_20248(this.hive.method_10263() + 0.5D, this.hive.method_10264() + 0.5D, this.hive.method_10260() + 0.5D);
         // Squared distance 6.25 means within 2.5 blocks of the hive centre.
         if (this.mob.method_5649(this.hive.method_10263() + 0.5D, this.hive.method_10264() + 0.5D, this.hive.method_10260() + 0.5D) <= 6.25D) {
            this.mob.method_5942().method_6340();
            if (this.timer % 20 == 0) {
               level.method_14199(class_2398.field_20534, this.hive.method_10263() + 0.5D, this.hive.method_10264() + 0.5D, this.hive.method_10260() + 0.5D, 3, 0.3D, 0.3D, 0.3D, 0.01D);
            }

            // The deposit fires only if the mob is in range on the exact tick timer equals
            // workTicks; arriving later lets the timer run out with no honey added.
            if (this.timer == this.workTicks) {
               this.depositHoney(level);
            }
         } else if (this.mob.method_5942().method_6357()) {
            this.mob.method_5942().method_6337(this.hive.method_10263() + 0.5D, this.hive.method_10264() + 0.5D, this.hive.method_10260() + 0.5D, this.speed);
         }

      }
   }

   public void method_6270() {
      this.hive = null;
      this.timer = 0;
      this.mob.method_5942().method_6340();
      CsData.clearBusy(this.mob);
      this.readyAt = this.mob.method_37908().method_8510() + (long)this.cooldownTicks;
   }

   public void cleanup() {
      CsData.clearBusy(this.mob);
   }

   /**
    * Rechecks acceptsHoney on the current state, builds the state with the property one higher,
    * and only if BlockEdits.allow agrees runs the block change, sound and particles inside
    * InstinctEvents.action under the shared_beehive key.
    */
   private void depositHoney(class_3218 level) {
      class_2338 pos = this.hive;
      class_2680 state = level.method_8320(pos);
      if (acceptsHoney(level, pos)) {
         class_2680 next = (class_2680)state.method_11657(class_4481.field_20420, (Integer)state.method_11654(class_4481.field_20420) + 1);
         if (BlockEdits.allow(level, this.mob, pos, next)) {
            InstinctEvents.action(this.mob, "shared_beehive", () -> {
               level.method_8652(pos, next, 3);
               level.method_8396(null, pos, class_3417.field_20612, class_3419.field_15245, 0.8F, 1.0F);
               level.method_14199(class_2398.field_11211, (double)pos.method_10263() + 0.5D, (double)pos.method_10264() + 0.7D, (double)pos.method_10260() + 0.5D, 6, 0.3D, 0.3D, 0.3D, 0.02D);
            });
         }
      }
   }

   /**
    * True only for blocks in tag field_20340 that carry field_20420 with a value below 5, so a
    * level of 5 is never raised.
    */
   private static boolean acceptsHoney(class_1937 level, class_2338 pos) {
      class_2680 state = level.method_8320(pos);
      return state.method_26164(class_3481.field_20340) && state.method_28498(class_4481.field_20420) && (Integer)state.method_11654(class_4481.field_20420) < 5;
   }
}
