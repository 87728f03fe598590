/*
 * Counts capture events and accepted daily hits per player and lineage, and turns milestones into
 * pending trigger intents that a consumer fetches in batches and acknowledges. Each event updates
 * one Entry, and earn files an intent under a TriggerId built from key, cause and ordinal, so
 * reaching the same milestone again while it is pending returns the stored intent instead of a new
 * one. snapshot and restore carry counters, receipts and pending intents together.
 */
package com.torrador.core.nextupdate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Lineage-memory accounting keyed by player UUID and lineage.  The class stores counters and
 * trigger intents only.  Capture receipts retained by {@link Snapshot} make repeated capture
 * events idempotent, while pending trigger intents survive snapshot/restore for later acknowledgment.
 */
public final class LineageMemory {
  public enum CaptureMode { ONCE, REPEATED }
  public enum Cause { CAPTURES, DAILY_HITS }

  /**
   * captureReceiptWindow bounds how many recent capture event ids each entry keeps for
   * de-duplication.
   */
  public record Policy(long captureMilestone, CaptureMode captureMode, int dailyHitThreshold, int captureReceiptWindow) {
    public Policy {
      Objects.requireNonNull(captureMode);
      if (captureMilestone < 1L || dailyHitThreshold < 1 || captureReceiptWindow < 1)
        throw new IllegalArgumentException("lineage policy");
    }
  }

  public record Key(UUID player, String lineage) {
    public Key { Objects.requireNonNull(player); requireText(lineage); }
  }

  public record TriggerId(Key key, Cause cause, long ordinal) {
    public TriggerId { Objects.requireNonNull(key); Objects.requireNonNull(cause); if (ordinal < 0L) throw new IllegalArgumentException("negative trigger ordinal"); }
  }

  public record Trigger(TriggerId id, String dimension, long earnedAt) {
    public Trigger { Objects.requireNonNull(id); requireText(dimension); if (earnedAt < 0L) throw new IllegalArgumentException("negative trigger time"); }
  }

  public record EventResult(boolean counted, Optional<Trigger> earned) {}
  public record EntrySnapshot(long captures, long day, int dailyHits, long lastHitTick,
                              List<UUID> recentCaptureEvents) {
    /**
     * day and lastHitTick accept -1, the Entry default meaning no hit yet; receipts must be
     * distinct.
     */
    public EntrySnapshot {
      recentCaptureEvents = List.copyOf(recentCaptureEvents);
      if (captures < 0L || day < -1L || dailyHits < 0 || lastHitTick < -1L)
        throw new IllegalArgumentException("negative memory counter");
      if (new LinkedHashSet<>(recentCaptureEvents).size() != recentCaptureEvents.size())
        throw new IllegalArgumentException("duplicate capture receipt");
    }
  }
  public record Snapshot(Map<Key, EntrySnapshot> entries, List<Trigger> pending) {
    public Snapshot { entries = Map.copyOf(entries); pending = List.copyOf(pending); }
  }

  private static final class Entry {
    long captures, day = -1L, lastHitTick = -1L;
    int dailyHits;
    /**
     * Insertion-ordered, so the first element is the oldest receipt and the one evicted.
     */
    final Set<UUID> capturesSeen = new LinkedHashSet<>();
    EntrySnapshot snapshot() { return new EntrySnapshot(captures, day, dailyHits, lastHitTick, List.copyOf(capturesSeen)); }
  }

  private final Policy policy;
  private final Map<Key, Entry> entries = new LinkedHashMap<>();
  private final Map<TriggerId, Trigger> pending = new LinkedHashMap<>();

  public LineageMemory(Policy policy) { this.policy = Objects.requireNonNull(policy); }

  public EventResult recordCapture(Key key, UUID captureEvent, String dimension, long now) {
    Objects.requireNonNull(key); Objects.requireNonNull(captureEvent); requireText(dimension);
    if (now < 0L) throw new IllegalArgumentException("negative time");
    Entry e = entries.computeIfAbsent(key, ignored -> new Entry());
    // A repeated id inside the window is not counted. After adding, the oldest receipts are
    // evicted: a window of 2 holding a and b drops a when c arrives, so a later a counts again.
    if (!e.capturesSeen.add(captureEvent)) return unchanged();
    while (e.capturesSeen.size() > policy.captureReceiptWindow) e.capturesSeen.remove(e.capturesSeen.iterator().next());
    // At Long.MAX_VALUE the event still reports counted, but the counter and milestones stop.
    if (e.captures == Long.MAX_VALUE) return new EventResult(true, Optional.empty());
    e.captures++;
    // With milestone 10, REPEATED mode earns ordinals 1, 2 and 3 at captures 10, 20 and 30, while
    // ONCE earns only ordinal 1 at 10.
    boolean milestone = e.captures % policy.captureMilestone == 0L &&
      (policy.captureMode == CaptureMode.REPEATED || e.captures == policy.captureMilestone);
    return new EventResult(true, milestone ? Optional.of(earn(key, Cause.CAPTURES, e.captures / policy.captureMilestone, dimension, now))
      : Optional.empty());
  }

  public EventResult recordAcceptedHit(Key key, String dimension, long canonicalDay, long now) {
    Objects.requireNonNull(key); requireText(dimension); if (canonicalDay < 0L || now < 0L) throw new IllegalArgumentException("negative clock");
    Entry e = entries.computeIfAbsent(key, ignored -> new Entry());
    // Ticks must strictly increase and days must not go back; a new entry starts both at -1, so
    // its first hit is accepted.
    if (now <= e.lastHitTick || canonicalDay < e.day) return unchanged();
    if (canonicalDay != e.day) { e.day = canonicalDay; e.dailyHits = 0; }
    e.lastHitTick = now;
    if (e.dailyHits < Integer.MAX_VALUE) e.dailyHits++;
    // Only the hit that reaches the threshold exactly earns, once per day, using the day as
    // ordinal: threshold 3 on day 7 earns TriggerId(key, DAILY_HITS, 7) on the third hit and
    // nothing afterwards.
    return new EventResult(true, e.dailyHits == policy.dailyHitThreshold ? Optional.of(earn(key, Cause.DAILY_HITS, canonicalDay, dimension, now)) : Optional.empty());
  }

  private Trigger earn(Key key, Cause cause, long ordinal, String dimension, long now) {
    TriggerId id = new TriggerId(key, cause, ordinal);
    Trigger t = new Trigger(id, dimension, now);
    // A still-pending intent wins, keeping its original dimension and time; after acknowledgment
    // the same id can be earned again.
    Trigger existing = pending.putIfAbsent(id, t);
    return existing == null ? t : existing;
  }

  public List<Trigger> pendingBatch(int limit) {
    if (limit < 0) throw new IllegalArgumentException("negative limit");
    if (limit == 0 || pending.isEmpty()) return List.of();
    List<Trigger> batch = new ArrayList<>(Math.min(limit, pending.size()));
    // With pending A, B, C and limit 2 the batch is A, B and the queue becomes C, A, B.
    for (Iterator<Trigger> it = pending.values().iterator(); it.hasNext() && batch.size() < limit; ) batch.add(it.next());
    // Returned intents move to the back so later batches reach the others first.
    for (Trigger t : batch) { pending.remove(t.id); pending.put(t.id, t); }
    return List.copyOf(batch);
  }

  public Optional<Trigger> pending(TriggerId id) { return Optional.ofNullable(pending.get(id)); }
  /**
   * False when the id is not pending, for example already acknowledged.
   */
  public boolean acknowledge(TriggerId id) { return pending.remove(id) != null; }
  public int pendingCount() { return pending.size(); }
  public Optional<EntrySnapshot> entry(Key key) { Entry e = entries.get(key); return e == null ? Optional.empty() : Optional.of(e.snapshot()); }
  public Snapshot snapshot() {
    Map<Key, EntrySnapshot> result = new LinkedHashMap<>();
    entries.forEach((k, v) -> result.put(k, v.snapshot()));
    return new Snapshot(result, List.copyOf(pending.values()));
  }

  /**
   * Everything is checked into new maps before the live ones are replaced, so a rejected snapshot
   * leaves current state as it was. Receipt lists longer than the current window, intents whose
   * key has no entry, and duplicate intents are rejected.
   */
  public void restore(Snapshot snapshot) {
    Objects.requireNonNull(snapshot);
    Map<Key, Entry> restoredEntries = new LinkedHashMap<>();
    for (var pair : snapshot.entries.entrySet()) {
      Key key = Objects.requireNonNull(pair.getKey()); EntrySnapshot state = Objects.requireNonNull(pair.getValue());
      if (state.recentCaptureEvents.size() > policy.captureReceiptWindow) throw new IllegalArgumentException("capture receipt window changed; migrate explicitly");
      Entry e = new Entry(); e.captures = state.captures; e.day = state.day; e.dailyHits = state.dailyHits;
      e.lastHitTick = state.lastHitTick; e.capturesSeen.addAll(state.recentCaptureEvents); restoredEntries.put(key, e);
    }
    Map<TriggerId, Trigger> restoredPending = new LinkedHashMap<>();
    for (Trigger t : snapshot.pending) {
      Objects.requireNonNull(t); if (!restoredEntries.containsKey(t.id.key)) throw new IllegalArgumentException("orphan intent");
      if (restoredPending.putIfAbsent(t.id, t) != null) throw new IllegalArgumentException("duplicate pending intent");
    }
    entries.clear(); entries.putAll(restoredEntries); pending.clear(); pending.putAll(restoredPending);
  }

  private static EventResult unchanged() { return new EventResult(false, Optional.empty()); }
  private static void requireText(String value) { if (value == null || value.isBlank()) throw new IllegalArgumentException("blank identifier"); }
}
