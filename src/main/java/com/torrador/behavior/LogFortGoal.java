/*
 * The start check runs cheap gates and a random roll first and only then scans the world; a
 * successful scan leaves the block list in plan, which the start step and the building stage use
 * without rebuilding it. Each tick halts movement and then advances a three-stage machine:
 * building walks plan in order, hiding counts calm ticks, and breaking pops positions off the end
 * of placed. When breaking empties placed, the finished flag ends the goal, and stopping runs
 * cleanup before setting the next ready time, so a goal cut off mid-build is also undone.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.BlockWatch;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.TempBlocks;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/**
 * When a player comes near, builds a hollow, one-block-walled log fort with a roof around the
 * Pokemon, hides inside it, and tears it down again once things are calm.
 *
 * <p>The fort is planned as a box just big enough to hold the body. The walls go up a few
 * blocks per tick (each block placed via {@link TempBlocks}, so every one of them cleans itself
 * up), and once no player has been near for a while, the mob is hurt, or the hiding time runs
 * out, the logs are removed again a few per tick in reverse order.
 *
 * <p>Every placed log is watched via {@link BlockWatch}: if one is destroyed, the mob treats it
 * as a betrayal, tears the rest down and waits twice as long before building again
 * ({@link #cleanup()} still restores every single block). While the fort stands, the mob is
 * kept safe from suffocating in its own walls via {@link SuffocationGuard}.
 */
public final class LogFortGoal extends class_1352 implements CleanupAware {

    /**
     * Normal order is BUILDING, HIDDEN, BREAKING; a blocked build jumps straight from BUILDING to
     * BREAKING.
     */
    private enum State { BUILDING, HIDDEN, BREAKING }

    /**
     * Counted in consecutive ticks on which the next wall position is occupied; any free position
     * resets it.
     */
    private static final int BLOCKED_GIVE_UP_TICKS = 60;
    /** Extra lifetime given to placed blocks beyond the longest possible hide. */
    private static final int SAFETY_MARGIN_TICKS = 400;

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    private final boolean icon;
    private final double triggerRange;
    private final double releaseRange;
    private final double startChance;
    private final int calmTicks;
    private final int maxHiddenTicks;
    private final int cooldownTicks;
    private final int buildPerTick;
    private final int breakPerTick;
    private final boolean requireFlat;
    private final List<class_2248> logs = new ArrayList<>();
    private final List<String> animation;

    private State state = State.BUILDING;
    private final List<class_2338> plan = new ArrayList<>(); // wall blocks, floor up to roof
    private final List<class_2338> placed = new ArrayList<>(); // placed so far, torn down in reverse
    /**
     * Index of the next plan entry to try; it advances even when a placement fails, so that
     * position is simply skipped.
     */
    private int builtIndex;
    private int blockedTicks;
    /**
     * Tick at which the current state began; only the HIDDEN timeout reads it.
     */
    private long stateAt;
    /**
     * World tick before which the goal refuses to start; set when the goal stops.
     */
    private long readyAt;
    /**
     * Consecutive hidden ticks with no player inside releaseRange.
     */
    private int calm;
    /**
     * Set from the block-watch callback when a placed log disappears; it doubles the next
     * cooldown.
     */
    private boolean betrayed;
    private boolean finished;
    /**
     * Tracks whether protect was called, so release runs at most once per protect.
     */
    private boolean protectedFromWalls;

    public LogFortGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", true);
        this.icon = p.getBoolean("icon", false);
        this.triggerRange = Math.max(2, p.getDouble("triggerRange", 7.0));
        // Release range is kept at least 2 blocks beyond the trigger range, e.g. triggerRange 20
        // forces releaseRange to at least 22, so a player who just triggered the fort does not
        // immediately count as gone.
        this.releaseRange = Math.max(triggerRange + 2, p.getDouble("releaseRange", 14.0));
        this.startChance = p.getDouble("startChance", 0.10);
        this.calmTicks = Math.max(10, p.getInt("calmTicks", 80));
        this.maxHiddenTicks = Math.max(100, p.getInt("maxHiddenTicks", 2400));
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 1500));
        this.buildPerTick = Math.max(1, p.getInt("buildPerTick", 2));
        this.breakPerTick = Math.max(1, p.getInt("breakPerTick", 3));
        this.requireFlat = p.getBoolean("requireFlat", true);

        // Unresolvable names are dropped; if none survive, a fallback set of four blocks is used,
        // so logs is never empty and wallState can index it.
        for (String id : p.getStringList("logs")) {
            class_2248 b = resolve(id);
            if (b != null) logs.add(b);
        }
        if (logs.isEmpty()) {
            logs.add(class_2246.field_10431);
            logs.add(class_2246.field_10037);
            logs.add(class_2246.field_10511);
            logs.add(class_2246.field_10010);
        }
        this.animation = Anim.namesFor("log_fort", p);
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    private static class_2248 resolve(String name) {
        // Names that fail to parse, are not registered, or resolve to air all yield null.
        class_2960 id = class_2960.method_12829(name);
        if (id == null) return null;
        class_2248 b = class_7923.field_41175.method_17966(id).orElse(null);
        return b == class_2246.field_10124 ? null : b;
    }

    @Override
    public boolean method_6264() {
        long now = mob.method_37908().method_8510();
        if (now < readyAt) return false;
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5765() || !mob.method_24828()) return false;
        if (mob.method_5968() != null || CsData.engaged(mob) || mob.method_5799()) return false;
        if (Players.nearest(mob, triggerRange) == null) return false;
        // The roll passes only when the random value is below startChance, about one call in ten
        // at the default 0.10; the world scan in makePlan runs only after every cheaper check
        // passed.
        if (mob.method_6051().method_43058() >= startChance) return false;
        return makePlan();
    }

    @Override
    public boolean method_6266() {
        return !finished && !Riding.isBusy(mob);
    }

    @Override
    public boolean method_38846() {
        // Running every tick keeps freeze and the per-tick build and break rates tied to game
        // ticks.
        return true;
    }

    @Override
    public void method_6269() {
        finished = false;
        betrayed = false;
        calm = 0;
        builtIndex = 0;
        blockedTicks = 0;
        placed.clear();
        state = State.BUILDING;
        // stateAt is set here although BUILDING has no timeout; tickBuilding resets it when HIDDEN
        // begins.
        stateAt = mob.method_37908().method_8510();
        if (icon) BehaviorIcons.show(mob);
        Anim.play(mob, animation);
        mob.method_5942().method_6340();
        SuffocationGuard.protect(mob);
        protectedFromWalls = true;
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
            class_3417.field_14718, class_3419.field_15254, 0.9F, 0.7F);
    }

    @Override
    public void method_6268() {
        long now = mob.method_37908().method_8510();
        // Movement is stopped before the state step on every tick so the body stays inside the
        // planned box.
        freeze();
        switch (state) {
            case BUILDING -> tickBuilding(now);
            case HIDDEN -> tickHidden(now);
            case BREAKING -> tickBreaking();
        }
    }

    @Override
    public void method_6270() {
        cleanup();
        // With the default cooldown of 1500 ticks, a betrayed fort waits 3000 ticks before the
        // next start.
        readyAt = mob.method_37908().method_8510() + (betrayed ? cooldownTicks * 2L : cooldownTicks);
    }

    @Override
    public void cleanup() {
        // Placed blocks are only restored on a server world; elsewhere nothing is cleared.
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        for (class_2338 pos : placed) TempBlocks.restoreNow(level, pos);
        placed.clear();
        // Clearing plan forces the next start to run makePlan again against the current
        // surroundings.
        plan.clear();
        BlockWatch.unwatchAll(this);
        if (protectedFromWalls) {
            SuffocationGuard.release(mob);
            protectedFromWalls = false;
        }
    }

    private void tickBuilding(long now) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        // Blocks outlive the longest hide (default 2400 + 400 = 2800 ticks) so they do not vanish
        // while the mob is inside.
        int ttl = maxHiddenTicks + SAFETY_MARGIN_TICKS;
        class_2680 wall = wallState();
        int done = 0;
        while (done < buildPerTick && builtIndex < plan.size()) {
            class_2338 pos = plan.get(builtIndex);
            if (!occupied(level, pos)) {
                blockedTicks = 0;
                class_2680 state = orient(wall, pos);
                // Only blocks that were actually placed go into placed and get watched, so cleanup
                // and breaking touch nothing else.
                if (TempBlocks.place(level, pos, state, ttl, mob)) {
                    placed.add(pos);
                    BlockWatch.watch(level, pos, this,
                        gone -> betrayed = true);
                    // Plays a sound on every fourth placed log, when the count is 4, 8, 12 and so
                    // on.
                    if ((placed.size() & 3) == 0) {
                        level.method_8396(null, pos, class_3417.field_14718, class_3419.field_15254,
                            0.6F, 0.8F + level.field_9229.method_43057() * 0.3F);
                    }
                }
                builtIndex++;
                done++;
                continue;
            }
            // Some other living entity is standing where the wall should go: wait it out a
            // little, then give up and tear down what is already up.
            blockedTicks++;
            if (blockedTicks > BLOCKED_GIVE_UP_TICKS) {
                startBreaking();
                return;
            }
            // A blocked position ends this tick's work without advancing, so the same position is
            // retried next tick; giving up needs 61 such ticks in a row.
            break;
        }
        // Reached only when no block is left to try, including skipped ones, so a fort with gaps
        // still counts as built.
        if (builtIndex >= plan.size()) {
            state = State.HIDDEN;
            stateAt = now;
            level.method_14199(class_2398.field_11204, mob.method_23317(), mob.method_23318() + 0.3, mob.method_23321(),
                6, 0.3, 0.1, 0.3, 0.01);
        }
    }

    private void tickHidden(long now) {
        class_1657 player = Players.nearest(mob, releaseRange);
        // Any player within releaseRange resets the count; e.g. with calmTicks 80, the fort comes
        // down after 80 uninterrupted player-free ticks.
        calm = (player == null) ? calm + 1 : 0;
        // Counts as hurt while the damage timer is running or an attacker is recorded.
        boolean hurt = mob.field_6235 > 0 || mob.method_6065() != null;
        if (betrayed || hurt || calm >= calmTicks || now - stateAt >= maxHiddenTicks) {
            startBreaking();
        }
    }

    private void tickBreaking() {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        int done = 0;
        while (done < breakPerTick && !placed.isEmpty()) {
            // Removing from the end tears down in reverse build order, so the roof goes first and
            // the bottom ring last.
            class_2338 pos = placed.remove(placed.size() - 1);
            TempBlocks.restoreNow(level, pos);
            // Sound and particles fire when the remaining count is a multiple of four, including
            // the last block, which leaves zero.
            if ((placed.size() & 3) == 0) {
                level.method_8396(null, pos, class_3417.field_15215, class_3419.field_15254,
                    0.6F, 0.9F);
                level.method_14199(class_2398.field_11203, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                    pos.method_10260() + 0.5, 2, 0.2, 0.2, 0.2, 0.01);
            }
            done++;
        }
        // Once empty, the continue check fails and the goal stops, which runs cleanup and sets the
        // cooldown.
        if (placed.isEmpty()) finished = true;
    }

    private void startBreaking() {
        state = State.BREAKING;
        BlockWatch.unwatchAll(this); // its own actions must not trigger the betrayal path
    }

    private void freeze() {
        mob.method_5942().method_6340();
        // Horizontal motion is zeroed and vertical motion keeps only its downward part, so the mob
        // can still fall but never rises.
        mob.method_18800(0, Math.min(0, mob.method_18798().field_1351), 0);
    }

    private boolean makePlan() {
        class_1937 level = mob.method_37908();
        // Interior side is the body width rounded up; e.g. width 0.6 gives 1 and height 1.4 gives
        // 2 (ceil of 1.45), so the plan is a 3x3 ring on two layers plus a 3x3 roof, 25 blocks in
        // all.
        int interiorWidth = Math.max(1, (int) Math.ceil(mob.method_17681() - 0.001));
        int interiorHeight = Math.max(1, (int) Math.ceil(mob.method_17682() + 0.05));
        // Centers the interior on the mob: for an interior width of 1 this is floor(x), for 2 it
        // is floor(x - 0.5).
        int floorX = class_3532.method_15357(mob.method_23317() - interiorWidth / 2.0 + 0.5);
        int floorZ = class_3532.method_15357(mob.method_23321() - interiorWidth / 2.0 + 0.5);
        int floorY = mob.method_24515().method_10264();
        int fx2 = floorX + interiorWidth - 1;
        int fz2 = floorZ + interiorWidth - 1;
        plan.clear();
        // The top layer floorY + interiorHeight is the roof; the layers below it are the ring of
        // walls around the interior.
        for (int y = floorY; y <= floorY + interiorHeight; y++) {
            boolean roof = (y == floorY + interiorHeight);
            for (int x = floorX - 1; x <= fx2 + 1; x++) {
                for (int z = floorZ - 1; z <= fz2 + 1; z++) {
                    boolean wall = (x < floorX || x > fx2 || z < floorZ || z > fz2);
                    class_2338 pos = new class_2338(x, y, z);
                    if (roof || wall) {
                        // Any unloaded or blocked wall or roof position rejects the whole plan, so
                        // a fort is only built complete.
                        if (!level.method_22340(pos) || !passable(level, pos)) return fail();
                        // With requireFlat, each bottom-ring wall block must have a full top face
                        // under it.
                        if (y == floorY && requireFlat) {
                            class_2338 below = pos.method_10074();
                            if (!level.method_8320(below).method_26206(level, below, class_2350.field_11036)) {
                                return fail();
                            }
                        }
                        plan.add(pos);
                    } else if (!passable(level, pos)) {
                        // The fort has to fit around the body.
                        return fail();
                    }
                }
            }
        }
        // The plan is built layer by layer from the floor up, which is the order tickBuilding
        // follows.
        return !plan.isEmpty();
    }

    private boolean fail() {
        plan.clear();
        return false;
    }

    private static boolean passable(class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        // A position counts as passable if it is air or replaceable, holds no fluid and has no
        // block entity.
        return (state.method_26215() || state.method_45474()) && state.method_26227().method_15769()
            && level.method_8321(pos) == null;
    }

    private boolean occupied(class_3218 level, class_2338 pos) {
        // Any other living entity whose box touches this block cell blocks placement there.
        return !level.method_8390(class_1309.class, new class_238(pos),
            e -> e != mob && e.method_5805()).isEmpty();
    }

    private class_2680 wallState() {
        // floorMod keeps the index non-negative and stable per mob; e.g. entity id 10 with four
        // blocks picks index 2.
        class_2248 block = logs.get(Math.floorMod(mob.method_5628(), logs.size()));
        return block.method_9564();
    }

    private class_2680 orient(class_2680 base, class_2338 pos) {
        // Blocks without an axis property are placed as they are.
        if (!base.method_28498(class_2741.field_12496)) return base;
        class_2350.class_2351 axis = class_2350.class_2351.field_11048;
        // The plan's outer bounds are recomputed on each call; they match the wall ring because
        // every layer holds the full ring.
        int minX = plan.get(0).method_10263(), maxX = minX, minZ = plan.get(0).method_10260(), maxZ = minZ, maxY = plan.get(0).method_10264();
        for (class_2338 p : plan) {
            minX = Math.min(minX, p.method_10263());
            maxX = Math.max(maxX, p.method_10263());
            minZ = Math.min(minZ, p.method_10260());
            maxZ = Math.max(maxZ, p.method_10260());
            maxY = Math.max(maxY, p.method_10264());
        }
        boolean roof = pos.method_10264() == maxY;
        boolean onWallX = pos.method_10263() == minX || pos.method_10263() == maxX;
        boolean onWallZ = pos.method_10260() == minZ || pos.method_10260() == maxZ;
        // Logs in the west and east walls (corners excluded) run along Z, all others along X.
        if (!roof && onWallX && !onWallZ) {
            axis = class_2350.class_2351.field_11051;
        }
        return base.method_11657(class_2741.field_12496, axis);
    }
}
