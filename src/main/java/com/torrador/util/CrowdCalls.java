package com.torrador.util;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;

/**
 * Llamadas de grupo: un jugador abre una llamada y los mobs se suman a ella,
 * con tope de participantes y plazo de cierre.
 *
 * <p>Vive en memoria (sin persistir).</p>
 */
public final class CrowdCalls {
    /** Una llamada abierta por un jugador. */
    public static final class Call {
        public final String group;      // id logico del grupo
        public final long until;        // game time de cierre
        public final int max;           // maximo de participantes
        /**
         * A concurrent set so several mobs can join or leave the same call.
         */
        private final Set<UUID> joined = ConcurrentHashMap.newKeySet();
        private volatile boolean ended;

        Call(String group, long until, int max) {
            this.group = group;
            this.until = until;
            this.max = max;
        }

        /** Apuntate a la llamada. Falso si llena o cerrada. */
        public boolean join(UUID mob) {
            if (ended) {
                return false;
            }
            // A mob already in the call is accepted again, even when the call is full.
            if (joined.contains(mob)) {
                return true;
            }
            if (joined.size() >= max) {
                return false;
            }
            return joined.add(mob);
        }

        public void leave(UUID mob) {
            joined.remove(mob);
        }

        public boolean ended(long now) {
            // A call closes when end() is called or when game time reaches until. Raised at tick
            // 100 with 60 valid ticks, it ends from tick 160.
            return ended || now >= until;
        }

        /** Cierra la llamada. */
        public void end() {
            ended = true;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one call.
     */
    private static final Map<UUID, Call> CALLS = new ConcurrentHashMap<>();

    private CrowdCalls() {}

    /** El jugador abre su llamada; si ya tiene una activa, no la pisa. */
    public static void raise(class_1657 player, String group,
                             long now, int validTicks, int max) {
        Call current = CALLS.get(player.method_5667());
        // Only an open call blocks a new one. An ended call is replaced by a new call with an
        // empty participant set.
        if (current != null && !current.ended(now)) {
            return; // ya hay una llamada en marcha: no la pisamos
        }
        CALLS.put(player.method_5667(), new Call(group, now + validTicks, max));
    }

    /** La llamada activa de un jugador para un grupo, o null. */
    public static Call active(class_1657 player, String group, long now) {
        Call call = CALLS.get(player.method_5667());
        if (call == null) {
            return null;
        }
        if (call.ended(now)) {
            // The two-argument remove drops only this exact call, so a call put in the meantime is
            // kept.
            CALLS.remove(player.method_5667(), call);
            return null;
        }
        // An open call for a different group returns null but stays stored.
        return call.group.equals(group) ? call : null;
    }

    /** Borra todas las llamadas. */
    public static void clear() {
        CALLS.clear();
    }
}
