/*
 * Runs a group display for one mob: it gathers nearby live mobs of the configured species, sorts
 * them by UUID, and either flies this mob to its share of a rotating ring around the nearest
 * player or to a free spot beside a listed wall block. The boolean start check picks the mode and
 * stores the player, wall, slot and member count. Starting claims the wall spot in the static
 * shared map, saves the gravity flag to persistent data and switches gravity off. Each tick moves
 * the mob and parks it in dormancy at the wall, and stopping undoes all of this and sets the
 * cooldown. cleanup runs the same stop step, and repairOnJoin restores a flag left behind by a run
 * that never stopped.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.CleanupAware;
import com.torrador.core.Dormancy;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.platform.Platform;
import com.torrador.util.CsData;
import com.torrador.util.GlyphIllusions;
import com.torrador.util.MinorMotion;
import com.torrador.util.PlaceMemory;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * <pre>{@code
 * - type: torrador:glyph_pattern
 *   params:
 *     wallSearchRadius: 6
 *     wallBlocks: [...]
 *     scanIntervalTicks: 60
 *     wildOnly: true
 *     range: 12.0
 *     ringRadius: 3.0
 *     ringSpeed: 0.025
 *     speed: 0.15
 *     ringChance: 0.5
 *     groupSpecies: [...]
 *     minMembers: 3
 *     maxMembers: 8
 *     durationTicks: 200
 *     cooldownTicks: 400
 *     chance: 0.3
 *     illusionTicks: 100
 *     illusionCount: 2
 * }</pre>
 *
 * <p>Members of a group either circle the nearest player in a rotating ring or
 * float to a free spot beside one of the configured wall blocks and hold there.
 * Each member picks its ring slot from its index in the UUID-sorted group.
 *
 * <p>Gravity is switched off while the goal runs. The original value is stored in
 * persistent data so it can be restored on stop, or on join if the run was
 * interrupted.
 */
public final class GlyphPatternGoal extends class_1352 implements CleanupAware {
    /** Persistent-data key: gravity to restore if the ring is interrupted. */
    private static final String GRAVITY = "torrador.glyph_original_gravity";

    private final class_1308 mob;
    private final PokemonView view;
    // Configuration.
    private final boolean wildOnly;
    private final double range;
    private final double radius;
    private final double speed;
    private final double chance;
    private final double ringSpeed;
    private final double ringChance;
    private final int scanInterval;
    private final int wallRadius;
    private final int maxMembers;
    private final int minMembers;
    private final int duration;
    private final int cooldown;
    private final int illusionTicks;
    private final int illusionCount;
    private final Set<String> groupSpecies;
    private final Set<String> wallBlocks;
    /** Wall positions claimed by mobs currently running this goal. */
    private static final Map<class_1308, class_2338> WALL_SLOTS = new WeakHashMap<>();
    /**
     * The listed block next to the claimed spot; dormancy wakes once it is unloaded or is no
     * longer a listed block.
     */
    private class_2338 wallAnchor;
    // Runtime state.
    private class_1657 player;
    private class_243 wall;
    private float wallYaw;
    /**
     * Index of this mob in the sorted, capped group, or -1 when the cap left it out.
     */
    private int slot;
    private int members;
    /**
     * World time before which no run may start, set to stop time plus cooldown.
     */
    private long readyAt;
    /**
     * World time at which a run ends, set to start time plus duration.
     */
    private long until;
    private long nextScan;
    /**
     * Value read from the mob at start; the continue check ends the run as soon as it differs.
     */
    private int hurtStamp;
    private boolean originalGravity;
    private boolean active;
    /** Set while dormant at the wall. */
    private boolean parked;

    public GlyphPatternGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        // Each setting is clamped to a fixed range, so range 30 becomes 24 and ringSpeed 0.5
        // becomes 0.1.
        this.range = Math.max(3.0, Math.min(24.0, params.getDouble("range", 12.0)));
        this.radius = Math.max(1.5, Math.min(6.0, params.getDouble("ringRadius", 3.0)));
        this.speed = Math.max(0.03, Math.min(0.4, params.getDouble("speed", 0.15)));
        this.chance = Math.max(0.0, Math.min(1.0, params.getDouble("chance", 0.3)));
        this.ringSpeed = Math.max(0.0, Math.min(0.1, params.getDouble("ringSpeed", 0.025)));
        this.ringChance = Math.max(0.0, Math.min(1.0, params.getDouble("ringChance", 0.5)));
        this.scanInterval = Math.max(20, params.getInt("scanIntervalTicks", 60));
        this.wallRadius = Math.max(2, Math.min(8, params.getInt("wallSearchRadius", 6)));
        this.maxMembers = Math.max(2, Math.min(12, params.getInt("maxMembers", 8)));
        // minMembers is capped by maxMembers, so maxMembers 2 with minMembers 3 gives 2 for both.
        this.minMembers = Math.max(2, Math.min(this.maxMembers, params.getInt("minMembers", 3)));
        this.duration = Math.max(40, Math.min(1200, params.getInt("durationTicks", 200)));
        this.cooldown = Math.max(40, params.getInt("cooldownTicks", 400));
        this.illusionTicks = params.getInt("illusionTicks", 100);
        this.illusionCount = Math.max(0, Math.min(3, params.getInt("illusionCount", 2)));
        this.groupSpecies = params.getStringSet("groupSpecies");
        // Block ids are matched as registry id strings against the neighbours of candidate spots.
        this.wallBlocks = Set.copyOf(params.getStringList("wallBlocks"));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    /** Restores gravity saved by a run that was interrupted before it could stop. */
    public static void repairOnJoin(class_1308 mob) {
        var data = Platform.persistentData(mob);
        // The key only exists while a run has started and not stopped; removing it after restoring
        // keeps a later join from applying a stale value.
        if (data.method_10545(GRAVITY)) {
            mob.method_5875(data.method_10577(GRAVITY));
            data.method_10551(GRAVITY);
        }
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        // Both the post-run cooldown and the scan throttle must have passed.
        if (now < readyAt || now < nextScan) {
            return false;
        }
        if (wildOnly && view.owned()) {
            return false;
        }
        // The next scan is scheduled before the remaining checks, so a failed check or chance roll
        // still waits a full interval; the per-mob integer modulo 11 keeps mobs that share an
        // interval from scanning on the same tick.
        nextScan = now + scanInterval + (mob.method_5628() % 11);
        // Drop slots held by removed mobs.
        WALL_SLOTS.keySet().removeIf(class_1297::method_31481);
        if (Riding.isBusy(mob) || mob.method_5765() || mob.method_5968() != null
                || CsData.engaged(mob) || mob.field_6235 > 0
                || mob.method_6051().method_43058() >= chance) {
            return false;
        }
        player = Players.nearest(mob, range);
        wall = null;
        // Full group: every live member in range of the same gathering species.
        List<class_1308> group = new ArrayList<>();
        // This mob is in the list too when it matches, which is how indexOf below finds its slot.
        for (class_1308 other : mob.method_37908().method_18467(class_1308.class,
                mob.method_5829().method_1014(range))) {
            if (other.method_5805() && CobblemonBridge.isPokemon(other) && !Riding.isBusy(other)
                    && !Collections.disjoint(CobblemonBridge.speciesIds(other), groupSpecies)) {
                group.add(other);
            }
        }
        // Deterministic slot assignment: UUID order.
        group.sort(Comparator.comparing(class_1297::method_5667));
        // The cap keeps the first maxMembers in UUID order; a mob past the cap gets slot -1 and
        // can only go to a wall.
        if (group.size() > maxMembers) {
            group = new ArrayList<>(group.subList(0, maxMembers));
        }
        slot = group.indexOf(mob);
        members = group.size();
        // Ring around the player when the group is large enough; otherwise look for a wall spot.
        if (player != null && members >= minMembers && slot >= 0
                && mob.method_6051().method_43058() < ringChance) {
            return true;
        }
        // Clearing the player makes the tick step head for the wall spot instead of the ring.
        player = null;
        class_2338 found = PlaceMemory.find(
                mob.method_37908(), "glyph_wall", mob.method_24515(), wallRadius, 100, (w, pos) -> {
                    // A spot qualifies only if its collision shape is empty, fewer than 256 slots
                    // are claimed, no other mob in the same world claimed a position within
                    // distance 2.0, and a loaded listed block sits beside it.
                    if (w.method_8320(pos).method_26220(w, pos).method_1110() && WALL_SLOTS.size() < 256) {
                        for (var slotMob : WALL_SLOTS.entrySet()) {
                            if (slotMob.getKey() != mob && slotMob.getKey().method_37908() == w
                                    && slotMob.getValue().method_10262(pos) < 2.0) {
                                return false;
                            }
                        }
                        for (class_2350 dir : class_2350.class_2353.field_11062) {
                            class_2338 side = pos.method_10093(dir);
                            if (w.method_22340(side) && wallBlocks.contains(
                                    class_7923.field_41175.method_10221(w.method_8320(side).method_26204()).toString())) {
                                return true;
                            }
                        }
                        return false;
                    }
                    return false;
                });
        // A LATER result is treated the same as no spot, so the goal does not start.
        if (found == null || found.equals(PlaceMemory.LATER)) {
            return false;
        }
        wall = class_243.method_24953(found);
        // Picks the first listed neighbour as the anchor that dormancy watches and as the block to
        // face away from.
        for (class_2350 dir : class_2350.class_2353.field_11062) {
            class_2338 side = found.method_10093(dir);
            if (wallBlocks.contains(class_7923.field_41175.method_10221(
                    mob.method_37908().method_8320(side).method_26204()).toString())) {
                wallAnchor = side.method_10062();
                // From the direction offsets, reversed to face away: x=1, z=0 gives atan2(1, 0) =
                // 90 degrees.
                wallYaw = (float) Math.toDegrees(Math.atan2(dir.method_10148(), -dir.method_10165()));
                break;
            }
        }
        return true;
    }

    @Override
    public boolean method_6266() {
        // A run ends when its time is up, when the mob gets busy or takes a target, or when the
        // hurt value changes.
        if (!active || mob.method_37908().method_8510() >= until) {
            return false;
        }
        if (Riding.isBusy(mob) || mob.method_5765() || mob.method_5968() != null
                || CsData.engaged(mob) || mob.method_6117() != hurtStamp) {
            return false;
        }
        // Wall runs have no player check; ring runs also end when the player is invalid, in
        // another world, or farther than range times the square root of 2, about 17 blocks for
        // range 12.
        return player == null || (Players.isValid(player)
                && player.method_37908() == mob.method_37908()
                && mob.method_5858(player) <= range * range * 2.0);
    }

    @Override
    public void method_6269() {
        // active makes stop restore gravity only for runs that really started.
        active = true;
        parked = false;
        if (wall != null) {
            // Claims the spot so other members' searches skip positions near it.
            WALL_SLOTS.put(mob, class_2338.method_49638(wall));
        }
        until = mob.method_37908().method_8510() + duration;
        hurtStamp = mob.method_6117();
        originalGravity = mob.method_5740();
        // The flag is written before gravity is switched off, so repairOnJoin can restore it if
        // the run is cut off before stop.
        Platform.persistentData(mob).method_10556(GRAVITY, originalGravity);
        mob.method_5875(true);
        mob.method_5942().method_6340();
        // Slot 0 spawns the illusions at the player.
        if (player != null && this.slot == 0) {
            GlyphIllusions.spawn(mob, player.method_19538(), illusionTicks, illusionCount);
        }
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6268() {
        // While dormancy holds the mob at the wall, the tick step does nothing.
        if (parked) {
            return;
        }
        // Target: the wall spot, or this member's point on the ring around the player.
        class_243 dest = wall;
        if (player != null) {
            // Each member is shifted by 2π·slot/members, so four members sit 90 degrees apart, and
            // the whole ring turns ringSpeed radians per world tick; at 0.025 a full turn takes
            // about 251 ticks.
            double angle = mob.method_37908().method_8510() * ringSpeed + (Math.PI * 2.0) * slot / Math.max(1, members);
            // The ring point is raised by half the player's height.
            dest = player.method_19538().method_1031(Math.cos(angle) * radius, player.method_17682() * 0.5,
                    Math.sin(angle) * radius);
            mob.method_5988().method_35111(player);
        }
        if (dest == null) {
            return;
        }
        class_243 to = dest.method_1020(mob.method_19538());
        // Movement is capped at speed per tick: 2 blocks away at speed 0.15 moves 0.15, and within
        // 0.15 it lands exactly on the target.
        class_243 step = to.method_1033() > speed ? to.method_1029().method_1021(speed) : to;
        // When safeStep refuses the step, the mob stays put this tick.
        if (MinorMotion.safeStep(mob, step, -1)) {
            class_243 next = mob.method_19538().method_1019(step);
            mob.method_5814(next.field_1352, next.field_1351, next.field_1350);
        }
        // Velocity is zeroed every tick so only the direct position steps move the mob.
        mob.method_18799(class_243.field_1353);
        if (mob.method_37908() instanceof class_3218 level && mob.field_6012 % 20 == 0) {
            level.method_14199(class_2398.field_11215, mob.method_23317(), mob.method_23318() + 0.4, mob.method_23321(),
                    2, 0.1, 0.1, 0.1, 0.0);
        }
        // At the wall spot: face away from the wall block and go dormant until the
        // goal should end or the anchor block is gone.
        if (wall != null && mob.method_19538().method_1025(wall) < 0.04) {
            mob.method_36456(wallYaw);
            mob.field_6283 = wallYaw;
            mob.field_6241 = wallYaw;
            // parked takes whatever Dormancy.enter returns, so the tick step keeps moving the mob
            // if entering fails.
            parked = Dormancy.enter(mob, new Dormancy.Hold() {
                @Override
                public int intervalTicks() {
                    return 20;
                }

                @Override
                public boolean shouldWake(class_1308 self) {
                    // Wakes when the continue check fails or the anchor is missing, unloaded or
                    // replaced by an unlisted block.
                    return !method_6266()
                            || wallAnchor == null
                            || !self.method_37908().method_22340(wallAnchor)
                            || !wallBlocks.contains(class_7923.field_41175.method_10221(
                                    self.method_37908().method_8320(wallAnchor).method_26204()).toString());
                }
            });
        }
    }

    @Override
    public void method_6270() {
        // Gravity and the saved flag are touched only for a run that started; a cleanup before any
        // run skips them.
        if (active) {
            Dormancy.wake(mob);
            mob.method_5875(originalGravity);
            Platform.persistentData(mob).method_10551(GRAVITY);
        }
        WALL_SLOTS.remove(mob);
        active = false;
        parked = false;
        mob.method_5942().method_6340();
        mob.method_18799(class_243.field_1353);
        GlyphIllusions.remove(mob);
        // The cooldown is set on every stop, including stops from cleanup.
        readyAt = mob.method_37908().method_8510() + cooldown;
    }

    @Override
    public void cleanup() {
        method_6270();
    }
}
