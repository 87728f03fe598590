/*
 * Lets a crouching player with an empty main hand, close by and looking at the Pokemon, pet it.
 * The start check scans the world's players and stores the first match as the petter. Starting
 * stops navigation, marks the mob busy in CsData for the same span, plays a sound and applies
 * regeneration. Each tick keeps it still, facing the player, with periodic particles. Stopping
 * clears the busy mark and starts the cooldown that gates the next start check.
 */
package com.torrador.behavior;

import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.EnumSet;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Caricias: un jugador agachado, con la mano vacia, cerca y mirando al Pokemon lo acaricia;
 *  el Pokemon se queda quieto, le mira, suelta corazones y recibe regeneracion. */
public final class PettingGoal extends class_1352 implements CleanupAware {
    private final class_1314 mob;
    private final PokemonView view;
    private final boolean ownedOnly;
    private final double range;
    private final int petTicks;
    private final int cooldownTicks;
    private final int regenTicks;
    private final double staringDot;

    private class_1657 petter;
    private long until;
    private long readyAt;
    private int checkTimer;

    public PettingGoal(class_1314 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.ownedOnly = params.getBoolean("ownedOnly", true);
        this.range = Math.max(1.5, params.getDouble("interactRange", 2.6));
        this.petTicks = Math.max(20, params.getInt("petTicks", 50));
        this.cooldownTicks = Math.max(40, params.getInt("cooldownTicks", 120));
        this.regenTicks = Math.max(0, params.getInt("regenTicks", 80));
        // Clamped to [0.5, 0.99], the threshold passed to Players.isStaringAt.
        this.staringDot = Math.max(0.5, Math.min(0.99, params.getDouble("staringDot", 0.85)));
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // En descanso, o aun no toca revisar (cada 5 intentos)
        long now = mob.method_37908().method_8510();
        // checkTimer starts at 0, so the first eligible call decrements it to -1 and scans. After
        // reset to 5, the next four calls only decrement it (4, 3, 2, 1), so a scan happens once
        // every five calls.
        if (now < readyAt || --checkTimer > 0) return false;
        checkTimer = 5;

        if (ownedOnly && !view.owned()) return false;
        // Ocupado con otra cosa
        if (mob.method_5968() != null || Riding.isBusy(mob) || CsData.exhausted(mob) || CsData.engaged(mob)) return false;

        // Busca un jugador agachado, con la mano vacia, cerca y mirandolo
        for (class_1657 player : mob.method_37908().method_18456()) {
            if (player.method_7325() || !player.method_5715() || !player.method_6047().method_7960()) continue;
            // Squared distances avoid a square root: with range 2.6 the player must be within
            // 6.76. The negated greater-than accepts exactly the boundary.
            if (!(player.method_5858(mob) > range * range) && Players.isStaringAt(mob, player, staringDot)) {
                petter = player;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_6266() {
        // Keeping the goal allows 2 extra blocks of slack: range 2.6 tolerates up to 4.6 (21.16
        // squared), so small steps by the player don't end the petting.
        return mob.method_37908().method_8510() < until
            && petter != null && petter.method_5805()
            && mob.method_5858(petter) <= (range + 2.0) * (range + 2.0)
            && !Riding.isBusy(mob) && !CsData.engaged(mob);
    }

    @Override
    public void method_6269() {
        until = mob.method_37908().method_8510() + petTicks;
        mob.method_5942().method_6340();
        // Uses the same petTicks span as until, so the busy mark lasts as long as the petting
        // unless method_6270 clears it earlier.
        CsData.markBusy(mob, petTicks);
        mob.method_37908().method_8396(null, mob.method_24515(), class_3417.field_14741, class_3419.field_15254,
            0.8F, 0.95F + mob.method_6051().method_43057() * 0.25F);
        if (regenTicks > 0) {
            mob.method_6092(new class_1293(class_1294.field_5924, regenTicks, 0, false, false));
        }
    }

    @Override
    public void method_6268() {
        mob.method_5942().method_6340();
        if (petter != null) mob.method_5988().method_6226(petter, 30.0F, 30.0F);
        // age / 2 % 6 == 0 holds on two consecutive ticks out of every twelve (ages 0–1, 12–13,
        // and so on). Particles are only spawned on a server level.
        if (mob.field_6012 / 2 % 6 == 0 && mob.method_37908() instanceof class_3218 level) {
            level.method_14199(class_2398.field_11201,
                mob.method_23317(), mob.method_23318() + mob.method_17682() + 0.25, mob.method_23321(), 2, 0.25, 0.15, 0.25, 0.02);
        }
    }

    @Override
    public void method_6270() {
        petter = null;
        CsData.clearBusy(mob);
        // The cooldown counts from the stop tick, not from the start.
        readyAt = mob.method_37908().method_8510() + cooldownTicks;
    }

    @Override
    public void cleanup() {
        // Only clears the busy mark: petter and readyAt keep their values.
        CsData.clearBusy(mob);
    }
}
