package com.torrador.util;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.net.CINetwork;
import com.torrador.net.PlayAnimationPacket;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1308;

/**
 * Mantiene la cara del Ditto acorde a su estado mientras copia la forma de otra
 * especie, usando {@link CobblemonBridge#isTransformed} para detectarlo.
 *
 * <p>El mecanismo:
 * <ul>
 *   <li>Cada Ditto marcado entra en un conjunto débil. Al alta se manda una vez el
 *       estado; después, cada {@link #RESEND_TICKS} ticks, se reenvía a los jugadores
 *       que ven al Ditto.</li>
 *   <li>El estado viaja como la animación {@link #PREFIX} seguida del tick del "cut"
 *       ({@link #CLIENT_TICKS} si está transformado, 0 si no).</li>
 *   <li>Cada registro que deja de ser un Ditto transformado recibe el estado
 *       "normal" (cut = 0) y se olvida; los eliminados o muertos se olvidan sin más.</li>
 * </ul>
 */
public final class DittoFace {

    /** Prefijo de la clave de animación; le sigue el tick del "cut". */
    public static final String PREFIX = "ci:dittoface:";

    /** Cada cuánto se reenvía el estado a los observadores. */
    private static final int RESEND_TICKS = 20;

    /** Tick del "cut" que se manda mientras el Ditto está transformado. */
    private static final int CLIENT_TICKS = 60;

    /** Dittos activos. Conjunto débil: si un Ditto se descarga, la entrada se va sola. */
    private static final Set<class_1308> ACTIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static int timer;

    private DittoFace() {}

    /** Da de alta a un Ditto (solo en servidor) y le manda el estado transformado la primera vez. */
    public static void mark(class_1308 mob) {
        // Client-side calls return here, so only the server registers Dittos and sends packets.
        if (mob.method_37908().method_8608()) return;
        // add returns false for an already registered Ditto, so repeat calls send nothing. The
        // first packet always carries the transformed state.
        if (ACTIVE.add(mob)) send(mob, true);
    }

    /** Por tick: poda registros muertos y reenvía el estado. */
    public static void tick() {
        // The counter only advances while the set is non-empty. A resend pass runs on every 20th
        // such tick.
        if (ACTIVE.isEmpty() || ++timer < RESEND_TICKS) return;
        timer = 0;
        final var it = ACTIVE.iterator();
        while (it.hasNext()) {
            final class_1308 mob = it.next();
            // Removed or dead entries are dropped without being sent the normal state.
            if (mob.method_31481() || !mob.method_5805()) {
                it.remove();
                continue;
            }
            final boolean on = CobblemonBridge.isTransformed(mob);
            send(mob, on);
            if (!on) it.remove(); // ya recibió el "normal", no hace falta más
        }
    }

    private static void send(class_1308 mob, boolean on) {
        // The key is the prefix plus the cut tick: "ci:dittoface:60" when transformed,
        // "ci:dittoface:0" otherwise.
        CINetwork.sendToTracking(mob, new PlayAnimationPacket(mob.method_5628(),
                List.of(PREFIX + (on ? CLIENT_TICKS : 0))));
    }
}
