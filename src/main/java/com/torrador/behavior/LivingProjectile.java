/*
 * Throws a mob at a target as a living projectile. launch takes the first eligible nearby ally, or
 * spawns a temporary wild mob tagged with creator and token data, then works out a starting
 * velocity and passes a request to one shared LivingFlightCoordinator. The coordinator calls back
 * through Port to save and restore the mob's AI and gravity flags, check each step for collisions,
 * move the mob and apply impact damage. Per-actor Params live in a static map from launch until
 * restore, a refused launch or closeRuntime. repairOnJoin handles mobs that were saved to disk
 * while in flight.
 */
package com.torrador.behavior;

import com.torrador.CIConfig;
import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorEntry;
import com.torrador.core.BehaviorTracker;
import com.torrador.core.Exclusions;
import com.torrador.core.NextUpdateRuntime;
import com.torrador.core.Params;
import com.torrador.core.PerfGovernor;
import com.torrador.core.PokemonView;
import com.torrador.core.nextupdate.LivingFlightCoordinator;
import com.torrador.core.nextupdate.ReactionVector;
import com.torrador.platform.Platform;
import com.torrador.util.Allies;
import com.torrador.util.Riding;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_265;
import net.minecraft.class_3218;
import net.minecraft.class_3966;

/** Throws a nearby or temporarily spawned mob at a target as a living projectile. */
public final class LivingProjectile {
  /**
   * Created lazily by the first launch, so its limits come from that call's params and later
   * params don't change them; closeRuntime sets it back to null so the next launch builds a new
   * one.
   */
  private static LivingFlightCoordinator<Original> flights;
  /**
   * Params keyed by actor UUID, read by Port.impact for the damage value and removed in restore or
   * when a launch is refused.
   */
  private static final Map<UUID, Params> settings = new HashMap<>();

  /**
   * State saved before flight and put back by restore; the position is reapplied only where it is
   * loaded and free.
   */
  private record Original(boolean noAi, boolean noGravity, class_243 motion, class_243 position) {}
  /**
   * The limits use globalFlights (default 8), a fixed 1, and maxSweepsPerTick (default 8).
   */
  private static LivingFlightCoordinator<Original> flights(Params params) {
    if (flights == null) flights = new LivingFlightCoordinator<>(new LivingFlightCoordinator.Limits(
        params.getInt("globalFlights", 8), 1, params.getInt("maxSweepsPerTick", 8)), new Port());
    return flights;
  }

  /** Launches a borrowed nearby candidate or a newly spawned temporary actor toward the target. */
  public static boolean launch(class_1308 source, class_1309 target, Params params) {
    // Returns false without side effects unless the source is in a server level, is eligible, and
    // the target can be grabbed.
    if (!(source.method_37908() instanceof class_3218 level) || !NextUpdateRuntime.eligible(source) || Riding.cannotBeGrabbed(target)) return false;
    // Only the first candidate that also passes the eligibility check is used.
    class_1308 actor = (class_1308) Allies.nearby(source, params.getDouble("projectileSearchRadius", 8), params.getStringSet("projectileSpecies"), 8)
        .stream().filter(NextUpdateRuntime::eligible).findFirst().orElse(null);
    UUID creation = null;
    // A temporary is spawned only when no candidate was found and createTemporary is set; a blank
    // temporarySpecies stops the launch.
    if (actor == null && params.getBoolean("createTemporary", false)) {
      String species = params.getString("temporarySpecies", "");
      if (species.isBlank()) return false;
      // The random token marks this spawn as our own temporary. It is copied into a final local so
      // the lambda can capture it.
      creation = UUID.randomUUID();
      UUID createdToken = creation;
      // Spawns the mob at the source's x and z, level with the top of its hitbox. The callback
      // writes the creator and token tags that ownsTemporary and repairOnJoin check later.
      actor = CobblemonBridge.spawnWildPrepared(level, species, CobblemonBridge.level(source, 1),
          source.method_23317(), source.method_23318() + source.method_17682(), source.method_23321(), null, mob -> {
            class_2487 data = Platform.persistentData(mob);
            data.method_25927("ci_flight_creator", source.method_5667());
            data.method_25927("ci_flight_token", createdToken);
          });
    }
    if (actor == null) return false;
    // Aims at the centre of the target's box, normalises, scales by launchSpeed, then adds
    // launchLift upward. For example, a target due east gives (1,0,0)×0.8 plus (0,0.2,0) =
    // (0.8,0.2,0).
    class_243 velocity = target.method_5829().method_1005().method_1020(actor.method_19538()).method_1029()
        .method_1021(params.getDouble("launchSpeed", 0.8)).method_1031(0, params.getDouble("launchLift", 0.2), 0);
    // The dimension string is kept so mayContinue can end the flight if the actor changes
    // dimension. Ownership is TEMPORARY only when a creation token exists.
    var request = new LivingFlightCoordinator.Request(source.method_5667(), actor.method_5667(), target.method_5667(), level.method_27983().method_29177().toString(),
        creation == null ? LivingFlightCoordinator.Ownership.BORROWED : LivingFlightCoordinator.Ownership.TEMPORARY,
        creation, vector(actor.method_19538()), vector(velocity), new LivingFlightCoordinator.Config(
            params.getInt("flightTicks", 40), params.getDouble("flightGravity", 0.02), params.getDouble("maxFlightSpeed", 1.2),
            params.getDouble("maxStepLength", 0.25), params.getInt("maxSweepsPerTick", 8)));
    // Stored before launching so any Port callback can find it.
    settings.put(actor.method_5667(), params);
    Optional<LivingFlightCoordinator.Lease> result = flights(params).launch(request, NextUpdateRuntime.clock());
    // On refusal the entry is dropped again, and a mob spawned just now is discarded if still
    // eligible so it does not linger; a borrowed mob is left as it was.
    if (result.isEmpty()) {
      settings.remove(actor.method_5667());
      if (creation != null && NextUpdateRuntime.eligible(actor)) actor.method_31472();
    }
    return result.isPresent();
  }

  /** Advances active flights. */
  public static void tickRuntime(long now) { if (flights != null) flights.tick(now); }

  /** Closes active flights and clears per-actor settings. */
  public static void closeRuntime() { if (flights != null) flights.close(); flights = null; settings.clear(); }

  /** Stops flights launched by the given source. */
  public static void stopSource(class_1308 source) {
    if (flights != null) flights.stopSource(source.method_5667());
  }

  /** Restores saved flight state or removes leftover temporaries when a mob is loaded from disk. */
  public static void repairOnJoin(class_1308 mob, boolean diskOrigin) {
    // Only disk loads are handled, because only a saved mob can still carry the tags written
    // during flight.
    if (!diskOrigin) return;
    var data = Platform.persistentData(mob);
    // Puts back the AI and gravity flags that capture wrote, clears fall distance and removes the
    // tag.
    if (data.method_10545("ci_flight_restore")) {
      class_2487 saved = data.method_10562("ci_flight_restore");
      mob.method_5977(saved.method_10577("ai"));
      mob.method_5875(saved.method_10577("gravity"));
      mob.field_6017 = 0.0F;
      data.method_10551("ci_flight_restore");
    }
    // A mob that still carries a token and has no owner is a leftover temporary and is discarded;
    // otherwise the leftover tags are stripped.
    if (data.method_25928("ci_flight_token") && !CobblemonBridge.isOwned(mob)) mob.method_31472();
    else { data.method_10551("ci_flight_token"); data.method_10551("ci_flight_creator"); }
  }

  private static ReactionVector vector(class_243 v) { return new ReactionVector(v.field_1352, v.field_1351, v.field_1350); }
  private static class_243 vector(ReactionVector v) { return new class_243(v.x(), v.y(), v.z()); }

  private static final class Port implements LivingFlightCoordinator.Port<Original> {
    private class_1308 actor(LivingFlightCoordinator.Request request) { return NextUpdateRuntime.mob(request.actor()); }
    /**
     * Both the actor and its source must be eligible for a flight to start.
     */
    @Override public boolean mayAcquire(LivingFlightCoordinator.Request request) { return NextUpdateRuntime.eligible(actor(request))
        && NextUpdateRuntime.eligible(NextUpdateRuntime.mob(request.source())); }
    /**
     * The flight ends as soon as the actor dies, gains an owner, has a passenger or vehicle,
     * enters a battle, becomes excluded or leaves the launch dimension, or when the source stops
     * being eligible or the perf governor blocks heavy work.
     */
    @Override public boolean mayContinue(LivingFlightCoordinator.Request request) { class_1308 mob = actor(request), source = NextUpdateRuntime.mob(request.source());
      return mob != null && mob.method_5805() && !CobblemonBridge.isOwned(mob) && !mob.method_5782() && !mob.method_5765()
        && !CobblemonBridge.isBattling(mob) && !Exclusions.excluded(mob) && mob.method_37908().method_27983().method_29177().toString().equals(request.dimension())
        && NextUpdateRuntime.eligible(source) && !PerfGovernor.blocksContinue(source, PerfGovernor.PerfClass.HEAVY); }
    /**
     * Owned mobs never count. Both the creator and the token tags must match, so a borrowed mob is
     * never treated as a temporary.
     */
    @Override public boolean ownsTemporary(UUID actor, UUID source, UUID token) { class_1308 mob = NextUpdateRuntime.mob(actor);
      if (mob == null || CobblemonBridge.isOwned(mob)) return false; class_2487 d = Platform.persistentData(mob);
      return d.method_25928("ci_flight_creator") && source.equals(d.method_25926("ci_flight_creator"))
          && d.method_25928("ci_flight_token") && token.equals(d.method_25926("ci_flight_token")); }
    /**
     * The flags are also written to persistent data, so a mob saved mid-flight can be repaired by
     * repairOnJoin. Motion and position are kept only in memory.
     */
    @Override public Original capture(UUID id) { class_1308 mob = NextUpdateRuntime.mob(id); class_2487 d = new class_2487();
      d.method_10556("ai", mob.method_5987()); d.method_10556("gravity", mob.method_5740());
      Platform.persistentData(mob).method_10566("ci_flight_restore", d);
      return new Original(mob.method_5987(), mob.method_5740(), mob.method_18798(), mob.method_19538()); }
    /**
     * Stops pathing and turns AI and gravity off so that only the coordinator moves the mob.
     */
    @Override public void enterFlight(LivingFlightCoordinator.Lease lease) { class_1308 mob = NextUpdateRuntime.mob(lease.actor());
      mob.method_5942().method_6340(); mob.method_5977(true); mob.method_5875(true); Riding.hold(mob); }
    @Override public LivingFlightCoordinator.Sweep sweep(LivingFlightCoordinator.Request request, ReactionVector from, ReactionVector to) {
      class_1308 mob = actor(request); class_243 a = vector(from), b = vector(to);
      // Moves the mob's box to the from point, then stretches it along the step to cover the whole
      // path. Chunk indices use floorDiv by 16: a minimum x of -0.5 floors to -1, which gives
      // chunk -1.
      class_238 box = mob.method_5829().method_997(a.method_1020(mob.method_19538())).method_18804(b.method_1020(a));
      // Any chunk touched by the swept box must already be loaded.
      for (int x = Math.floorDiv((int)Math.floor(box.field_1323),16); x <= Math.floorDiv((int)Math.floor(box.field_1320),16); ++x)
        for (int z = Math.floorDiv((int)Math.floor(box.field_1321),16); z <= Math.floorDiv((int)Math.floor(box.field_1324),16); ++z)
          if (((class_3218)mob.method_37908()).method_14178().method_21730(x,z) == null)
            return new LivingFlightCoordinator.Sweep(LivingFlightCoordinator.Collision.UNLOADED,0,null);
      // The end point must lie inside the world border.
      if (!mob.method_37908().method_8621().method_11952(class_2338.method_49638(b)))
        return new LivingFlightCoordinator.Sweep(LivingFlightCoordinator.Collision.UNSAFE,0,null);
      // Any non-empty block shape in the swept box stops the step with fraction 0.
      for (class_265 collision : mob.method_37908().method_20812(mob, box))
        if (!collision.method_1110()) return new LivingFlightCoordinator.Sweep(LivingFlightCoordinator.Collision.BLOCK,0,null);
      // Ray test along the step in a box grown by 0.1, skipping the actor, its source and entities
      // that can't be hit. The fraction is hit distance over step length, capped at 1, with the
      // divisor kept at least 1e-5 for zero-length steps; a hit 0.1 along a 0.25 step gives 0.4.
      class_3966 hit = class_1675.method_18077(mob.method_37908(), mob, a, b, box.method_1014(.1), e -> e != mob
          && !e.method_5667().equals(request.source()) && e.method_5863());
      return hit == null ? LivingFlightCoordinator.Sweep.clear() : new LivingFlightCoordinator.Sweep(
          LivingFlightCoordinator.Collision.ENTITY, Math.min(1, a.method_1022(hit.method_17784()) / Math.max(1.0E-5d, a.method_1022(b))), hit.method_17782().method_5667());
    }
    /**
     * Motion is zeroed and fall distance reset on every move, because position is set directly and
     * fall damage must not build up.
     */
    @Override public void move(UUID id, ReactionVector position) { class_1308 mob=NextUpdateRuntime.mob(id); mob.method_33574(vector(position));
      mob.method_18799(class_243.field_1353); mob.field_6017=0.0F; }
    /**
     * Only the intended target can be struck: it must be alive, grabbable, and not a creative or
     * spectator player.
     */
    @Override public boolean mayImpact(LivingFlightCoordinator.Request request, UUID victim) { class_1308 mob=actor(request);
      class_1297 e=((class_3218)mob.method_37908()).method_14190(victim); return victim != null && victim.equals(request.intendedTarget()) && e instanceof class_1309 l
          && l.method_5805() && !Riding.cannotBeGrabbed(l) && (!(l instanceof class_1657 p) || (!p.method_7337() && !p.method_7325())); }
    /**
     * Does nothing without a victim, a loaded actor or stored params. Inside a "retaliate" action
     * it deals projectileDamage (default 3), spawns 12 particles and, if the actor resolves to a
     * PokemonView, runs the lightning entry.
     */
    @Override public void impact(LivingFlightCoordinator.Impact impact) { if (impact.victim()==null) return; class_1308 actor=NextUpdateRuntime.mob(impact.lease().actor());
      if (actor==null) return; class_1297 e=((class_3218)actor.method_37908()).method_14190(impact.victim()); Params params=settings.get(actor.method_5667());
      if (e instanceof class_1309 target && params!=null) InstinctEvents.action(actor,"retaliate",()-> {
        target.method_5643(actor.method_48923().method_48809(), (float)params.getDouble("projectileDamage",3)); ((class_3218)actor.method_37908()).method_14199(class_2398.field_29644,
            target.method_23317(),target.method_23318()+.5,target.method_23321(),12,.2,.3,.2,.02); PokemonView view=PokemonView.resolve(actor); if (view!=null) CIEntries.lightning(actor,target,view); }); }
    @Override public void restore(LivingFlightCoordinator.Lease lease, Original original, LivingFlightCoordinator.End reason) {
      // The settings entry is removed before the null check, so it is cleared even when the actor
      // is gone.
      class_1308 mob=NextUpdateRuntime.mob(lease.actor()); settings.remove(lease.actor()); if (mob==null) return;
      Riding.unhold(mob); mob.method_5977(original.noAi()); mob.method_5875(original.noGravity()); mob.method_18799(original.motion()); mob.field_6017=0.0F;
      Platform.persistentData(mob).method_10551("ci_flight_restore");
      // The mob returns to its start position only if that block is loaded and its box fits there;
      // otherwise it stays where the flight ended.
      if (mob.method_37908().method_22340(class_2338.method_49638(original.position())) && mob.method_37908().method_8587(mob,
          mob.method_5829().method_997(original.position().method_1020(mob.method_19538())))) mob.method_33574(original.position());
    }
    /**
     * Discards only after ownsTemporary confirms the tags, and detaches behaviour tracking first.
     */
    @Override public void discardTemporary(UUID actor, UUID source, UUID token) { if (ownsTemporary(actor,source,token)) { class_1308 mob=NextUpdateRuntime.mob(actor); BehaviorTracker.detach(mob); mob.method_31472(); } } }

  // Runs the first enabled "retaliate" entry with the lightning effect that matches the actor.
  private static final class CIEntries {
    /**
     * Only the first enabled entry that matches the view and sets effect "lightning" runs; the
     * break stops any later ones.
     */
    static void lightning(class_1308 actor, class_1309 target, PokemonView view) {
      for (BehaviorEntry entry : CIConfig.entries()) if (entry.enabled && entry.id.equals("retaliate")
          && entry.matches(view) && entry.params.getString("effect","").equals("lightning")) { new RetaliatePassive(entry.params).onAttacked(actor,target); break; } } }
}
