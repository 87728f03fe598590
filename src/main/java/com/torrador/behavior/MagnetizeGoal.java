/*
 * Pulls matching dropped items within range into a slow orbit around the mob's middle, holds them
 * for a while, then lets them go, and can fling them outward as damaging shrapnel. scan finds new
 * items and fills held; it runs from method_6264 and on a timer from method_6268. Each method_6268
 * pass advances shrapnel flights, steers every held item toward its orbit slot and then tries a
 * launch. Items leave held when they expire, vanish, drift too far, are launched into flying, or
 * are let go by method_6270. Every release records the item's UUID in released, so scan skips that
 * item until regrabCooldownTicks pass.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.DeathDrops;
import com.torrador.util.MinorMotion;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class MagnetizeGoal extends class_1352 implements CleanupAware {
    private final class_1308 mob;
    private final PokemonView view;
    private final double range;
    private final double holdRadius;
    private final double pull;
    private final int maxItems;
    private final int holdTicks;
    private final int regrabCooldownTicks;
    private final int scanIntervalTicks;
    private final boolean wildOnly;
    private final Set<String> items;
    private final List<String> patterns;
    private final List<String> excludes;

    /**
     * Maps each grabbed item to the tick it was grabbed; the insertion order fixes each item's
     * slot index around the orbit.
     */
    private final Map<class_1542, Long> held = new LinkedHashMap<>();
    /**
     * Maps the UUIDs of let-go items to their release tick, in insertion order, so the oldest
     * entry is the first one evicted.
     */
    private final Map<UUID, Long> released = new LinkedHashMap<>();
    private long nextScan;

    private final boolean shrapnel;
    private final Set<String> alphaTags;
    private final float shrapnelDamage;
    private final double shrapnelSpeed;
    private final int shrapnelTicks;
    private final int shrapnelCooldownTicks;
    /**
     * Earliest tick at which tryLaunch may fire again.
     */
    private long readyToLaunch;
    /**
     * Items in shrapnel flight; they still count toward maxItems in scan.
     */
    private final Map<class_1542, Flight> flying = new LinkedHashMap<>();

    private static final int RELEASED_MEMORY = 64;
    private static final double ITEM_GRAVITY = 0.04;

    /**
     * step is the fixed displacement applied each tick, until is the tick the flight ends, and
     * threat is the intended victim.
     */
    private record Flight(class_243 step, long until, class_1309 threat) {
    }

    public MagnetizeGoal(class_1308 mob, PokemonView view, Params params) {
        // The shrapnel settings are clamped, so a config value of 30 for shrapnelDamage becomes 12
        // and a value of 5 for shrapnelSpeed becomes 1.0.
        this.shrapnel = params.getBoolean("shrapnel", false);
        // If the list is empty, the mob falls back to the single default tag.
        java.util.Set<String> at = Set.copyOf(params.getStringList("alphaTags"));
        this.alphaTags = at.isEmpty() ? Set.of("torrador.alpha") : at;
        this.shrapnelDamage = (float) Math.max(0.0, Math.min(12.0, params.getDouble("shrapnelDamage", 3.0)));
        this.shrapnelSpeed = Math.max(0.1, Math.min(1.0, params.getDouble("shrapnelSpeed", 0.6)));
        this.shrapnelTicks = Math.max(1, Math.min(40, params.getInt("shrapnelTicks", 20)));
        this.shrapnelCooldownTicks = Math.max(40, params.getInt("shrapnelCooldownTicks", 200));
        this.mob = mob;
        this.view = view;
        this.range = Math.max(2.0, params.getDouble("range", 8.0));
        this.holdRadius = Math.max(0.4, params.getDouble("holdRadius", 0.9));
        this.pull = Math.max(0.05, params.getDouble("pull", 0.35));
        this.maxItems = Math.max(1, Math.min(32, params.getInt("maxItems", 6)));
        this.holdTicks = Math.max(20, params.getInt("holdTicks", 300));
        this.regrabCooldownTicks = Math.max(0, params.getInt("regrabCooldownTicks", 600));
        this.scanIntervalTicks = Math.max(5, params.getInt("scanIntervalTicks", 20));
        this.wildOnly = params.getBoolean("wildOnly", false);
        this.items = Set.copyOf(params.getStringList("items"));
        this.patterns = lower(params.getStringList("itemPatterns"), List.of("iron"));
        this.excludes = lower(params.getStringList("excludePatterns"), List.of());
        // An empty control set means this goal never competes with other goals for movement, look
        // or jump.
        this.method_6265(EnumSet.noneOf(class_4134.class));
    }

    @Override
    public boolean method_6264() {
        // The scan timer check follows this line, so a busy or owned mob does not push nextScan
        // forward.
        if (this.wildOnly && this.view.owned()) return false;
        if (Riding.isBusy(this.mob)) return false;
        long now = this.mob.method_37908().method_8510();
        if (now < this.nextScan) return false;
        // The mob's id modulo 5 staggers scans between mobs; for example, id 17 with a 20-tick
        // interval waits 22 ticks.
        this.nextScan = now + this.scanIntervalTicks + this.mob.method_5628() % 5;
        this.scan(now);
        // The goal starts only if this scan grabbed at least one item.
        return !this.held.isEmpty();
    }

    @Override
    public boolean method_6266() {
        // The goal keeps running while shots are still in flight, even after held empties.
        return (!this.held.isEmpty() || !this.flying.isEmpty()) && !Riding.isBusy(this.mob);
    }

    @Override
    public boolean method_38846() {
        // Orbit steering and flights need updates every tick.
        return true;
    }

    @Override
    public void method_6268() {
        long now = this.mob.method_37908().method_8510();
        // Flights move before new items are gathered, so a fresh scan never sees these slots as
        // free while launched items are still counted.
        this.tickFlights(now);
        if (now >= this.nextScan) {
            this.nextScan = now + this.scanIntervalTicks;
            this.scan(now);
        }
        class_243 center = this.mob.method_19538().method_1031(0.0, this.mob.method_17682() * 0.5, 0.0);
        double spin = now * 0.12;
        int i = 0;
        int n = this.held.size();
        Iterator<Map.Entry<class_1542, Long>> it = this.held.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1542, Long> entry = it.next();
            class_1542 item = entry.getKey();
            // An item is dropped without being released once it moves beyond 1.5 times the range,
            // because the check squares both sides: with range 8, the limit is 144, which is 12
            // blocks.
            if (item.method_31481() || item.method_37908() != this.mob.method_37908()
                    || item.method_5858(this.mob) > this.range * this.range * 2.25) {
                it.remove();
                continue;
            }
            // Expired items go through release, so they enter the re-grab cooldown.
            if (now - entry.getValue() > this.holdTicks) {
                this.release(item, now);
                it.remove();
                continue;
            }
            // Slots are spaced evenly around a full turn and rotate with spin; with three items,
            // they sit 120 degrees apart.
            double angle = spin + 6.283185307179586 * i / Math.max(1, n);
            class_243 slot = center.method_1031(Math.cos(angle) * this.holdRadius,
                    Math.sin(angle * 0.5) * 0.25, Math.sin(angle) * this.holdRadius);
            class_243 delta = slot.method_1020(item.method_19538());
            double distance = delta.method_1033();
            // Speed is capped at pull. An item 2.0 away moves 0.35 per tick at the default, while
            // an item 0.2 away moves straight onto its slot. Near-zero distances get no motion,
            // which avoids dividing by zero.
            class_243 velocity = distance < 0.001 ? class_243.field_1353 : delta.method_1021(Math.min(this.pull, distance) / distance);
            // The added ITEM_GRAVITY offsets the item's own fall, so it hovers at slot height.
            item.method_18799(velocity.method_1031(0.0, ITEM_GRAVITY, 0.0));
            // Flags the item's motion as changed so the new velocity takes effect.
            item.field_6007 = true;
            i++;
        }
        this.tryLaunch(now);
        // Particles appear once every 15 ticks, and only on the server level.
        if (!this.held.isEmpty() && (now % 15L == 0L) && this.mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_29644, center.field_1352, center.field_1351, center.field_1350, 3,
                    this.holdRadius * 0.6, 0.3, this.holdRadius * 0.6, 0.05);
        }
    }

    @Override
    public void method_6270() {
        long now = this.mob.method_37908().method_8510();
        for (class_1542 item : this.held.keySet()) {
            if (!item.method_31481()) {
                this.release(item, now);
            }
        }
        this.held.clear();
        for (class_1542 item : this.flying.keySet()) {
            if (!item.method_31481()) {
                this.releaseFlight(item, now);
            }
        }
        this.flying.clear();
    }

    @Override
    public void cleanup() {
        this.method_6270();
    }

    private void scan(long now) {
        // When held plus flying already reach maxItems (for example 4 held and 2 flying with the
        // default of 6), the pass skips the query and also leaves the released map unpruned.
        if (this.held.size() + this.flying.size() >= this.maxItems) return;
        // Forgets released UUIDs older than the re-grab cooldown, so those items can be grabbed
        // again.
        this.released.values().removeIf(at -> now - at > this.regrabCooldownTicks);
        for (class_1542 item : this.mob.method_37908().method_18467(class_1542.class, this.mob.method_5829().method_1014(this.range))) {
            if (this.held.size() + this.flying.size() >= this.maxItems) break;
            if (this.held.containsKey(item) || this.flying.containsKey(item) || this.released.containsKey(item.method_5667())) continue;
            // Items that match no pattern, or that DeathDrops marks as death drops, are never
            // grabbed.
            if (!this.isIron(item.method_6983()) || DeathDrops.isDeathDrop(item)) continue;
            this.held.put(item, now);
            if (this.mob.method_37908() instanceof class_3218 level) {
                level.method_14199(class_2398.field_29644, item.method_23317(), item.method_23318() + 0.2,
                        item.method_23321(), 4, 0.1, 0.1, 0.1, 0.05);
                level.method_43128(null, item.method_23317(), item.method_23318(), item.method_23321(), class_3417.field_24063, class_3419.field_15254, 0.5f, 1.6f);
            }
        }
    }

    private void release(class_1542 item, long now) {
        // Keeps 20% of the current velocity, so the item drifts away gently instead of shooting
        // off.
        item.method_18799(item.method_18798().method_1021(0.2));
        item.field_6007 = true;
        // Caps the released memory at RELEASED_MEMORY entries by evicting the oldest UUID first.
        if (this.released.size() >= RELEASED_MEMORY) {
            this.released.remove(this.released.keySet().iterator().next());
        }
        this.released.put(item.method_5667(), now);
    }

    private void releaseFlight(class_1542 item, long now) {
        this.release(item, now);
        // Stops a shot dead, after release has already recorded its UUID.
        item.method_18799(class_243.field_1353);
    }

    private void tryLaunch(long now) {
        // Shrapnel needs the option enabled, an unowned mob, an elapsed cooldown and at least one
        // held item.
        if (!this.shrapnel || this.view.owned() || now < this.readyToLaunch || this.held.isEmpty()) return;
        // The mob must carry at least one of the alpha tags.
        if (this.alphaTags.stream().noneMatch(this.mob.method_5752()::contains)) return;
        class_1309 threat = this.mob.method_5968();
        // With no current target, the mob falls back to its last attacker, but only if that attack
        // came within the last 40 ticks.
        if (threat == null && this.mob.field_6012 - this.mob.method_6117() <= 40) {
            threat = this.mob.method_6065();
        }
        if (threat == null || !threat.method_5805() || threat.method_37908() != this.mob.method_37908()
                || threat.method_5858(this.mob) > this.range * this.range) return;
        if (threat instanceof class_1657 pl && (pl.method_7337() || pl.method_7325())) return;
        List<class_1542> ready = new ArrayList<>();
        for (class_1542 item : this.held.keySet()) {
            // Only items within holdRadius + 1 of the mob are launched; stragglers still being
            // pulled in stay held.
            if (!item.method_31481() && item.method_5858(this.mob) <= (this.holdRadius + 1.0) * (this.holdRadius + 1.0)) {
                ready.add(item);
            }
        }
        if (ready.isEmpty()) return;
        class_1309 enemy = threat;
        InstinctEvents.action(this.mob, "magnetize", () -> {
            int i = 0;
            for (class_1542 item : ready) {
                // Shots spread evenly on the horizontal plane; four items fly out at 90-degree
                // steps.
                double angle = 6.283185307179586 * i++ / ready.size();
                class_243 step = new class_243(Math.cos(angle) * this.shrapnelSpeed, 0.0, Math.sin(angle) * this.shrapnelSpeed);
                // An item whose first step is refused by MinorMotion.safeStep stays held.
                if (!MinorMotion.safeStep(item, step, 2)) continue;
                this.held.remove(item);
                this.releaseFlight(item, now);
                item.method_6976();
                this.flying.put(item, new Flight(step, now + this.shrapnelTicks, enemy));
            }
            // The cooldown and the sound apply even when every item was refused.
            this.readyToLaunch = now + this.shrapnelCooldownTicks;
            this.mob.method_37908().method_8396(null, this.mob.method_24515(), class_3417.field_24065,
                    class_3419.field_15251, 0.7f, 1.7f);
        });
    }

    private void tickFlights(long now) {
        Iterator<Map.Entry<class_1542, Flight>> it = this.flying.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1542, Flight> shot = it.next();
            class_1542 item = shot.getKey();
            Flight flight = shot.getValue();
            if (item.method_31481() || item.method_37908() != this.mob.method_37908()) {
                it.remove();
                continue;
            }
            // A flight ends when its time runs out, when the item passes the goal's range, or when
            // the next step is refused. The item is then stopped and put on the re-grab cooldown.
            if (now >= flight.until || item.method_5858(this.mob) > this.range * this.range
                    || !MinorMotion.safeStep(item, flight.step, 2)) {
                this.releaseFlight(item, now);
                it.remove();
                continue;
            }
            class_243 start = item.method_19538();
            class_243 end = start.method_1019(flight.step);
            // The item is moved by direct positioning, so its travel is exactly step per tick. Its
            // velocity is then reset to cancel gravity.
            item.method_5814(end.field_1352, end.field_1351, end.field_1350);
            item.method_18800(0.0, ITEM_GRAVITY, 0.0);
            item.field_6007 = true;
            boolean hit = false;
            for (class_1309 victim : this.mob.method_37908().method_18467(class_1309.class,
                    new class_238(start, end).method_1014(0.3))) {
                // The check skips the mob itself, the entity the item returns from method_24921,
                // and dead entities.
                if (victim == this.mob || victim == item.method_24921() || !victim.method_5805()) continue;
                // Only the flight's threat, or a mob currently targeting this mob, can be hit.
                if (victim != flight.threat && (!(victim instanceof class_1308 other) || other.method_5968() != this.mob)) continue;
                if (victim instanceof class_1657 pl && (pl.method_7337() || pl.method_7325())) continue;
                if (this.shrapnelDamage > 0.0f) {
                    victim.method_5643(this.mob.method_48923().method_48812(this.mob), this.shrapnelDamage);
                }
                hit = true;
                // A shot strikes at most one victim and then stops.
                break;
            }
            if (hit) {
                this.releaseFlight(item, now);
                it.remove();
            }
        }
    }

    private boolean isIron(class_1799 stack) {
        if (stack.method_7960()) return false;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (id == null) return false;
        String full = id.toString();
        // An exact full-id match in items wins over the exclude list. Excludes are checked before
        // patterns, so "iron_ore" with exclude "ore" is rejected.
        if (this.items.contains(full)) return true;
        String path = id.method_12832();
        for (String exclude : this.excludes) {
            if (path.contains(exclude)) return false;
        }
        for (String pattern : this.patterns) {
            if (path.contains(pattern)) return true;
        }
        return false;
    }

    /**
     * Lowercases configured substrings; an empty list yields the fallback as given.
     */
    private static List<String> lower(List<String> raw, List<String> fallback) {
        if (raw.isEmpty()) return fallback;
        List<String> out = new ArrayList<>(raw.size());
        for (String s : raw) {
            out.add(s.toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
