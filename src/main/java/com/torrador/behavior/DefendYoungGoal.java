/*
 * Runs a mob goal in which an adult Pokemon guards young of its own family. On a jittered scan
 * timer, the start check first looks for a recent alarm about a guarded cub being attacked, and
 * otherwise for a guarded cub with a player close to it. Cub and threat are held by weak
 * references and read again by every tick and every continue check. Tick makes the threat the
 * attack target when aggressive and the threat came from an alarm or is in melee range; otherwise
 * the mob stands between cub and threat and growls every 40 ticks. Stop clears both references and
 * starts the cooldown.
 */
package com.torrador.behavior;

import com.torrador.core.Alarms;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Allies;
import com.torrador.util.Anim;
import com.torrador.util.Family;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.Targets;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class DefendYoungGoal extends class_1352 {
   private final class_1314 mob;
   private final PokemonView view;
   private final Family family;
   private final boolean wildOnly;
   private final double guardRange;
   private final double warnRange;
   private final double attackRange;
   private final int scanIntervalTicks;
   private final int maxTicks;
   private final int cooldownTicks;
   private final int alarmTtlTicks;
   private final double speed;
   private final boolean aggressive;
   /**
    * Held weakly: a cleared reference makes get() return null, which the continue check treats as
    * the end of the run.
    */
   private WeakReference<class_1308> cub = new WeakReference<>(null);
   private WeakReference<class_1309> threat = new WeakReference<>(null);
   /**
    * True when the threat came from an alarm; an aggressive mob attacks such a threat at once, but
    * attacks a player found nearby only within attackRange.
    */
   private boolean fromAlarm;
   private int scanTimer;
   private int cooldown;
   private int ticks;
   private int repathTimer;

   public DefendYoungGoal(class_1314 mob, PokemonView view, Params p) {
      this.mob = mob;
      this.view = view;
      this.family = Family.of(p);
      this.wildOnly = p.getBoolean("wildOnly", true);
      this.guardRange = Math.max(4.0, p.getDouble("guardRange", 14.0));
      this.warnRange = Math.max(2.0, p.getDouble("warnRange", 6.0));
      this.attackRange = Math.max(1.5, p.getDouble("attackRange", 3.5));
      this.scanIntervalTicks = Math.max(10, p.getInt("scanIntervalTicks", 20));
      this.maxTicks = Math.max(40, p.getInt("maxTicks", 240));
      this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 300));
      this.alarmTtlTicks = Math.max(20, p.getInt("alarmTtlTicks", 100));
      this.speed = p.getDouble("speed", 1.25);
      this.aggressive = p.getBoolean("aggressive", true);
      // Claims movement and look control, but not jump.
      this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
   }

   @Override
   public boolean method_6264() {
      if (this.cooldown > 0) {
         // Cooldown drops by 2 per start check, so the default 300 needs 150 checks.
         this.cooldown -= 2;
         return false;
      } else if (--this.scanTimer > 0) {
         return false;
      } else {
         // Reset to half the interval plus 0 to 4, so the default 20 gives 10 to 14 checks between
         // scans.
         this.scanTimer = this.scanIntervalTicks / 2 + this.mob.method_6051().method_43048(5);
         if (this.wildOnly && this.view.owned()) {
            return false;
         } else if (!Riding.isBusy(this.mob) && this.mob.method_5968() == null) {
            // Cubs never guard.
            if (this.family.isCub(this.mob)) {
               return false;
            } else {
               // parents comes from Family.searchIds and limits both the ally search and the alarm
               // search to the mob's family.
               Set<String> parents = this.family.searchIds(this.mob);
               List<class_1308> nearby = Allies.nearby(this.mob, this.guardRange, parents, 12);
               if (nearby.isEmpty()) {
                  return false;
               } else {
                  // A recent alarm takes precedence, but only when its victim is a different mob
                  // that is a cub this mob guards.
                  Alarms.Hit hit = Alarms.findRecentThreat(this.mob, parents, this.guardRange, this.alarmTtlTicks);
                  if (hit != null && hit.victim() != this.mob && this.family.isCub(hit.victim()) && this.family.guards(this.mob, hit.victim())) {
                     this.cub = new WeakReference<>(hit.victim());
                     this.threat = new WeakReference<>(hit.attacker());
                     this.fromAlarm = true;
                     return true;
                  } else {
                     // Otherwise the first guarded cub in the nearby list that has a player within
                     // warnRange is chosen, and that player becomes the threat.
                     for (class_1308 c : nearby) {
                        if (!this.family.isCub(c) || !this.family.guards(this.mob, c)) {
                           continue;
                        }

                        class_1657 player = Players.nearest(c, this.warnRange);
                        if (player == null) {
                           continue;
                        }

                        this.cub = new WeakReference<>(c);
                        this.threat = new WeakReference<>(player);
                        this.fromAlarm = false;
                        return true;
                     }

                     return false;
                  }
               }
            }
         } else {
            return false;
         }
      }
   }

   @Override
   public boolean method_6266() {
      class_1308 young = this.cub.get();
      class_1309 danger = this.threat.get();
      if (young != null && danger != null && young.method_5805() && danger.method_5805()) {
         // If Targets.set in tick gives the mob a target, this check ends the goal the next time
         // it runs.
         if (this.mob.method_5968() == null && !Riding.isBusy(this.mob) && this.ticks < this.maxTicks) {
            // The run lasts while the threat stays within 1.5 times guardRange of the cub; the
            // default 14 gives 21 blocks, or 441 squared.
            double r = this.guardRange * 1.5;
            return danger.method_5858(young) <= r * r;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public boolean method_38846() {
      return true;
   }

   @Override
   public void method_6269() {
      this.ticks = 0;
      this.repathTimer = 0;
      BehaviorIcons.show(this.mob);
      Anim.play(this.mob, "ci_defend");
      this.growl();
   }

   @Override
   public void method_6268() {
      this.ticks++;
      class_1308 young = this.cub.get();
      class_1309 danger = this.threat.get();
      if (young != null && danger != null) {
         this.mob.method_5988().method_6226(danger, 40.0F, 40.0F);
         // Melee means the threat is within attackRange of either the cub or this mob; the default
         // 3.5 gives a squared limit of 12.25.
         boolean inMelee = danger.method_5858(young) <= this.attackRange * this.attackRange || danger.method_5858(this.mob) <= this.attackRange * this.attackRange;
         if (this.aggressive && (this.fromAlarm || inMelee)) {
            Targets.set(this.mob, danger);
         } else {
            // Stand two blocks from the cub, on the side facing the threat.
            class_243 dir = danger.method_19538().method_1020(young.method_19538());
            class_243 flat = new class_243(dir.field_1352, 0.0, dir.field_1350);
            // The offset is flattened to the horizontal plane and scaled to 2 blocks. If threat
            // and cub nearly share an x/z position (squared length under 0.0001), the cub's own
            // position is used, so a zero vector is never normalized.
            class_243 stand = flat.method_1027() < 1.0E-4 ? young.method_19538() : young.method_19538().method_1019(flat.method_1029().method_1021(2.0));
            // Within 1.5 blocks (2.25 squared) of the stand point the mob stops; otherwise it
            // repaths at most every 10 ticks.
            if (this.mob.method_19538().method_1025(stand) > 2.25) {
               if (--this.repathTimer <= 0) {
                  this.repathTimer = 10;
                  this.mob.method_5942().method_6337(stand.field_1352, stand.field_1351, stand.field_1350, this.speed);
               }
            } else {
               this.mob.method_5942().method_6340();
            }

            // The warning repeats every 40 ticks while the mob stands guard.
            if (this.ticks % 40 == 0) {
               Anim.play(this.mob, "ci_defend");
               this.growl();
            }
         }
      }
   }

   @Override
   public void method_6270() {
      // Only the references, ticks and cooldown are reset here; fromAlarm is set again by the next
      // start check and repathTimer by start.
      this.mob.method_5942().method_6340();
      this.cub = new WeakReference<>(null);
      this.threat = new WeakReference<>(null);
      this.cooldown = this.cooldownTicks;
      this.ticks = 0;
   }

   private void growl() {
      // A null player argument plays the growl at the mob's position for everyone nearby, at
      // volume 0.6 and pitch 0.9.
      this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(), class_3417.field_14937, class_3419.field_15254, 0.6F, 0.9F);
   }
}
