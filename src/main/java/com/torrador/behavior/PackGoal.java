package com.torrador.behavior;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.FightOrFlightCompat;
import com.torrador.core.Alarms;
import com.torrador.core.CleanupAware;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Allies;
import com.torrador.util.Anim;
import com.torrador.util.Riding;
import com.torrador.util.Sprint;
import com.torrador.util.Targets;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * Hacer piña: contagio de agresion entre especies de la misma banda.
 *
 * Escucha la {@link Alarms alarma de grupo} (golpes recibidos y cacerias de compañeros de
 * las especies del grupo) y, tras un retraso de reaccion, se une contra el agresor o contra
 * la presa del compañero.
 *
 * Anti-arrastre, tres seguros: tiempo sin renovacion ({@code chaseTicks}), tope de distancia
 * ({@code giveUpRange}) y un descanso fijo tras soltar ({@code cooldownTicks}).
 */
public final class PackGoal extends class_1352 implements CleanupAware {
    /** Cadencia del chequeo de seguros mientras dura la persecucion. */
    private static final int CHECK_INTERVAL_TICKS = 10;
    /** Antiguedad maxima de un golpe para que renueve la persecucion. */
    private static final int HIT_REFRESH_TICKS = 100;

    /** Contra quien se une la banda: el atacante de un compañero, la presa de un compañero, o ambos. */
    private enum Share {
        ATTACKER,
        PREY,
        BOTH
    }

    private final class_1308 mob;
    private final PokemonView view;
    /** Nombre logico de la banda; solo aparece en los mensajes de debug. La pertenencia se
     *  decide por la lista de especies ({@link #groupSpecies}). */
    private final String group;
    /**
     * An empty set keeps the goal from ever starting.
     */
    private final Set<String> groupSpecies;
    private final Share share;
    private final double range;
    private final int alarmTtlTicks;
    private final boolean wildOnly;

    private final int cooldownTicks;
    /** Retardo de reaccion: entre el minimo y el maximo segun la distancia al compañero que
     *  dio el aviso. */
    private final int reactionDelayMin;
    private final int reactionDelayMax;
    /** Ticks sin renovacion tras los que se suelta el objetivo. */
    private final int chaseTicks;
    private final double giveUpRange;
    private final int engageGraceTicks;
    /** ¿Ataca tambien a jugadores en creativo? Por defecto no. */
    private final boolean targetCreative;
    private final boolean alertFx;
    private final List<String> animation;

    /**
     * Counted down once per start check that gets past the lease test, so it counts calls and not
     * elapsed ticks.
     */
    private int cooldown;
    /**
     * Target of a delayed reaction. pendingAt is the game time from which it may be joined. Only
     * one is held at a time.
     */
    private class_1309 pending;
    private long pendingAt;
    /**
     * Game time of the last safeguard check. It is reset on join and on start, so the first check
     * comes CHECK_INTERVAL_TICKS later.
     */
    private long lastCheck;

    /** Objetivo contra el que unirse y el compañero que lo señalo. */
    private record Join(class_1309 target, class_1308 subject) {}

    public PackGoal(class_1308 mob, PokemonView view, Params params) {
        this.mob = mob;
        this.view = view;
        this.group = params.getString("group", "");
        this.groupSpecies = params.getStringSet("groupSpecies");
        this.share = parseShare(params.getString("share", "attacker"));
        this.range = params.getDouble("range", 16.0);
        // Floored at 1, so an alarm window is never zero.
        this.alarmTtlTicks = Math.max(1, params.getInt("alarmTtlTicks", 60));
        this.wildOnly = params.getBoolean("wildOnly", true);
        this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 100));
        this.reactionDelayMin = Math.max(0, params.getInt("reactionDelayMin", 2));
        // Never below the minimum, so the spread used in reactionDelay is never negative.
        this.reactionDelayMax = Math.max(reactionDelayMin, params.getInt("reactionDelayMax", 14));
        this.chaseTicks = Math.max(20, params.getInt("chaseTicks", 400));
        // Never below range, so a target found at the edge of range is not dropped at once for
        // distance. With range 16 the default is 24 blocks.
        this.giveUpRange = Math.max(range, params.getDouble("giveUpRange", range * 1.5));
        this.engageGraceTicks = Math.max(20, params.getInt("engageGraceTicks", 80));
        this.targetCreative = params.getBoolean("targetCreative", false);
        this.alertFx = params.getBoolean("alertFx", true);
        this.animation = Anim.namesFor("pack", params);

        // Sin flags: el objetivo se fija a traves de Targets, no se reservan controles.
        method_6265(EnumSet.noneOf(class_1352.class_4134.class));
    }

    /**
     * Matching ignores case under Locale.ROOT. Any unknown value falls back to ATTACKER.
     */
    private static Share parseShare(String raw) {
        switch (raw.toLowerCase(Locale.ROOT)) {
            case "prey": return Share.PREY;
            case "both": return Share.BOTH;
            default: return Share.ATTACKER;
        }
    }

    /** Fija el objetivo y registra el arriendo de la piña. */
    public static void lease(class_1308 mob, class_1309 target) {
        // Replaces any earlier lease for this mob. The new one starts with fresh and engagedAt at
        // the current game time.
        Targets.set(mob, target);
        LEASES.put(mob, new Lease(target, mob.method_37908().method_8510()));
    }

    @Override
    public boolean method_6264() {
        // Mientras el arriendo siga vigente (mismo objetivo), se sigue activo.
        Lease lease = LEASES.get(mob);
        // A live lease whose target is still the current one keeps the goal startable and skips
        // the cooldown and every other check. A stale lease is dropped here.
        if (lease != null) {
            class_1309 held = lease.target.get();
            if (held == null || mob.method_5968() != held) {
                LEASES.remove(mob);
            } else {
                return true;
            }
        }
        // The cooldown only counts down while there is no live lease.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (groupSpecies.isEmpty()) return false;
        if (wildOnly && view.owned()) return false;
        // Ocupado, con objetivo propio o huyendo: se descarta la reaccion pendiente
        if (Riding.isBusy(mob) || mob.method_5968() != null || Sprint.isRunning(mob)) {
            pending = null;
            return false;
        }

        long now = mob.method_37908().method_8510();

        // Reaccion pendiente: se espera a que venza el retraso
        if (pending != null) {
            // The target is checked again in join, since it may have died or moved away during the
            // wait.
            if (now < pendingAt) return false;
            class_1309 target = pending;
            pending = null;
            return join(target, "con retraso");
        }

        Join found = findJoin();
        // Checked here as well, so no delay is scheduled for a target that could not be joined.
        if (found == null || !targetable(found.target())) return false;

        int delay = reactionDelay(found.subject());
        // The delay can be zero when reactionDelayMax is 0. It can also be zero when the minimum
        // is 0, the ally is very close and the random part rolls 0.
        if (delay <= 0) return join(found.target(), "al instante");
        // A new search only runs with nothing pending, since the branch above returns first.
        pending = found.target();
        pendingAt = now + delay;
        return false;
    }

    /**
     * Segun {@code share}: primero contra quien ataco a un compañero del grupo, despues
     * contra la presa de un compañero que esta cazando.
     */
    private Join findJoin() {
        // With BOTH, a recent attacker takes priority over a hunt's prey.
        if (share == Share.ATTACKER || share == Share.BOTH) {
            Alarms.Hit threat = Alarms.findRecentThreat(mob, groupSpecies, range, alarmTtlTicks, wildOnly);
            if (threat != null) return new Join(threat.attacker(), threat.victim());
        }

        if (share == Share.PREY || share == Share.BOTH) {
            Alarms.Hit hunt = Alarms.findRecentHunt(mob, groupSpecies, range, alarmTtlTicks, wildOnly);
            // A hunt only counts when the hunter is a class_1308, since it becomes the subject
            // whose distance sets the reaction delay.
            if (hunt != null && hunt.attacker() instanceof class_1308 hunter) {
                return new Join(hunt.victim(), hunter);
            }
        }
        return null;
    }

    /** Reaccion: minimo basal, mas retraso segun de lejos este el compañero que aviso, mas
     *  hasta 3 ticks de azar para que varios no reaccionen a la vez. */
    private int reactionDelay(class_1308 subject) {
        if (reactionDelayMax <= 0) return 0;
        // Distance to the ally as a fraction of range, capped at 1. Range is floored at 1 to avoid
        // dividing by zero.
        double t = Math.min(1.0, Math.sqrt(mob.method_5858(subject)) / Math.max(1.0, range));
        int spread = reactionDelayMax - reactionDelayMin;
        // Example: min 2, max 14, range 16 and an ally 8 blocks away give t 0.5 and 2 + round(12 *
        // 0.5) = 8. The random part adds 0 to 3, so the delay is 8 to 11 ticks.
        return reactionDelayMin + (int) Math.round(spread * t) + mob.method_6051().method_43048(4);
    }

    private boolean join(class_1309 target, String how) {
        // Uses giveUpRange rather than range, since the target may have moved during the delay.
        // stillWorthIt applies the same limit later.
        if (!targetable(target) || mob.method_5858(target) > giveUpRange * giveUpRange) return false;
        lease(mob, target);
        lastCheck = mob.method_37908().method_8510();
        alert();
        if (CIConfig.debug()) {
            TorraDor.LOGGER.info("[TorraDor] pack '{}': {} se une contra {} ({})",
                group, view.displayId(), target, how);
        }
        return true;
    }

    @Override
    public boolean method_6266() {
        // Active only while the leased target is still reachable and is still the current target.
        Lease lease = LEASES.get(mob);
        if (lease == null) return false;
        class_1309 held = lease.target.get();
        return held != null && mob.method_5968() == held;
    }

    @Override
    public void method_6269() {
        lastCheck = mob.method_37908().method_8510();
    }

    @Override
    public void method_6268() {
        long now = mob.method_37908().method_8510();
        // Safeguards run every CHECK_INTERVAL_TICKS, not every tick.
        if (now - lastCheck < CHECK_INTERVAL_TICKS) return;
        lastCheck = now;

        Lease lease = LEASES.get(mob);
        class_1309 target = lease == null ? null : lease.target.get();

        // Objetivo perdido o cambiado por otro: se olvida el arriendo
        if (target == null || mob.method_5968() != target) {
            // Only the lease is dropped. The current target is left as it is, since it is no
            // longer the one this goal set.
            LEASES.remove(mob);
            return;
        }

        // release clears the target. method_6266 then fails, and the cooldown starts in
        // method_6270.
        if (!stillWorthIt(lease, target, now)) release();
    }

    /** Seguros: objetivo valido y en el mismo mundo, distancia, tiempo sin renovacion y,
     *  contra un jugador, que el combate siga activo dentro del margen {@code engageGraceTicks}. */
    private boolean stillWorthIt(Lease lease, class_1309 target, long now) {
        // A target in another world is dropped even if every other condition holds.
        if (!targetable(target) || target.method_37908() != mob.method_37908()) return false;
        if (mob.method_5858(target) > giveUpRange * giveUpRange) return false;
        if (renewedBy(target)) lease.fresh = now;
        // With the default 400 and checks every 10 ticks, a chase without renewal ends at the
        // first check past 400 ticks.
        if (now - lease.fresh > chaseTicks) return false;
        // Against players the chase also needs FightOrFlightCompat to report this mob as engaged.
        // engageGraceTicks is the slack allowed after it last did.
        if (target instanceof class_1657) {
            if (FightOrFlightCompat.isEngaged(mob)) lease.engagedAt = now;
            else if (now - lease.engagedAt > engageGraceTicks) return false;
        }
        return true;
    }

    /** Renueva la persecucion un golpe reciente entre nosotros y el objetivo, o que la alarma
     *  de grupo lo vuelva a señalar. */
    private boolean renewedBy(class_1309 target) {
        // Solo cuentan golpes de los ultimos cinco segundos
        if (mob.method_6065() == target
            && mob.field_6012 - mob.method_6117() < HIT_REFRESH_TICKS) return true;
        if (mob.method_6052() == target
            && mob.field_6012 - mob.method_6083() < HIT_REFRESH_TICKS) return true;
        // Renewal through the alarm follows the same share setting as joining.
        Join again = findJoin();
        return again != null && again.target() == target;
    }

    private void release() {
        // The lease is removed first, so a second release does nothing.
        Lease lease = LEASES.remove(mob);
        if (lease == null) return;

        class_1309 held = lease.target.get();
        // Solo se suelta si seguimos apuntando al objetivo del arriendo
        if (held != null && mob.method_5968() == held) {
            Targets.clear(mob);
            if (CIConfig.debug()) {
                TorraDor.LOGGER.info("[TorraDor] pack '{}': {} suelta a {}",
                    group, view.displayId(), held);
            }
        }
    }

    @Override
    public void method_6270() {
        pending = null;
        release();
        // The cooldown starts only when the goal stops, not on cleanup.
        cooldown = cooldownTicks;
    }

    @Override
    public void cleanup() {
        pending = null;
        // Unlike method_6270, this sets no cooldown.
        release();
    }

    private boolean targetable(class_1309 target) {
        // Rules out missing, dead and removed targets, and the mob itself.
        if (target == null || !target.method_5805() || target.method_31481() || target == mob) return false;
        // Jugadores en espectador nunca; en creativo solo con targetCreative
        if (target instanceof class_1657 player) {
            return !player.method_7325()
                && (targetCreative || !player.method_7337());
        }
        return true;
    }

    private void alert() {
        // Effects play only on a class_3218 level and only with alertFx on.
        if (!alertFx || !(mob.method_37908() instanceof class_3218 level)) return;
        level.method_14199(class_2398.field_11231,
            mob.method_23317(), mob.method_23318() + mob.method_17682() + 0.4, mob.method_23321(), 1, 0.15, 0.05, 0.15, 0.0);
        Anim.play(mob, animation);
    }

    /** Mantiene unida a la banda: si el lider esta lejos, se acerca a un puesto fijo a su
     *  alrededor. */
    public static final class Cohesion extends class_1352 {
        private static final int MAX_TICKS = 200;
        private static final int REPATH_TICKS = 20;

        private final class_1308 mob;
        private final PokemonView view;
        private final Set<String> groupSpecies;
        private final Set<String> leaderSpecies;
        private final double scanRange;
        private final double cohesionRange;
        private final double speed;
        private final int intervalTicks;
        private final boolean wildOnly;

        private class_1308 leader;
        private long nextCheck;
        private long startedAt;
        private long nextRepath;

        public Cohesion(class_1308 mob, PokemonView view, Params params) {
            this.mob = mob;
            this.view = view;
            this.groupSpecies = params.getStringSet("groupSpecies");
            this.leaderSpecies = params.getStringSet("leaderSpecies");
            this.scanRange = params.getDouble("range", 16.0);
            this.cohesionRange = Math.max(2.0, params.getDouble("cohesionRange", 10.0));
            this.speed = params.getDouble("cohesionSpeed", 1.0);
            this.intervalTicks = Math.max(10, params.getInt("cohesionIntervalTicks", 40));
            this.wildOnly = params.getBoolean("wildOnly", true);
            // Claims field_18405, so it competes with other goals that claim the same flag.
            method_6265(EnumSet.of(class_1352.class_4134.field_18405));
        }

        @Override
        public boolean method_6264() {
            if (groupSpecies.isEmpty()) return false;
            if (wildOnly && view.owned()) return false;
            if (Riding.isBusy(mob) || mob.method_5968() != null || Sprint.isRunning(mob)) return false;

            // No busca lider en cada tick
            long now = mob.method_37908().method_8510();
            if (now < nextCheck) return false;
            // Adds 0 to 9 random ticks, so members of one group do not all search on the same
            // tick.
            nextCheck = now + intervalTicks + mob.method_6051().method_43048(10);

            class_1308 found = findLeader();
            // No result, or the mob itself ranking best, means there is no one to follow.
            if (found == null || found == mob) return false;
            // The run starts only beyond cohesionRange but keeps going until within half of it, so
            // the mob does not stop and restart at the border. With 10, it starts past 10 blocks
            // and stops inside 5.
            if (mob.method_5858(found) <= cohesionRange * cohesionRange) return false;

            leader = found;
            return true;
        }

        @Override
        public boolean method_6266() {
            if (Riding.isBusy(mob) || mob.method_5968() != null) return false;
            if (leader == null || !leader.method_5805() || leader.method_37908() != mob.method_37908()) return false;
            // Hard cap of MAX_TICKS per run, counted from method_6269.
            if (mob.method_37908().method_8510() - startedAt > MAX_TICKS) return false;
            double t = cohesionRange * 0.5;
            return mob.method_5858(leader) > t * t;
        }

        @Override
        public void method_6269() {
            startedAt = mob.method_37908().method_8510();
            // Set to zero so the first tick plans a path right away.
            nextRepath = 0L;
        }

        @Override
        public void method_6268() {
            mob.method_5988().method_6226(leader, 10.0F, mob.method_5978());
            long now = mob.method_37908().method_8510();
            if (now < nextRepath) return;
            // The path is replanned every REPATH_TICKS, since the leader keeps moving.
            nextRepath = now + REPATH_TICKS;
            class_243 spot = leader.method_19538().method_1019(placeOffset());
            mob.method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, speed);
        }

        @Override
        public void method_6270() {
            leader = null;
            mob.method_5942().method_6340();
            // After a run, the next leader search waits a full interval without the random spread.
            nextCheck = mob.method_37908().method_8510() + intervalTicks;
        }

        /** Puesto en corro estable derivado del UUID: no cambia de un ciclo a otro. */
        private class_243 placeOffset() {
            // The angle comes from the low 16 bits of the UUID hash; for example, 0x4000 gives
            // 16384 / 65536 = 0.25 of a turn. The radius is 0.35 of cohesionRange, 3.5 blocks for
            // 10. That lies inside the stop radius of 5, so reaching the spot ends the run.
            double angle = (mob.method_5667().hashCode() & 0xFFFF) / 65536.0 * Math.PI * 2.0;
            double dist = cohesionRange * 0.35;
            return new class_243(Math.cos(angle) * dist, 0.0, Math.sin(angle) * dist);
        }

        /** El de mayor rango entre los aliados cercanos, contando a uno mismo. */
        private class_1308 findLeader() {
            List<class_1308> allies = Allies.nearby(mob, scanRange, groupSpecies, 12);
            if (allies.isEmpty()) return null;

            // Starts from the mob itself, so it is its own leader when no ally outranks it.
            class_1308 best = mob;
            for (class_1308 candidate : allies) {
                // With wildOnly, owned allies never lead.
                if (wildOnly && CobblemonBridge.isOwned(candidate)) continue;
                if (outranks(candidate, best)) best = candidate;
            }
            return best;
        }

        /** Primero la especie lider, despues el nivel y, en empate, el UUID. */
        private boolean outranks(class_1308 a, class_1308 b) {
            boolean la = isLeaderSpecies(a);
            boolean lb = isLeaderSpecies(b);
            if (la != lb) return la;

            int levelA = CobblemonBridge.level(a, 0);
            int levelB = CobblemonBridge.level(b, 0);
            if (levelA != levelB) return levelA > levelB;

            // The UUID tie-break gives a strict order, so members that see the same allies pick
            // the same leader. The lower UUID wins.
            return a.method_5667().compareTo(b.method_5667()) < 0;
        }

        private boolean isLeaderSpecies(class_1308 candidate) {
            // With no leader species set, rank comes only from level and UUID.
            if (leaderSpecies.isEmpty()) return false;
            for (String id : CobblemonBridge.speciesIds(candidate)) {
                if (leaderSpecies.contains(id)) return true;
            }
            return false;
        }
    }

    /** Registro de quien esta en piña y sobre quien. */
    private static final Map<class_1308, Lease> LEASES = new WeakHashMap<>();

    private static final class Lease {
        /**
         * Held weakly, so a lease never keeps its target alive. A collected target reads as null,
         * and that ends the lease.
         */
        final WeakReference<class_1309> target;
        long fresh;
        long engagedAt;

        Lease(class_1309 target, long now) {
            this.target = new WeakReference<>(target);
            // Recien fijado: cuenta como renovado y en combate.
            this.fresh = now;
            this.engagedAt = now;
        }
    }
}
