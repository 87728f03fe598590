package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.CsData;
import com.torrador.util.PitfallTraps;
import com.torrador.util.Riding;
import com.torrador.util.Sprint;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/** {@code pitfall_trap}: mientras huye, el Pokemon va dejando trampas de hoyo en las casillas
 *  que acaba de pisar. La trampa en si la construye {@link PitfallTraps#arm}; aqui solo se
 *  decide donde y cuando. */
public final class PitfallTrapPassive implements PassiveBehavior {

    private final boolean wildOnly;
    private final int intervalTicks;
    /** Tope de trampas vivas a la vez por Pokemon (segun {@link PitfallTraps#activeFor}). */
    private final int maxActive;
    /** Profundidad del hoyo, entre 1 y 4. */
    private final int depth;
    private final boolean digStone;
    private final int armDelayTicks;
    private final int lifetimeTicks;
    private final int restoreTicks;
    /** Lentitud al caer en el hoyo. */
    private final int slowTicks, slowAmplifier;
    private final float damage;
    private final boolean mobsTrigger;

    /** La ultima casilla pisada en suelo, por Pokemon: de alli sale la siguiente trampa. */
    private final Map<class_1308, class_2338> lastGround = new WeakHashMap<>();
    /** Tick de la ultima trampa armada, por Pokemon. */
    private final Map<class_1308, Long> lastTrap = new WeakHashMap<>();

    public PitfallTrapPassive(Params params) {
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.intervalTicks = Math.max(1, params.getInt("intervalTicks", 60));
        this.maxActive = Math.max(1, params.getInt("maxActive", 2));
        this.depth = Math.max(1, Math.min(4, params.getInt("depth", 2)));
        this.digStone = params.getBoolean("digStone", false);
        this.armDelayTicks = Math.max(0, params.getInt("armDelayTicks", 10));
        this.lifetimeTicks = Math.max(20, params.getInt("lifetimeTicks", 400));
        this.restoreTicks = Math.max(20, params.getInt("restoreTicks", 160));
        this.slowTicks = Math.max(0, params.getInt("slowTicks", 60));
        this.slowAmplifier = Math.max(0, params.getInt("slowAmplifier", 3));
        this.damage = (float) params.getDouble("damage", 1.0);
        this.mobsTrigger = params.getBoolean("mobsTrigger", true);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        // Con dueño, ocupado o sin pisar suelo: se olvida la ultima casilla.
        if (wildOnly && view.owned() || Riding.isBusy(mob) || !mob.method_24828()) { lastGround.remove(mob); return; }

        // La casilla bajo los pies se registra al pisar suelo y se renueva al alejarse 2 bloques;
        // la trampa va en la registrada.
        class_2338 ground = mob.method_24515().method_10074();
        // The remembered tile, which is where a trap would go.
        class_2338 prev = lastGround.get(mob);
        if (prev == null || prev.method_10262(ground) >= 4.0) lastGround.put(mob, ground.method_10062());

        // Solo mientras huye.
        if (!(isFleeing(mob) && prev != null)) return;
        // Si apenas se ha movido desde la ultima casilla (< 2 bloques), no se planta.
        if (prev.method_10262(ground) < 4.0) return;
        // Como mucho una trampa cada intervalTicks.
        long now = level.method_8510();
        Long lastT = lastTrap.get(mob);
        // No entry means no trap yet, so the first one is not held back.
        if (lastT != null && now - lastT < intervalTicks) return;
        // Y nunca mas de maxActive trampas vivas.
        if (PitfallTraps.activeFor(mob.method_5667()) >= maxActive) return;

        // El temporizador solo se reinicia si la trampa llega a armarse.
        boolean armed = PitfallTraps.arm(level, prev, mob.method_5667(),
            depth, digStone, armDelayTicks, lifetimeTicks, restoreTicks, slowTicks,
            slowAmplifier, damage, mobsTrigger);
        // A failed arm leaves the timer alone, so the next eligible tick can try again.
        if (armed) lastTrap.put(mob, now);
    }

    /** Huye si esta esprintando o si su reaccion resuelta es de huida. */
    private static boolean isFleeing(class_1308 mob) {
        // Sprinting counts as fleeing, whatever the reaction says.
        if (Sprint.isRunning(mob)) return true;
        CsData.Reaction reaction = CsData.reaction(mob);
        // A null reaction is not fleeing. The kind must equal "FLEE" exactly, case included.
        return reaction != null
            && "FLEE".equals(reaction.kind());
    }

    @Override
    public void remove(class_1308 mob) {
        lastGround.remove(mob);
        lastTrap.remove(mob);
    }
}
