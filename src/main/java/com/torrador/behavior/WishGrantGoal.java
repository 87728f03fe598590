/*
 * Grants a player a set of status effects after a short standing ritual, by default only at night.
 * method_6264 runs at most once per scanIntervalTicks and picks a nearby valid player who stares
 * at the mob while either sneaking or holding a catalyst item. method_6269 records startedAt,
 * halts the mob, marks it busy through CsData and plays a sound. While the ritual runs,
 * method_6268 keeps the mob still and facing the player and emits particles. method_6270 grants
 * the reward only if the ritual lasted nearly ritualTicks, and only then sets the cooldown;
 * cleanup drops the target and busy mark without granting.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class WishGrantGoal extends class_1352 implements CleanupAware {
   private final class_1314 mob;
   private final PokemonView view;
   private final boolean nightOnly;
   private final double range;
   private final double stareDot;
   private final int ritualTicks;
   private final int buffDurationTicks;
   private final int cooldownTicks;
   private final int scanIntervalTicks;
   private final double giftChance;
   private final List<String> catalystItems;
   private final String rewardItemId;
   private class_1657 target;
   private long startedAt;
   private long nextScan;
   private long nextFx;
   private long readyAt;

   public WishGrantGoal(class_1314 mob, PokemonView view, Params p) {
      this.mob = mob;
      this.view = view;
      this.nightOnly = p.getBoolean("nightOnly", true);
      this.range = Math.max(2.0, p.getDouble("range", 6.0));
      // stareDot is the threshold passed to Players.isStaringAt and is clamped to 0.2–0.98, so a
      // configured 1.5 becomes 0.98.
      this.stareDot = Math.max(0.2, Math.min(0.98, p.getDouble("stareDot", 0.6)));
      this.ritualTicks = Math.max(20, p.getInt("ritualTicks", 60));
      this.buffDurationTicks = Math.max(100, p.getInt("buffDurationTicks", 2400));
      this.cooldownTicks = Math.max(200, p.getInt("cooldownTicks", 6000));
      this.scanIntervalTicks = Math.max(5, p.getInt("scanIntervalTicks", 20));
      this.giftChance = Math.max(0.0, Math.min(1.0, p.getDouble("chance", 0.5)));
      // With an empty list, holdsCatalyst always returns false, which leaves sneaking as the only
      // way to start.
      this.catalystItems = p.getStringList("catalystItems");
      this.rewardItemId = p.getString("rewardItem", "minecraft:amethyst_shard");
      this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
   }

   public boolean method_6264() {
      long now = this.mob.method_37908().method_8510();
      if (now >= this.readyAt && now >= this.nextScan) {
         // nextScan advances before the other gates are checked, so a check that fails later still
         // waits scanIntervalTicks (20 by default) before the next try.
         this.nextScan = now + (long)this.scanIntervalTicks;
         if (!Riding.isBusy(this.mob) && !this.mob.method_5765() && !CsData.exhausted(this.mob) && !CsData.engaged(this.mob)) {
            if (this.nightOnly && (!this.mob.method_37908().method_8597().comp_642() || this.mob.method_37908().method_8530())) {
               return false;
            } else {
               class_1657 nearest = Players.nearest(this.mob, this.range);
               if (nearest != null && Players.isValid(nearest)) {
                  boolean asks = nearest.method_5715() && Players.isStaringAt(this.mob, nearest, this.stareDot);
                  // && binds tighter than ||, so staring is needed on both paths, and sneaking
                  // stands in for holding a catalyst.
                  if (asks || this.holdsCatalyst(nearest) && Players.isStaringAt(this.mob, nearest, this.stareDot)) {
                     this.target = nearest;
                     return true;
                  } else {
                     return false;
                  }
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean holdsCatalyst(class_1657 player) {
      if (this.catalystItems.isEmpty()) {
         return false;
      } else {
         String main = idOf(player.method_6047());
         String off = idOf(player.method_6079());
         // Either hand counts. Ids are compared as registry strings, so list entries must use the
         // same namespace:path form as the default rewardItem.
         return this.catalystItems.contains(main) || this.catalystItems.contains(off);
      }
   }

   private static String idOf(class_1799 stack) {
      return stack.method_7960() ? "" : class_7923.field_41178.method_10221(stack.method_7909()).toString();
   }

   public boolean method_6266() {
      // The ritual lasts at most ritualTicks: with 60 it continues while fewer than 60 ticks have
      // passed. It breaks off early if the player moves beyond 1.5 × range (9 blocks by default),
      // changes world or becomes invalid, or if the mob becomes busy riding.
      return this.target != null && this.mob.method_37908().method_8510() - this.startedAt < (long)this.ritualTicks && Players.isValid(this.target) && this.target.method_37908() == this.mob.method_37908() && this.mob.method_5739(this.target) <= this.range * 1.5 && !Riding.isBusy(this.mob);
   }

   public void method_6269() {
      this.startedAt = this.mob.method_37908().method_8510();
      // Setting nextFx to startedAt makes the first tick emit particles at once.
      this.nextFx = this.startedAt;
      this.mob.method_5942().method_6340();
      // The busy mark outlasts the ritual by 20 ticks (80 with defaults), and method_6270 and
      // cleanup clear it sooner.
      CsData.markBusy(this.mob, this.ritualTicks + 20);
      class_1937 world = this.mob.method_37908();
      if (world instanceof class_3218) {
         class_3218 level = (class_3218)world;
         level.method_8396((class_1657)null, this.mob.method_24515(), class_3417.field_26980, class_3419.field_15254, 1.2F, 1.2F);
      }
   }

   public void method_6268() {
      if (this.target != null) {
         this.mob.method_5942().method_6340();
         this.mob.method_5988().method_6226(this.target, 30.0F, 30.0F);
         long now = this.mob.method_37908().method_8510();
         class_1937 world = this.mob.method_37908();
         if (world instanceof class_3218) {
            class_3218 level = (class_3218)world;
            if (now >= this.nextFx) {
               // Particles repeat every 6 ticks, which gives ten bursts over a 60-tick ritual.
               this.nextFx = now + 6L;
               level.method_14199(class_2398.field_11207, this.mob.method_23317(), this.mob.method_23318() + 0.6, this.mob.method_23321(), 4, 0.35, 0.35, 0.35, 0.02);
            }
         }

      }
   }

   public void method_6270() {
      long now = this.mob.method_37908().method_8510();
      // The two-tick margin lets a full-length ritual qualify: with ritualTicks 60, any 58 or more
      // elapsed ticks grant. An interrupted ritual grants nothing and sets no cooldown, so it can
      // start again at the next scan.
      if (this.target != null && now - this.startedAt >= (long)(this.ritualTicks - 2) && Players.isValid(this.target) && this.target.method_37908() == this.mob.method_37908()) {
         this.grant(this.target);
         this.readyAt = now + (long)this.cooldownTicks;
      }

      this.target = null;
      // The busy mark is cleared on every stop, whether or not the ritual granted anything.
      CsData.clearBusy(this.mob);
   }

   private void grant(class_1657 player) {
      InstinctEvents.action(this.mob, "wish_grant", () -> {
         // Durations come from buffDurationTicks: 2400 gives 2400, 600 and 1200 ticks, and
         // amplifier 1 is an effect's second level.
         player.method_6092(new class_1293(class_1294.field_5926, this.buffDurationTicks, 1, false, true));
         player.method_6092(new class_1293(class_1294.field_5924, this.buffDurationTicks / 4, 0, false, true));
         player.method_6092(new class_1293(class_1294.field_5898, this.buffDurationTicks / 2, 1, false, true));
         class_1937 world = this.mob.method_37908();
         // Sound, particles and the gift happen only in a server world; the effects above are
         // applied in any world.
         if (world instanceof class_3218 level) {
            level.method_8396((class_1657)null, player.method_24515(), class_3417.field_14709, class_3419.field_15248, 0.8F, 1.5F);
            level.method_14199(class_2398.field_11220, player.method_23317(), player.method_23318() + 1.0, player.method_23321(), 20, 0.4, 0.5, 0.4, 0.1);
            if (this.mob.method_6051().method_43058() < this.giftChance) {
               class_2960 id = class_2960.method_12829(this.rewardItemId);
               // An id that fails to parse falls back to field_8162, which the next check treats
               // as no gift.
               class_1792 item = id == null ? class_1802.field_8162 : (class_1792)class_7923.field_41178.method_10223(id);
               if (item != null && item != class_1802.field_8162) {
                  class_1542 drop = new class_1542(level, this.mob.method_23317(), this.mob.method_23318() + 0.5, this.mob.method_23321(), new class_1799(item, 1));
                  drop.method_6988();
                  level.method_8649(drop);
               }
            }
         }
      });
   }

   public void cleanup() {
      CsData.clearBusy(this.mob);
      this.target = null;
   }
}
