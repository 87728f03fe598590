/*
 * Lets a mob retreat into its shell when it is hit or, with a threat range set, by chance when a
 * sprinting non-creative player is near. The shared static CLOSED map records every shelled mob so
 * other code can ask isClosed. The start check tests the cooldown, the other shell, ownership and
 * busy state before it looks for a trigger. Start then records the end time, the anchor position
 * and the hurt counter, applies the effect, scale, sound and busy mark. Each tick pins the mob to
 * its anchor and may fire spikes on a new hit, and stop undoes these and starts the cooldown.
 */
package com.torrador.behavior;

import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.VisualState;

import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Tuck into the shell when hit (or, with a threat range set, when a sprinting player
 * comes close). While shelled the mob gains Resistance, is pinned in place, and may
 * lash out with spikes when struck; afterwards a cooldown runs before it can shell up
 * again.
 */
public final class ShellUpGoal extends class_1352 implements CleanupAware {


    /** Mobs that are currently shelled up. */
    private static final Map<class_1308, Boolean> CLOSED = new WeakHashMap<>();

    /** True while this mob is shelled up. */
    public static boolean isClosed(class_1308 mob) {
        // Only whether the key is present matters, since the stored value is always true. Because
        // the keys are weak, a mob that is no longer referenced drops out of the map even if
        // cleanup never runs.
        return CLOSED.containsKey(mob);
    }

    private final class_1314 mob;
    private final PokemonView view;
    private final boolean wildOnly;
    /**
     * shellTicks is at least 20, cooldownTicks is at least 0, and resistance is an effect
     * amplifier between 0 and 4.
     */
    private final int shellTicks, cooldownTicks, resistance;
    private final double threatRange, threatChance, spikeChance, spikeRange;
    private final float spikeDamage;
    private final float squash;

    /**
     * The anchor is only meaningful once start has stored the mob's position in it.
     */
    private class_243 anchor = class_243.field_1353; // pinned while shelled -- it cannot move
    /**
     * until and readyAt are absolute world times. readyAt starts at 0, so the first start check is
     * never held back by a cooldown.
     */
    private long until;
    private long readyAt;
    private int lastHurtTime;

    public ShellUpGoal(class_1314 mob, PokemonView view, Params p) {
        this.mob = mob;
        this.view = view;
        this.wildOnly = p.getBoolean("wildOnly", true);
        this.shellTicks = Math.max(20, p.getInt("shellTicks", 100));
        this.cooldownTicks = Math.max(0, p.getInt("cooldownTicks", 200));
        // Clamped into 0..4, so a setting of 7 gives 4 and a setting of -1 gives 0.
        this.resistance = Math.max(0, Math.min(4, p.getInt("resistance", 2)));
        this.threatRange = Math.max(0, p.getDouble("threatRange", 0.0));
        this.threatChance = p.getDouble("threatChance", 0.30);
        this.spikeChance = p.getDouble("spikeChance", 0.35);
        this.spikeDamage = (float) Math.max(0, p.getDouble("spikeDamage", 2.0));
        this.spikeRange = Math.max(1, p.getDouble("spikeRange", 3.0));
        // Clamped into 0.5..1.0. At 1.0 start skips the scale call, because of its test against
        // 0.999.
        this.squash = (float) Math.max(0.5, Math.min(1.0, p.getDouble("squash", 0.85)));
        this.method_6265(EnumSet.of(
                class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        if (mob.method_37908().method_8510() < readyAt) return false; // still cooling down
        if (CorazaPassive.holdsDefense(mob)) return false; // never both shells
        if (wildOnly && view.owned()) return false;
        if (Riding.isBusy(mob) || mob.method_5765() || CsData.exhausted(mob)) return false;

        // Counts as a recent hit when an attacker is set and it struck less than 10 ticks ago. A
        // hit at age 500 checked at age 508 gives 8, which starts the shell.
        boolean attacked = mob.method_6065() != null && mob.field_6012 - mob.method_6117() < 10;
        if (attacked) return true;
        // The default range of 0 turns the proximity trigger off.
        if (threatRange <= 0) return false;
        class_1657 threat = Players.nearest(mob, threatRange);
        // threatChance is rolled on every start check while a sprinting player stays in range, so
        // the odds of starting add up over successive ticks.
        return threat != null && !threat.method_7337() && threat.method_5624()
                && mob.method_6051().method_43058() < threatChance;
    }

    @Override
    public boolean method_6266() {
        // The shell ends once until has passed, or sooner if the mob becomes busy riding. Stop
        // runs in both cases.
        return mob.method_37908().method_8510() < until && !Riding.isBusy(mob);
    }

    /**
     * Tick on every server tick so the mob stays pinned for the whole shell.
     */
    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6269() {
        CLOSED.put(mob, true);
        // At time 1000 with shellTicks 100, the shell lasts until time 1100.
        until = mob.method_37908().method_8510() + shellTicks;
        anchor = mob.method_19538();
        // Taking the current counter as the baseline means the hit that caused the shell does not
        // set off spikes. Only a counter value higher than the stored one counts as a new hit.
        lastHurtTime = mob.field_6235;
        mob.method_5942().method_6340();

        // The effect lasts exactly shellTicks, matching the shell, and stop removes it early if
        // the shell ends sooner.
        mob.method_6092(new class_1293(class_1294.field_5907,
                shellTicks, resistance, false, false));
        if (squash < 0.999f) VisualState.scale(mob, squash, 4);
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15050, class_3419.field_15254, 1.0F, 0.9F);
        CsData.markBusy(mob, shellTicks);
    }

    @Override
    public void method_6268() {
        // Pin it.
        mob.method_5942().method_6340();
        class_243 v = mob.method_18798();
        // Horizontal motion is cleared and only downward vertical speed is kept, so the mob can
        // fall but cannot rise or jump.
        mob.method_18800(0.0, Math.min(0.0, v.field_1351), 0.0);
        // The position is snapped back only when the mob is on the ground, so a falling mob is not
        // held in midair. The height stays as it is.
        if (mob.method_24828()) mob.method_5814(anchor.field_1352, mob.method_23318(), anchor.field_1350);

        // Spikes: a fresh hit on the shell may sting everything close by.
        if (mob.field_6235 > lastHurtTime
                && mob.method_6051().method_43058() < spikeChance) {
            spikes();
        }
        // The baseline is refreshed every tick, so each new hit gets at most one spike roll.
        lastHurtTime = mob.field_6235;
    }

    @Override
    public void method_6270() {
        CLOSED.remove(mob);
        // Restore the normal size.
        VisualState.scale(mob, 1f, 4);
        mob.method_6016(class_1294.field_5907);
        CsData.clearBusy(mob);
        // The cooldown counts from stop, so the mob cannot shell again for the shell time plus
        // cooldownTicks after it starts.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
        mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15017, class_3419.field_15254, 0.8F, 1.0F);
    }

    @Override
    public void cleanup() {
        CLOSED.remove(mob);
        VisualState.clear(mob);
    }

    private void spikes() {
        // Spikes only fire in a server world.
        if (!(mob.method_37908() instanceof class_3218 sw)) return;
        // The box is widened by spikeRange, and the distance check below cuts its corners away so
        // that only a sphere of radius spikeRange is hit.
        for (class_1309 e : sw.method_8390(class_1309.class,
                mob.method_5829().method_1014(spikeRange), o -> o != mob && o.method_5805())) {
            if (e instanceof class_1657 pl && (pl.method_7325() || pl.method_7337())) continue;
            if (e.method_5858(mob) > spikeRange * spikeRange) continue;
            // The damage source is attributed to the mob, so the struck entities treat it as the
            // attacker.
            e.method_5643(sw.method_48963().method_48818(mob), spikeDamage);
        }
        sw.method_14199(class_2398.field_11205, mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5,
                mob.method_23321(), 30, spikeRange * 0.4, 0.4, spikeRange * 0.4, 0.3);
        sw.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_14663, class_3419.field_15251, 1.0F, 0.7F);
    }
}
