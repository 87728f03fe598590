/*
 * Runs a per-tick passive disguise routine for a Ditto. On a scan timer it may copy a nearby
 * player, which makes the mob invisible and gives it that player's skin, or it may transform into
 * a nearby Pokemon through the DittoForms integration or the native transform. The command tags
 * ci_ditto_disguise and ci_ditto_player mark an active disguise on the entity itself. The fields
 * until, readyAt and scanAt track in world time when the disguise ends, when the cooldown is over
 * and when the next scan happens. A disguise is revealed when its time runs out, when the mob
 * becomes busy or battles, when a stranger comes close, when the copied player is lost, or when
 * the mob is attacked; the static helpers let other code strip a disguise too.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.DittoFormsCompat;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.Retaliating;
import com.torrador.util.CsData;
import com.torrador.util.DittoFace;
import com.torrador.util.PlayerDisguises;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.VisualState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class DittoTransformPassive implements PassiveBehavior, Retaliating {
   /**
    * Entity tag marking a Pokemon transform disguise; it stays on the entity, which is why the
    * first tick clears leftovers.
    */
   public static final String TAG = "ci_ditto_disguise";
   /**
    * Entity tag marking a player-copy disguise, paired with invisibility.
    */
   public static final String TAG_PLAYER = "ci_ditto_player";
   private final boolean wildOnly;
   private final double chance;
   private final double searchRange;
   private final double playerRange;
   private final double revealRange;
   private final int durationTicks;
   private final int cooldownTicks;
   private final int scanIntervalTicks;
   private final String visual;
   private final double playerCopyChance;
   private final int playerCopyTicks;
   /**
    * Set on the first tick so stale tags are cleared only once per instance.
    */
   private boolean cleaned;
   /**
    * World time at which the current disguise ends; 0 means no disguise is active.
    */
   private long until;
   /**
    * World time from which a new disguise may be attempted.
    */
   private long readyAt;
   /**
    * World time of the next scan.
    */
   private long scanAt;

   public DittoTransformPassive(Params p) {
      this.wildOnly = p.getBoolean("wildOnly", true);
      this.chance = p.getDouble("chance", 0.35);
      this.searchRange = Math.max(3.0, p.getDouble("searchRange", 12.0));
      this.playerRange = Math.max(8.0, p.getDouble("playerRange", 32.0));
      // A revealRange of 0 turns off being revealed by nearby players.
      this.revealRange = Math.max(0.0, p.getDouble("revealRange", 2.5));
      this.durationTicks = Math.max(100, p.getInt("durationTicks", 2400));
      this.cooldownTicks = Math.max(100, p.getInt("cooldownTicks", 1200));
      this.scanIntervalTicks = Math.max(20, p.getInt("scanIntervalTicks", 100));
      // "native" excludes DittoForms and "dittoforms" excludes the native transform; any other
      // value, including the default "auto", uses DittoForms when available and falls back to the
      // native transform.
      this.visual = p.getString("visual", "auto").toLowerCase(Locale.ROOT);
      // Clamped to [0, 1]; the default 0 turns player copying off.
      this.playerCopyChance = Math.max(0.0, Math.min(1.0, p.getDouble("playerCopyChance", 0.0)));
      this.playerCopyTicks = Math.max(100, p.getInt("playerCopyTicks", 1800));
   }

   @Override
   public void tick(class_1308 mob, PokemonView view) {
      if (mob.method_37908() instanceof class_3218 w) {
         boolean df = !this.visual.equals("native") && DittoFormsCompat.available();
         // Example: with "auto", DittoForms missing and the native transform available, df is
         // false and real is true; with "dittoforms" and DittoForms missing, real is false.
         boolean real = df || !this.visual.equals("dittoforms") && CobblemonBridge.nativeTransformAvailable();
         // Without any transform backend, the behavior only runs when player copying is enabled.
         if (!real && this.playerCopyChance <= 0.0) {
            return;
         }

         // Clear disguise tags left over from before the behavior was attached.
         if (!this.cleaned) {
            this.cleaned = true;
            if (mob.method_5752().contains("ci_ditto_disguise")) {
               clearDisguise(mob);
               mob.method_5738("ci_ditto_disguise");
            }

            if (mob.method_5752().contains("ci_ditto_player")) {
               mob.method_5648(false);
               mob.method_5738("ci_ditto_player");
            }
         }

         long now = w.method_8510();
         if (CobblemonBridge.isTransformed(mob)) {
            DittoFace.mark(mob);
         }

         if (this.until > 0L) {
            // If both tags are gone, for instance after onBallHit removed them, the disguise is
            // treated as ended elsewhere: only the cooldown is started, with no puff.
            if (!mob.method_5752().contains("ci_ditto_disguise") && !mob.method_5752().contains("ci_ditto_player")) {
               this.until = 0L;
               this.readyAt = now + this.cooldownTicks;
               return;
            }

            // reverted covers the Riding busy state, riding a vehicle, CsData engagement and
            // battles.
            boolean reverted = Riding.isBusy(mob) || mob.method_5765() || CsData.engaged(mob) || CobblemonBridge.isBattling(mob);
            boolean mimic = PlayerDisguises.copiesPlayer(mob);
            // For a player copy, any valid player other than the copied one within revealRange
            // exposes it; otherwise any player that Players.nearest finds within revealRange does.
            boolean seen = this.revealRange > 0.0 && (mimic ? this.strangerNear(w, mob) : Players.nearest(mob, this.revealRange) != null);
            // lost means the copied player can no longer be looked up.
            boolean lost = mimic && PlayerDisguises.of(mob) == null;
            // Owned Pokemon are also revealed when wildOnly is set.
            if (now >= this.until || reverted || seen || lost || this.wildOnly && view.owned()) {
               this.reveal(mob, now);
            }
         } else if (now >= this.readyAt && now >= this.scanAt) {
            // The scan is booked before the ownership and busy checks, so every attempt, whether
            // it succeeds or not, waits scanIntervalTicks (default 100).
            this.scanAt = now + this.scanIntervalTicks;
            if (this.wildOnly && view.owned()) {
               return;
            }

            if (!Riding.isBusy(mob) && !mob.method_5765() && !CsData.engaged(mob) && !CobblemonBridge.isBattling(mob)) {
               // With the default chance of 0.35, about one scan in three goes on, and only when a
               // player is within playerRange.
               boolean can = mob.method_6051().method_43058() < this.chance;
               if (!can || Players.nearest(mob, this.playerRange) == null) {
                  return;
               }

               // Player copy is forced when no transform backend exists; otherwise it needs a roll
               // under playerCopyChance, so 0.2 picks it one time in five.
               boolean mimic = this.playerCopyChance > 0.0 && (!real || mob.method_6051().method_43058() < this.playerCopyChance);
               if (mimic) {
                  class_1657 host = Players.nearest(mob, this.playerRange);
                  if (host == null) {
                     return;
                  }

                  // The copy runs through InstinctEvents.action, and success is then judged by
                  // asking PlayerDisguises rather than assumed.
                  InstinctEvents.action(mob, "ditto_transform", () -> {
                     copyPlayer(mob, host);
                  });
                  if (!PlayerDisguises.copiesPlayer(mob)) {
                     return;
                  }

                  // Player copies last playerCopyTicks (default 1800) and carry only the
                  // ci_ditto_player tag that copyPlayer adds.
                  this.until = now + this.playerCopyTicks;
                  puff(w, mob);
                  return;
               }

               class_1308 target = this.pickTarget(w, mob, df);
               if (target == null) {
                  return;
               }

               // A one-element array lets the lambda report the backend's result, because captured
               // locals must be effectively final.
               boolean[] ok = new boolean[1];
               InstinctEvents.action(mob, "ditto_transform", () -> {
                  // DittoForms disguises by the species id that targetSpecies chooses, while the
                  // native path transforms into the target entity directly.
                  ok[0] = df ? DittoFormsCompat.disguise(mob, targetSpecies(target, DittoFormsCompat.enabledSpecies())) : CobblemonBridge.transformInto(mob, target);
               });
               if (!ok[0]) {
                  return;
               }

               this.until = now + this.durationTicks;
               // The tag is added only after a successful transform, and it is what the
               // ended-elsewhere check in tick looks for.
               mob.method_5780("ci_ditto_disguise");
               puff(w, mob);
            }
         }
      }
   }

   /**
    * Makes the mob invisible and tagged, records the host's UUID as the copied player and applies
    * the host's skin.
    */
   private static void copyPlayer(class_1308 ditto, class_1657 host) {
      ditto.method_5648(true);
      ditto.method_5780("ci_ditto_player");
      PlayerDisguises.set(ditto, host.method_5667());
      VisualState.skin(ditto, host.method_5667());
   }

   private boolean strangerNear(class_3218 w, class_1308 mob) {
      // The copied host is excluded, so only other players count as strangers.
      class_1657 host = PlayerDisguises.of(mob);
      double r2 = this.revealRange * this.revealRange;

      for(class_1657 p : w.method_18456()) {
         if (p != host && Players.isValid(p) && p.method_5858(mob) <= r2) {
            return true;
         }
      }

      return false;
   }

   private class_1308 pickTarget(class_3218 w, class_1308 ditto, boolean df) {
      // In native mode the allowed set is empty and never consulted; in DittoForms mode an empty
      // set means no species can be copied, so there is no target.
      Set<String> allowed = df ? DittoFormsCompat.enabledSpecies() : Set.of();
      if (df && allowed.isEmpty()) {
         return null;
      } else {
         List<class_1308> out = new ArrayList<>();

         for(class_1308 m : w.method_8390(class_1308.class, ditto.method_5829().method_1014(this.searchRange), (e) -> e != ditto && e.method_5805() && CobblemonBridge.isPokemon(e))) {
            Set<String> ids = CobblemonBridge.speciesIds(m);
            // Candidates exclude other Ditto, Pokemon that are already transformed and, in
            // DittoForms mode, Pokemon with no enabled species id.
            if (!ids.contains("ditto") && !CobblemonBridge.isTransformed(m) && (!df || targetSpecies(m, allowed) != null)) {
               out.add(m);
            }
         }

         // One candidate is picked uniformly at random.
         return out.isEmpty() ? null : out.get(ditto.method_6051().method_43048(out.size()));
      }
   }

   // First enabled species id without a ':' namespace separator.
   private static String targetSpecies(class_1308 m, Set<String> allowed) {
      for(String id : CobblemonBridge.speciesIds(m)) {
         if (id.indexOf(58) < 0 && allowed.contains(id)) {
            return id;
         }
      }

      return null;
   }

   /**
    * Static, so it works without the behavior instance: any disguise is stripped and a puff is
    * shown. The instance's until stays set, and its next tick finds both tags gone and starts the
    * cooldown.
    */
   public static void onBallHit(class_1308 mob) {
      boolean disguised = mob.method_5752().contains("ci_ditto_disguise") || mob.method_5752().contains("ci_ditto_player") || PlayerDisguises.copiesPlayer(mob) || CobblemonBridge.isTransformed(mob) || DittoFormsCompat.available() && DittoFormsCompat.isDisguised(mob);
      if (disguised) {
         clearDisguise(mob);
         mob.method_5738("ci_ditto_disguise");
         if (mob.method_37908() instanceof class_3218 w) {
            puff(w, mob);
         }
      }
   }

   /**
    * Strips the disguise but, unlike onBallHit and reveal, leaves ci_ditto_disguise on the entity.
    */
   public static void undisguise(class_1308 mob) {
      clearDisguise(mob);
   }

   /**
    * Tries every backend in turn: DittoForms if present, the native revert if transformed, and the
    * player-copy state if either copy marker is set. It removes ci_ditto_player but not
    * ci_ditto_disguise.
    */
   private static void clearDisguise(class_1308 mob) {
      if (DittoFormsCompat.available()) {
         DittoFormsCompat.clear(mob);
      }

      if (CobblemonBridge.isTransformed(mob)) {
         CobblemonBridge.revertTransform(mob);
      }

      if (PlayerDisguises.copiesPlayer(mob) || mob.method_5752().contains("ci_ditto_player")) {
         PlayerDisguises.clear(mob);
         VisualState.skin(mob, null);
         mob.method_5648(false);
         mob.method_5738("ci_ditto_player");
      }

   }

   @Override
   public void onAttacked(class_1308 self, class_1309 attacker) {
      // Only an active disguise (until > 0) is revealed when the mob is attacked.
      if (this.until > 0L && self.method_37908() instanceof class_3218 w) {
         this.reveal(self, w.method_8510());
      }

   }

   private void reveal(class_1308 mob, long now) {
      clearDisguise(mob);
      mob.method_5738("ci_ditto_disguise");
      this.until = 0L;
      // Reveal also starts the cooldown, so at world time 5000 with the default 1200 the next
      // attempt is allowed at 6200.
      this.readyAt = now + this.cooldownTicks;
      if (mob.method_37908() instanceof class_3218 w) {
         puff(w, mob);
      }

   }

   private static void puff(class_3218 w, class_1308 mob) {
      // Twelve particles spawn at half the mob's height with a 0.3 spread, followed by a sound at
      // the mob's block position.
      w.method_14199(class_2398.field_11203, mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(), 12, 0.3, 0.3, 0.3, 0.03);
      w.method_8396(null, mob.method_24515(), class_3417.field_15095, class_3419.field_15254, 0.8F, 1.3F);
   }

   @Override
   public void remove(class_1308 mob) {
      // On removal, an active disguise is stripped without effects and without starting a
      // cooldown.
      if (this.until > 0L) {
         clearDisguise(mob);
         mob.method_5738("ci_ditto_disguise");
         this.until = 0L;
      }

   }
}
