package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorAttacher;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.Dormancy;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.platform.Platform;
import com.torrador.util.BlockScan;
import com.torrador.util.OwnerLeash;
import com.torrador.util.Riding;
import com.torrador.util.StateMarks;
import com.torrador.util.VisualState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * Now and then a Pokémon climbs the nearest tree trunk and sits on the top log of the climbable
 * run or, when there are leaves above it, in the leaves for a while before dropping down. Holds a
 * fixed column while it rides the trunk, stays on top, then tilts head-down to come off.
 */
public final class ClimbLogGoal extends class_1352 {

    /** Data entry kept while a cocoon hangs on the trunk; removed when the trunk is released. */
    private static final String HOLD_KEY = "ci_cocoon_trunk_hold";

    private static final int SEEK_TIMEOUT_TICKS = 300;       // give up if we can't reach the trunk
    private static final double ARRIVE_RANGE = 2.0;          // close enough to the trunk to start
    private static final double ARRIVE_RANGE_SETTLED = 2.8;  // settled near the trunk before commit
    private static final int REPATH_INTERVAL_TICKS = 20;     // seek re-plan cadence

    /** Vertical offset below the leaf block the climb ends at: inside the leaves or just under them. */
    private static final double CLIMB_INTO_LEAVES_OFFSET = 0.10D;
    private static final double CLIMB_BELOW_LEAVES_OFFSET = 0.90D;

    private enum Phase { SEEK, UP, HOLD, DOWN }

    private final class_1308 mob;
    private final PokemonView view;

    private final boolean wildOnly;
    private final boolean icon;
    private final double ownerRange;
    private final int searchRadius;
    private final double seekSpeed;
    private final double climbSpeed;
    private final int maxClimbHeight;  // most logs climbed above the trunk base
    private final int holdTicks;      // how long to sit on top before dropping
    private final int cooldownTicks;  // quiet period after dropping before it can repeat
    private final int attemptIntervalTicks;
    private final double chance;      // per-attempt probability
    private final float climbPitch;   // visual body pitch while climbing
    private final double faceOffset;
    private final int leafSearchHeight;   // how far above a trunk tip a leaf block can count as a canopy perch
    // ── Cocoon: a climb that ends in leaves can turn into a cocoon form if configured. ──
    /** Roll to cocoon only in leaves, and only when there is cocoon data. */
    private final double cocoonChance;
    /** Whether owned Pokémon may also turn into cocoons. */
    private final boolean evolveOwned;
    /** {@code "from>to"} cocoon transitions; only forms present on this mob are eligible. */
    private final List<String> cocoonForms;
    /** Rest in the leaf before the cocoon shell appears. */
    private final int cocoonDelayTicks;
    /** How long the hanging cocoon stays dormant before waking. */
    private final int cocoonHangTicks;
    /** True when the climb ends in leaves. */
    private boolean topIsLeaf;
    /** True while waiting to become a cocoon. */
    private boolean cocoonPending;

    private Phase phase = Phase.SEEK;
    private class_2338 trunk;        // the trunk column we chose (bottom log)
    private double anchorX;          // frozen XZ while riding — a steady column, no wobbling sideways
    private double anchorZ;
    private double baseY;            // Y we started the climb from
    private double topY;             // Y we ride up to (top log, or into/under the leaves)

    private int phaseTicks;
    private int attemptTimer;
    private int cooldown;
    private int repathTimer;
    private boolean finished;
    private boolean descending;      // one-shot: set on first DOWN tick so the row flips to the head-down style exactly once

    public ClimbLogGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.icon = params.getBoolean("icon", false);
        this.ownerRange = params.getDouble("ownerRange", 12.0D);
        this.searchRadius = Math.max(2, params.getInt("searchRadius", 8));
        this.seekSpeed = params.getDouble("seekSpeed", 1.0D);
        this.climbSpeed = params.getDouble("climbSpeed", 0.07D);
        this.maxClimbHeight = Math.max(2, params.getInt("maxClimbHeight", 10));
        this.holdTicks = Math.max(0, params.getInt("holdTicks", 200));
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 400));
        this.attemptIntervalTicks = Math.max(10, params.getInt("attemptIntervalTicks", 60));
        this.chance = params.getDouble("chance", 0.6D);
        this.climbPitch = (float) params.getDouble("climbPitch", 90.0D);
        this.faceOffset = params.getDouble("faceOffset", 0.0D);
        this.leafSearchHeight = Math.max(0, params.getInt("leafSearchHeight", 6));
        this.cocoonChance = Math.max(0.0D, Math.min(1.0D, params.getDouble("cocoonChance", 0.0D)));
        this.evolveOwned = params.getBoolean("evolveOwned", false);
        this.cocoonForms = params.getStringList("cocoonForms");
        this.cocoonDelayTicks = Math.max(0, params.getInt("cocoonDelayTicks", 60));
        this.cocoonHangTicks = Math.max(20, params.getInt("cocoonHangTicks", 1200));
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
    }

    // ── triggering ─────────────────────────────────────────────────────────────

    @Override
    public boolean method_6264() {
        // The cooldown counts calls to this check, not world ticks.
        if (cooldown > 0) { cooldown--; return false; }
        if (wildOnly && view.owned()) return false;
        if (view.owned() && !OwnerLeash.near(mob, ownerRange)) return false;
        if (Riding.isBusy(mob) || mob.method_5799()) return false;

        // Cheap periodic roll before scanning for a trunk.
        if (--attemptTimer > 0) return false;
        // attemptTimer starts at 0, so the first check after a cooldown rolls at once.
        attemptTimer = attemptIntervalTicks;
        // A chance of 1 or more always passes the roll.
        if (mob.method_6051().method_43058() > chance) return false;

        trunk = findNearbyTrunk();
        return trunk != null;
    }

    @Override
    public boolean method_6266() {
        // The owner distance matters only while seeking; a climb already under way finishes even
        // if the owner walks off.
        return !finished && (phase != Phase.SEEK || OwnerLeash.stillNear(mob, ownerRange));
    }

    @Override
    public boolean method_38846() {
        return true; // tick every game tick so the climb moves smoothly
    }

    /** Only the walk-to-trunk phase is interruptible; once riding we finish the climb. */
    @Override
    public boolean method_6267() {
        return phase == Phase.SEEK;
    }

    @Override
    public void method_6269() {
        phaseTicks = 0;
        finished = false;
        repathTimer = 0;
        if (horizontalDistanceToTrunk() <= ARRIVE_RANGE) {
            beginClimb();
        } else {
            phase = Phase.SEEK;
            // The first re-plan waits a full interval after the initial path.
            repathTimer = REPATH_INTERVAL_TICKS;
            mob.method_5942().method_6337(trunk.method_10263() + 0.5D, trunk.method_10264(),
                    trunk.method_10260() + 0.5D, seekSpeed);
        }
    }

    @Override
    public void method_6268() {
        phaseTicks++;
        switch (phase) {
            case SEEK -> tickSeek();
            case UP -> tickUp();
            case HOLD -> tickHold();
            case DOWN -> tickDown();
        }
    }

    @Override
    public void method_6270() {
        // A dormant cocoon keeps its trunk hold across reattachment; its wake-up releases it.
        if (com.torrador.core.Dormancy.survivesReattach(mob)) return;

        releaseTrunk();
        mob.method_5942().method_6340();
        cooldown = cooldownTicks;
        finished = false;
        descending = false;
        phase = Phase.SEEK;
        phaseTicks = 0;
        repathTimer = 0;
        trunk = null;
    }

    /** Releases both the static anchor and the trunk the cocoon was clinging to. */
    private void releaseTrunk() {
        class_2487 data = Platform.persistentData(mob);
        data.method_10551(HOLD_KEY);
        // The anchor fields are set only by beginClimb, so a goal stopped during SEEK must not be
        // pushed toward a stale or zero anchor.
        if (trunk != null && phase != Phase.SEEK) leaveTrunk();
        StateMarks.unmark(mob, "climb");
        mob.method_5875(false);
        mob.field_5960 = false;
        mob.method_36457(0.0F);
        VisualState.clear(mob);
        SuffocationGuard.release(mob);
    }

    // ── phases ───────────────────────────────────────────────────────────────

    private void tickSeek() {
        // A broken trunk or an unloaded chunk ends the goal.
        if (!isValidTrunk(trunk)) { finished = true; return; }
        if (horizontalDistanceToTrunk() <= ARRIVE_RANGE) { beginClimb(); return; }
        if (phaseTicks > SEEK_TIMEOUT_TICKS) { finished = true; return; }

        if (repathTimer > 0) { repathTimer--; return; }
        var nav = mob.method_5942();
        if (!nav.method_6357()) return;
        // The looser 2.8 range is checked only after the navigation check passes, so a mob that
        // stops short of the trunk still climbs.
        if (horizontalDistanceToTrunk() <= ARRIVE_RANGE_SETTLED) { beginClimb(); return; }
        repathTimer = REPATH_INTERVAL_TICKS;
        nav.method_6337(trunk.method_10263() + 0.5D, trunk.method_10264(), trunk.method_10260() + 0.5D, seekSpeed);
    }

    /** Straight-up climb: hold the anchored XZ column and step Y until the top is reached. */
    private void tickUp() {
        // Motion is zeroed and the position is set directly every tick, so gravity and navigation
        // never pull the mob off the column. At climbSpeed 0.07 a 5-block climb takes 72 ticks.
        mob.method_18800(0.0D, 0.0D, 0.0D);
        mob.method_5942().method_6340();
        faceTrunk();
        double y = Math.min(topY, mob.method_23318() + climbSpeed);
        mob.method_5814(anchorX, y, anchorZ);
        // Math.min clamps y to topY exactly, so the 0.01 tolerance is always reached.
        if (y >= topY - 0.01D) {
            phase = Phase.HOLD;
            phaseTicks = 0;
            cocoonPending = rollCocoon();
        }
    }

    /**
     * Committing to the top: if the climb ended in {@code #minecraft:leaves}
     * and cocoon forms are configured, this may become the cocoon branch.
     * Owned Pokémon are excluded unless {@code evolveOwned} is set.
     */
    private boolean rollCocoon() {
        if (!topIsLeaf || cocoonChance <= 0.0D || cocoonForms.isEmpty()) return false;
        // Never silently mutate a player's party.
        if (view.owned() && !evolveOwned) return false;
        return mob.method_6051().method_43058() < cocoonChance;
    }

    /**
     * Trigger the configured evolution and keep the trunk anchor through re-attachment so
     * the cocoon hangs there until it wakes. A random form among the eligible pairs is chosen.
     */
    private void tryBecomeCocoon() {
        Set<String> mine = CobblemonBridge.speciesIds(mob);
        List<String> options = new ArrayList<>();
        for (String pair : cocoonForms) {
            int sep = pair.indexOf('>');
            // Entries with no '>', or with an empty side, are skipped.
            if (sep <= 0 || sep >= pair.length() - 1) continue;
            // Only the source side is normalised; the target is passed as written.
            if (mine.contains(CobblemonBridge.normalise(pair.substring(0, sep)))) {
                options.add(pair.substring(sep + 1));
            }
        }
        if (options.isEmpty()) return;
        // The pick is uniform over matching entries, so a duplicated pair is chosen more often.
        String cocoon = options.get(mob.method_6051().method_43048(options.size()));
        // On failure finished stays false, so tickHold carries on and the mob descends normally;
        // cocoonPending was already cleared, so there is no second try.
        if (!CobblemonBridge.triggerEvolutionTo(mob, cocoon, false)) return;
        if (mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_11207, mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5D,
                    mob.method_23321(), 12, 0.3D, 0.3D, 0.3D, 0.02D);
        }
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15095, class_3419.field_15254, 0.6F, 1.2F);

        // Swap the spawn tags and have behaviors reattached for the new form.
        mob.method_5780("torrador_leafborn");
        mob.method_5738("torrador_fresh");
        mob.method_5780("torrador_horde");
        BehaviorAttacher.scheduleReattach(mob);

        // Trunk and anchor are saved so repairOnLoad can push the mob out of the bark if the world
        // is saved while it hangs.
        class_2487 hold = new class_2487();
        hold.method_10569("x", trunk.method_10263());
        hold.method_10569("y", trunk.method_10264());
        hold.method_10569("z", trunk.method_10260());
        hold.method_10549("ax", anchorX);
        hold.method_10549("az", anchorZ);
        Platform.persistentData(mob).method_10566(HOLD_KEY, hold);
        // Wake time is absolute world time, so it holds across reattachment; the default 1200
        // ticks is 60 seconds at 20 ticks per second.
        long wakeAt = mob.method_37908().method_8510() + cocoonHangTicks;
        Dormancy.enter(mob, new Dormancy.Hold() {
            @Override public int intervalTicks() { return 20; }
            @Override public boolean shouldWake(class_1308 m) {
                return m.method_37908().method_8510() >= wakeAt;
            }
            @Override public boolean survivesReattach() { return true; }
            @Override public void onWake(class_1308 m) {
                ClimbLogGoal.this.releaseTrunk();
            }
        });
        // Ending here lets stop() see the hold's survivesReattach and leave the trunk hold, anchor
        // and flags in place until onWake calls releaseTrunk.
        finished = true;
    }

    private void tickHold() {
        mob.method_18800(0.0D, 0.0D, 0.0D);
        mob.method_5942().method_6340();
        faceTrunk();
        mob.method_5814(anchorX, mob.method_23318(), anchorZ); // stay pinned on the anchored column while dangling

        // A leaf perch may turn into a cocoon after the delay.
        if (cocoonPending && phaseTicks >= cocoonDelayTicks) {
            cocoonPending = false;
            tryBecomeCocoon();
            if (finished) return;
        }

        // While a cocoon roll is pending the hold lasts at least until cocoonDelayTicks + 1, so
        // the roll fires before the descent; with holdTicks 200 and delay 300 the drop comes at
        // 301. If the cocoon attempt failed, cocoonPending is already false and only holdTicks
        // applies. A non-null method_6065 cuts the hold short.
        if (phaseTicks >= Math.max(holdTicks, cocoonPending ? cocoonDelayTicks + 1 : 0)
                || mob.method_6065() != null) {
            phase = Phase.DOWN;
            phaseTicks = 0;
        }
    }

    /**
     * Come off head-down: tilt the body to {@code -climbPitch} so the face looks toward the ground
     * and descend the steady column back to the trunk base.
     */
    private void tickDown() {
        mob.method_18800(0.0D, 0.0D, 0.0D);
        mob.method_5942().method_6340();
        faceTrunk(climbPitch != 0.0F);
        if (!descending) {
            descending = true;
            VisualState.pitch(mob, -climbPitch);
        }
        // The descent runs at 1.5 times climbSpeed (0.105 per tick by default) and is clamped to
        // baseY.
        double y = Math.max(baseY, mob.method_23318() - climbSpeed * 1.5D);
        // This runs every tick, so the head-down pitch is set once and then left alone.
        mob.method_5814(anchorX, y, anchorZ);
        if (y <= baseY + 0.01D) {
            finished = true;
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private void beginClimb() {
        baseY = mob.method_23318();
        topY = computeTopY();
        // The mob may stand above the trunk base, so a run topping out within half a block of its
        // feet is abandoned. Phase is still SEEK here, so stop() will not try to leave the trunk.
        if (topY <= baseY + 0.5D) { finished = true; return; } // nothing to climb — give up for now
        phase = Phase.UP;
        phaseTicks = 0;
        StateMarks.mark(mob, "climb");
        mob.method_5942().method_6340();
        mob.method_5875(true);
        mob.field_5960 = true;
        SuffocationGuard.protect(mob);
        // Anchor before facing, so the yaw is computed from the anchored column and not from the
        // approach spot.
        anchorToTrunkFace();
        if (icon) BehaviorIcons.show(mob);
        faceTrunk();
        VisualState.pitch(mob, climbPitch);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_23061, class_3419.field_15254, 0.5F, 1.4F);
    }

    /** Move the mob out of the trunk onto the open face it was anchored to. */
    private void leaveTrunk() {
        pushOutOfTrunk(mob, trunk, anchorX, anchorZ);
    }

    /** Pushes a mob saved while holding a trunk back out of the bark on load. */
    public static void repairOnLoad(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        // Tag type 10 is a compound. The key is removed before the push so the repair runs once
        // per saved hold.
        if (!data.method_10573(HOLD_KEY, 10)) return;
        class_2487 hold = data.method_10562(HOLD_KEY);
        data.method_10551(HOLD_KEY);
        pushOutOfTrunk(mob,
                new class_2338(hold.method_10550("x"), hold.method_10550("y"), hold.method_10550("z")),
                hold.method_10574("ax"), hold.method_10574("az"));
        mob.method_5875(false);
        mob.field_5960 = false;
    }

    private static void pushOutOfTrunk(class_1308 mob, class_2338 trunk, double anchorX, double anchorZ) {
        double cx = trunk.method_10263() + 0.5D;
        double cz = trunk.method_10260() + 0.5D;
        // Half a block plus half the mob's width plus a 0.1 margin; a 0.6-wide mob is placed 0.9
        // from the trunk centre.
        double clearance = 0.5D + mob.method_17681() * 0.5D + 0.1D;
        double dx = anchorX - cx;
        double dz = anchorZ - cz;
        // The dominant axis of the anchor picks the preferred face; ties go to X, and a zero
        // offset pushes toward +X or +Z.
        int preferredX = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx == 0.0D ? 1.0D : dx) : 0;
        int preferredZ = preferredX == 0 ? (int) Math.signum(dz == 0.0D ? 1.0D : dz) : 0;
        // The preferred face is tried first, then all four sides; if every spot collides the mob
        // is not moved.
        int[][] faces = {{preferredX, preferredZ}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] face : faces) {
            // Along the axis that is not pushed, the original offset from the centre is kept.
            double x = cx + face[0] * clearance + (face[0] == 0 ? dx : 0.0D);
            double z = cz + face[1] * clearance + (face[1] == 0 ? dz : 0.0D);
            if (mob.method_37908().method_8587(mob,
                    mob.method_5829().method_989(x - mob.method_23317(), 0.0D, z - mob.method_23321()))) {
                mob.method_5814(x, mob.method_23318(), z);
                return;
            }
        }
    }

    private double horizontalDistanceToTrunk() {
        double dx = mob.method_23317() - (trunk.method_10263() + 0.5D);
        double dz = mob.method_23321() - (trunk.method_10260() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Sit on whichever face of the bark was already approached instead of crossing the trunk. */
    private void anchorToTrunkFace() {
        double trunkX = trunk.method_10263() + 0.5D;
        double trunkZ = trunk.method_10260() + 0.5D;
        double dx = mob.method_23317() - trunkX;
        double dz = mob.method_23321() - trunkZ;
        // With faceOffset 0 the anchor sits 0.5 from the centre, on the bark surface.
        double offset = 0.5D + faceOffset;
        if (Math.abs(dx) >= Math.abs(dz)) {
            // When both offsets are zero the mob takes the +X face. In the Z branch dz cannot be
            // zero, because |dz| exceeds |dx|.
            anchorX = trunkX + Math.signum(dx == 0.0D ? 1.0D : dx) * offset;
            anchorZ = trunkZ;
        } else {
            anchorX = trunkX;
            anchorZ = trunkZ + Math.signum(dz) * offset;
        }
        mob.method_5814(anchorX, mob.method_23318(), anchorZ);
    }

    /** Nearest {@code #minecraft:logs} column at least two logs tall. */
    private class_2338 findNearbyTrunk() {
        return BlockScan.findNearest(mob.method_37908(), mob.method_24515(), searchRadius, 3, ClimbLogGoal::isValidTrunk);
    }

    private static boolean isValidTrunk(class_1937 level, class_2338 pos) {
        return level.method_8320(pos).method_26164(class_3481.field_15475)
                && level.method_8320(pos.method_10084()).method_26164(class_3481.field_15475);
    }

    /** Re-check the chosen trunk; an unloaded position counts as invalid. */
    private boolean isValidTrunk(class_2338 pos) {
        return mob.method_37908().method_22340(pos) && isValidTrunk(mob.method_37908(), pos);
    }

    /**
     * The Y to ride up to: the top of the uninterrupted log run, capped by {@code maxClimbHeight}.
     * Leaves within {@code leafSearchHeight} above that run end the climb inside or just under them.
     */
    private double computeTopY() {
        class_1937 level = mob.method_37908();
        int topLogY = trunk.method_10264();
        // The run is capped at maxClimbHeight logs above the base; a trunk at Y 64 with the
        // default 10 stops at 74 at most.
        while (topLogY - trunk.method_10264() < maxClimbHeight
                && level.method_8320(new class_2338(trunk.method_10263(), topLogY + 1, trunk.method_10260()))
                        .method_26164(class_3481.field_15475)) {
            topLogY++;
        }

        topIsLeaf = false;
        // Only the column straight above the top log is searched, and the first leaf block wins; a
        // leafSearchHeight of 0 turns off leaf perches.
        for (int dy = 1; dy <= leafSearchHeight; dy++) {
            if (level.method_8320(new class_2338(trunk.method_10263(), topLogY + dy, trunk.method_10260()))
                    .method_26164(class_3481.field_15503)) {
                topIsLeaf = true;
                double offset = mob.method_6051().method_43056()
                        ? CLIMB_INTO_LEAVES_OFFSET : CLIMB_BELOW_LEAVES_OFFSET;
                // With the top log at 70 and leaves at 72 the climb ends at 71.9 or 71.1, chosen
                // by a coin flip.
                return topLogY + dy - offset;
            }
        }

        // No canopy: stop at the top reachable log.
        return topLogY;
    }

    /** Turn the body toward the trunk. */
    private void faceTrunk() {
        faceTrunk(false);
    }

    private void faceTrunk(boolean away) {
        double dx = (trunk.method_10263() + 0.5D) - mob.method_23317();
        double dz = (trunk.method_10260() + 0.5D) - mob.method_23321();
        // The factor is 180/π; subtracting 90 converts atan2 into Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Math.atan2(dz, dx) * 57.29577951308232D) - 90.0F;
        if (away) yaw += 180.0F;
        mob.method_36456(yaw);
        mob.method_5636(yaw);
        mob.method_5847(yaw);
        // With a visual climb pitch the head stays level; otherwise look up the trunk.
        mob.method_36457(climbPitch != 0.0F ? 0.0F : -70.0F);
    }
}
