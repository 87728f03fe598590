/*
 * Runs raids started by pending LineageMemory triggers on a tick clock. Each tick starts raids
 * within the global and per-player caps and cooldowns, spawns wave members through the Port under
 * per-tick budgets, inspects live members, and cleans up the members of closing raids. A raid is
 * dropped once it has no members left. Raids are visited in a rotating order, and each Port
 * failure is recorded in TickResult errors instead of ending the tick. Snapshot and restore
 * persist the state; restore validates everything against the current policy before it installs
 * anything.
 */
package com.torrador.core.nextupdate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class RaidScheduler {
  public record Policy(int globalRaidCap, int playerRaidCap, int globalMemberCap, int playerMemberCap, int raidMemberCap,
      List<Integer> waveSizes, long waveIntervalTicks, long durationTicks, long cooldownTicks,
      int startsPerTick, int spawnAttemptsPerTick, int memberChecksPerTick, int cleanupAttemptsPerTick) {
    /**
     * waveSizes is copied before validation, so later changes to the caller's list cannot slip
     * past the checks; List.copyOf also rejects null entries.
     */
    public Policy { waveSizes = List.copyOf(waveSizes);
      if (globalRaidCap < 1 || playerRaidCap < 1 || globalMemberCap < 1 || playerMemberCap < 1 || raidMemberCap < 1 || waveSizes.isEmpty() || waveIntervalTicks < 1 || durationTicks < 1 || cooldownTicks < 0 || startsPerTick < 1 || spawnAttemptsPerTick < 1 || memberChecksPerTick < 1 || cleanupAttemptsPerTick < 1) throw new IllegalArgumentException("raid policy");
      // Summed as a long so that many large wave sizes cannot overflow. For example, waves [3,4]
      // with raidMemberCap 6 are rejected because 7 > 6.
      long total = 0; for (int size : waveSizes) { if (size < 1) throw new IllegalArgumentException("empty wave"); total += size; }
      if (total > raidMemberCap) throw new IllegalArgumentException("waves exceed raid total cap");
    }
  }
  public record Player(boolean online, boolean alive, boolean eligible, String dimension) { public Player { Objects.requireNonNull(dimension); } }
  public enum Phase { ACTIVE, CLOSING }
  /**
   * In checkMembers only MISSING and RELEASED drop a lease; OWNED_LIVE and UNLOADED keep it.
   */
  public enum MemberState { OWNED_LIVE, UNLOADED, MISSING, RELEASED }
  /**
   * DEFERRED keeps the lease and moves it to the back; REMOVED and RELEASED both drop it and count
   * as cleaned.
   */
  public enum Cleanup { REMOVED, RELEASED, DEFERRED }
  /**
   * Removals use remove(entity, lease), so a lease with the same entity but another token never
   * removes the current one.
   */
  public record MemberLease(UUID entity, UUID token) { public MemberLease { Objects.requireNonNull(entity); Objects.requireNonNull(token); } }
  public record View(UUID id, LineageMemory.Trigger trigger, String dimension, Phase phase, long startedAt, long expiresAt, int wave, int spawnedInWave, int totalSpawned, int members) {}
  public record SpawnRequest(View raid, UUID leaseToken, int ordinal) {}
  public record RaidSnapshot(UUID id, LineageMemory.Trigger trigger, String dimension, Phase phase, long startedAt,
      long expiresAt, long nextWaveAt, int wave, int spawnedInWave, int totalSpawned, List<MemberLease> members) { public RaidSnapshot { members = List.copyOf(members); } }
  public record Snapshot(LineageMemory.Snapshot memory, List<RaidSnapshot> raids, Map<UUID, Long> cooldownUntil, int raidCursor, int memberCursor, long lastProcessedTick) {
    public Snapshot { Objects.requireNonNull(memory); raids = List.copyOf(raids); cooldownUntil = Map.copyOf(cooldownUntil); if (raidCursor < 0 || memberCursor < 0 || lastProcessedTick < -1) throw new IllegalArgumentException("negative cursor/clock"); }
  }
  public record TickResult(int started, int spawned, int cleaned, List<String> errors) { public TickResult { errors = List.copyOf(errors); } }
  public interface Port {
    Player player(UUID player); boolean mayStart(LineageMemory.Trigger trigger, Player player); boolean begin(View raid);
    boolean maySpawn(View raid); Optional<UUID> spawn(SpawnRequest request); MemberState inspect(UUID raid, MemberLease member);
    Cleanup cleanup(UUID raid, MemberLease member);
  }
  /**
   * wave is the index of the next wave to spawn, inWave counts spawns within it, and total counts
   * every spawn of the raid. nextWave starts at the start tick, so the first wave may spawn at
   * once.
   */
  static final class Raid {
    final UUID id; final LineageMemory.Trigger trigger; final String dimension; final long started, expires;
    final Map<UUID, MemberLease> members = new LinkedHashMap<>();
    Phase phase; long nextWave; int wave, inWave, total;
    Raid(UUID id, LineageMemory.Trigger trigger, String dimension, long now, long expires) { this.id = id; this.trigger = trigger; this.dimension = dimension; started = now; this.expires = expires; nextWave = now; phase = Phase.ACTIVE; }
    View view() { return new View(id,trigger,dimension,phase,started,expires,wave,inWave,total,members.size()); }
    RaidSnapshot snapshot() { return new RaidSnapshot(id,trigger,dimension,phase,started,expires,nextWave,wave,inWave,total,List.copyOf(members.values())); }
  }
  private final Policy policy; private final LineageMemory memory; private final Port port;
  private final Map<UUID, Raid> raids = new LinkedHashMap<>(); private final Map<UUID, Long> cooldownUntil = new LinkedHashMap<>();
  /**
   * processing blocks re-entrant ticks from Port callbacks. lastProcessedTick starts at -1 so that
   * tick 0 is processed.
   */
  private boolean processing; private int raidCursor, memberCursor; private long lastProcessedTick = -1L;
  public RaidScheduler(Policy policy, LineageMemory memory, Port port) { this.policy=Objects.requireNonNull(policy); this.memory=Objects.requireNonNull(memory); this.port=Objects.requireNonNull(port); }
  public TickResult tick(long now) {
    // Re-entrant, repeated or earlier ticks do nothing. Idle ticks also return early, and they
    // leave lastProcessedTick unchanged.
    if (now < 0) throw new IllegalArgumentException("negative time"); if (processing || now <= lastProcessedTick || (raids.isEmpty() && memory.pendingCount() == 0)) return new TickResult(0,0,0,List.of());
    lastProcessedTick = now; processing = true; List<String> errors = new ArrayList<>(); int started=0, spawned=0, cleaned=0;
    try {
      for (var trigger : memory.pendingBatch(policy.startsPerTick)) {
        // Hitting the global cap ends the start loop, since no later trigger could start either.
        if (raids.size() >= policy.globalRaidCap) break; UUID owner = trigger.id().key().player();
        // Skipped triggers stay unacknowledged, and a trigger that already owns a raid never gets
        // a second one.
        if (playerRaids(owner) >= policy.playerRaidCap || now < cooldownUntil(owner) || raids.values().stream().anyMatch(r -> r.trigger.id().equals(trigger.id()))) continue;
        try { Player player = port.player(owner); if (!eligible(player, trigger.dimension()) || !port.mayStart(trigger, player)) continue;
          // The raid is registered before begin so the Port sees it in the scheduler's counts. It
          // is removed again if begin refuses or throws, and only an accepted raid acknowledges
          // the trigger and sets the cooldown.
          Raid raid = new Raid(UUID.randomUUID(), trigger, trigger.dimension(), now, add(now, policy.durationTicks)); raids.put(raid.id, raid);
          boolean accepted;
          try { accepted = port.begin(raid.view()); } catch (RuntimeException e) { raids.remove(raid.id); throw e; }
          if (!accepted) { raids.remove(raid.id); continue; }
          // add saturates: now = Long.MAX_VALUE - 5 with a cooldown of 100 gives Long.MAX_VALUE.
          memory.acknowledge(trigger.id()); cooldownUntil.put(owner, add(now, policy.cooldownTicks)); started++;
        } catch (RuntimeException e) { errors.add(error(e)); }
      }
      // Rotation is computed after starts, so new raids take part. One spawn budget is shared by
      // all raids, and the same order is reused for cleanup.
      List<Raid> ordered = rotatingRaids(); int spawnBudget = policy.spawnAttemptsPerTick;
      for (Raid raid : ordered) {
        if (!present(raid) || raid.phase != Phase.ACTIVE) continue; try {
          Player player = port.player(raid.trigger.id().key().player());
          // A raid closes on expiry, or when its owner is null, offline, dead, ineligible or in
          // another dimension. It is then cleaned up later in this same tick.
          if (now >= raid.expires || !eligible(player, raid.dimension)) { close(raid); continue; }
          // phase is checked again because a maySpawn callback can call cancel.
          if (raid.wave >= policy.waveSizes.size() || now < raid.nextWave || spawnBudget == 0 || !hasMemberRoom(raid) || !port.maySpawn(raid.view()) || raid.phase != Phase.ACTIVE) continue;
          int size = policy.waveSizes.get(raid.wave);
          while (raid.inWave < size && spawnBudget > 0 && hasMemberRoom(raid) && raid.phase == Phase.ACTIVE) {
            // Each attempt uses budget even if nothing spawns. ordinal is the zero-based spawn
            // count, so a raid's third member gets 2. A null Optional throws and is recorded
            // below.
            spawnBudget--; UUID token = UUID.randomUUID(); Optional<UUID> entity = Objects.requireNonNull(port.spawn(new SpawnRequest(raid.view(), token, raid.total)));
            // An empty result stops this raid for the tick. A UUID already tracked by any raid is
            // not leased, and the raid closes.
            if (entity.isEmpty()) break; UUID id = entity.get(); if (hasEntity(id)) { errors.add("spawn returned an already tracked UUID: " + id); close(raid); break; }
            raid.members.put(id, new MemberLease(id, token)); raid.inWave++; raid.total++; spawned++;
          }
          // Waves [2,3] with interval 100: after both spawns at tick 50, wave becomes 1 and
          // nextWave 150. A partly spawned wave keeps going next tick without waiting.
          if (raid.inWave == size) { raid.wave++; raid.inWave=0; raid.nextWave=add(now, policy.waveIntervalTicks); }
        } catch (RuntimeException e) { errors.add(error(e)); }
      }
      checkMembers(errors);
      int cleanupBudget = policy.cleanupAttemptsPerTick;
      for (Raid raid : ordered) {
        if (!present(raid) || raid.phase != Phase.CLOSING) continue;
        // The loop iterates a copy because the map is reordered inside it. The equality check
        // skips leases that a callback has already released or replaced.
        for (MemberLease member : List.copyOf(raid.members.values())) {
          if (cleanupBudget == 0) break; if (!member.equals(raid.members.get(member.entity))) continue; cleanupBudget--;
          // A deferred or failed member is moved to the end so the others get their turn first.
          try { Cleanup result = Objects.requireNonNull(port.cleanup(raid.id, member)); if (result == Cleanup.DEFERRED) { if (raid.members.remove(member.entity, member)) raid.members.put(member.entity, member); } else { raid.members.remove(member.entity, member); cleaned++; }
          } catch (RuntimeException e) { errors.add(error(e)); if (raid.members.remove(member.entity, member)) raid.members.put(member.entity, member); }
        }
        // The check runs even when the budget is spent, so a closing raid with no members is
        // removed at once.
        if (raid.members.isEmpty()) raids.remove(raid.id, raid);
      }
      return new TickResult(started, spawned, cleaned, errors);
    } finally { processing = false; }
  }
  /**
   * Flattens the leases of active raids into one list and inspects up to memberChecksPerTick of
   * them from the cursor, wrapping. With 5 leases, 2 checks and cursor 4, it checks indices 4 and
   * 0 and moves the cursor to 1.
   */
  private void checkMembers(List<String> errors) {
    record Located(Raid raid, MemberLease member) {}; List<Located> members = new ArrayList<>();
    for (Raid raid : raids.values()) if (raid.phase == Phase.ACTIVE) for (MemberLease member : raid.members.values()) members.add(new Located(raid, member));
    if (members.isEmpty()) { memberCursor = 0; return; } int checks = Math.min(policy.memberChecksPerTick, members.size()); int start = memberCursor % members.size();
    // Skips leases whose raid closed, or whose lease was removed, during earlier inspects in this
    // loop.
    for (int i=0;i<checks;i++) { var item = members.get((start+i)%members.size()); if (item.raid.phase != Phase.ACTIVE || !item.member.equals(item.raid.members.get(item.member.entity))) continue;
      try { MemberState state = Objects.requireNonNull(port.inspect(item.raid.id, item.member)); if (state == MemberState.MISSING || state == MemberState.RELEASED) item.raid.members.remove(item.member.entity, item.member); } catch (RuntimeException e) { errors.add(error(e)); }
    }
    memberCursor = (start+checks) % members.size();
  }
  /**
   * Only marks the raid CLOSING; its members are cleaned up on later ticks.
   */
  public boolean cancel(UUID raidId) { Raid raid = raids.get(raidId); if (raid == null) return false; close(raid); return true; }
  /**
   * Drops the lease only on an exact entity-and-token match, without calling the Port.
   */
  public boolean releaseMember(UUID raidId, MemberLease member) { Raid raid = raids.get(raidId); return raid != null && raid.members.remove(member.entity, member); }
  public int raidCount() { return raids.size(); } public int memberCount() { return raids.values().stream().mapToInt(r -> r.members.size()).sum(); }
  public long cooldownUntil(UUID player) { return cooldownUntil.getOrDefault(player, 0L); }
  public List<View> activeViews() { return raids.values().stream().map(Raid::view).toList(); }
  public Snapshot snapshot() { if (processing) throw new IllegalStateException("snapshot only between ticks/callbacks"); return new Snapshot(memory.snapshot(), raids.values().stream().map(Raid::snapshot).toList(), cooldownUntil, raidCursor, memberCursor, lastProcessedTick); }
  /**
   * Builds everything in local maps and installs only after every check passes, so a rejected
   * snapshot changes neither the scheduler nor the memory.
   */
  public void restore(Snapshot snapshot) {
    Objects.requireNonNull(snapshot); if (processing || !raids.isEmpty() || !cooldownUntil.isEmpty()) throw new IllegalStateException("restore requires empty scheduler");
    Map<UUID, Raid> restored = new LinkedHashMap<>(); Map<UUID, Integer> playerRaids = new LinkedHashMap<>(), playerMembers = new LinkedHashMap<>(); Map<UUID, UUID> entityOwners = new LinkedHashMap<>(); HashSet<LineageMemory.TriggerId> triggerOwners = new HashSet<>();
    for (RaidSnapshot saved : snapshot.raids) {
      Objects.requireNonNull(saved.id); Objects.requireNonNull(saved.trigger); Objects.requireNonNull(saved.phase);
      // Each trigger may own at most one raid, and its key must exist in the saved memory entries.
      if (!triggerOwners.add(saved.trigger.id()) || !snapshot.memory.entries().containsKey(saved.trigger.id().key())) throw new IllegalArgumentException("duplicate/orphan started trigger");
      if (!saved.dimension.equals(saved.trigger.dimension()) || saved.startedAt < 0 || saved.expiresAt < saved.startedAt || saved.nextWaveAt < saved.startedAt || saved.wave < 0 || saved.wave > policy.waveSizes.size() || saved.spawnedInWave < 0 || saved.totalSpawned < 0 || saved.totalSpawned > policy.raidMemberCap || saved.members.size() > saved.totalSpawned) throw new IllegalArgumentException("invalid raid state");
      int expectedTotal=0; for (int i=0;i<saved.wave;i++) expectedTotal += policy.waveSizes.get(i);
      // A finished sequence must show 0 in the current wave, and a partial wave must be below its
      // size, because a full wave would already have advanced.
      if ((saved.wave == policy.waveSizes.size()) ? saved.spawnedInWave != 0 : saved.spawnedInWave >= policy.waveSizes.get(saved.wave)) throw new IllegalArgumentException("invalid wave progress");
      // Waves [2,3] at wave 1 with 1 spawned in it require totalSpawned = 2 + 1 = 3.
      if (expectedTotal + saved.spawnedInWave != saved.totalSpawned) throw new IllegalArgumentException("inconsistent wave total");
      Raid raid = new Raid(saved.id, saved.trigger, saved.dimension, saved.startedAt, saved.expiresAt); raid.phase = saved.phase; raid.nextWave = saved.nextWaveAt; raid.wave = saved.wave; raid.inWave = saved.spawnedInWave; raid.total = saved.totalSpawned;
      for (MemberLease member : saved.members) { if (entityOwners.putIfAbsent(member.entity, raid.id) != null) throw new IllegalArgumentException("duplicate entity lease"); raid.members.put(member.entity, member); }
      if (restored.putIfAbsent(raid.id, raid) != null) throw new IllegalArgumentException("duplicate raid ID");
      UUID owner = raid.trigger.id().key().player(); playerRaids.merge(owner, 1, Integer::sum); playerMembers.merge(owner, raid.members.size(), Integer::sum);
    }
    // Caps come from the current policy. A snapshot over them is rejected instead of dropping
    // leases; raidMemberCap is checked per raid above.
    if (restored.size() > policy.globalRaidCap || entityOwners.size() > policy.globalMemberCap || playerRaids.values().stream().anyMatch(n -> n > policy.playerRaidCap) || playerMembers.values().stream().anyMatch(n -> n > policy.playerMemberCap)) throw new IllegalArgumentException("saved state exceeds new caps; migrate explicitly, never drop leases");
    for (var pair : snapshot.cooldownUntil.entrySet()) if (pair.getValue() < 0) throw new IllegalArgumentException("negative cooldown");
    for (Raid raid : restored.values()) if (snapshot.memory.pending().stream().anyMatch(t -> t.id().equals(raid.trigger.id()))) throw new IllegalArgumentException("started raid still pending");
    memory.restore(snapshot.memory); raids.putAll(restored); cooldownUntil.putAll(snapshot.cooldownUntil); raidCursor=snapshot.raidCursor; memberCursor=snapshot.memberCursor; lastProcessedTick=snapshot.lastProcessedTick;
  }
  /**
   * The start index moves by one each call. With 3 raids and cursor 1 the order is 1, 2, 0, and
   * the cursor becomes 2.
   */
  private List<Raid> rotatingRaids() { List<Raid> values = List.copyOf(raids.values()); if (values.isEmpty()) { raidCursor=0; return values; } int start = raidCursor % values.size(); List<Raid> result = new ArrayList<>(values.size()); for (int i=0;i<values.size();i++) result.add(values.get((start+i)%values.size())); raidCursor=(start+1)%values.size(); return result; }
  /**
   * total counts every spawn, including released members. The global and player caps count only
   * current leases.
   */
  private boolean hasMemberRoom(Raid raid) { return raid.total < policy.raidMemberCap && memberCount() < policy.globalMemberCap && playerMembers(raid.trigger.id().key().player()) < policy.playerMemberCap; }
  private int playerRaids(UUID player) { return (int) raids.values().stream().filter(r -> r.trigger.id().key().player().equals(player)).count(); }
  private int playerMembers(UUID player) { return raids.values().stream().filter(r -> r.trigger.id().key().player().equals(player)).mapToInt(r -> r.members.size()).sum(); }
  private boolean hasEntity(UUID entity) { return raids.values().stream().anyMatch(r -> r.members.containsKey(entity)); }
  /**
   * Compares by identity, so a raid removed during this tick is skipped.
   */
  private boolean present(Raid raid) { return raids.get(raid.id) == raid; }
  /**
   * A null player is simply ineligible.
   */
  private static boolean eligible(Player player, String dimension) { return player != null && player.online && player.alive && player.eligible && player.dimension.equals(dimension); }
  private static void close(Raid raid) { raid.phase = Phase.CLOSING; }
  // Saturating addition: clamps to Long.MAX_VALUE instead of overflowing.
  private static long add(long a, long b) { return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b; }
  private static String error(RuntimeException e) { return e.getClass().getSimpleName() + ": " + e.getMessage(); }
}
