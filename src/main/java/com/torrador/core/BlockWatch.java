package com.torrador.core;

import com.torrador.TorraDor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Registro de casillas vigiladas: cuando un jugador rompe un bloque vigilado se
 * ejecuta la reaccion que registro su dueno. Las casillas se agrupan por
 * dimension y el dueno se guarda por referencia debil.
 *
 * <p>No persiste: solo vive en memoria.
 */
public final class BlockWatch {

    /**
     * The owner is held weakly, so a watch does not keep its owner alive. Once the owner is
     * collected, the watch no longer fires.
     */
    private record Watch(WeakReference<Object> owner,
            Consumer<class_1657> reaction) {}

    /** Por dimension: cada {@code onBroken} mira solo las casillas del mundo
     *  donde se rompio el bloque. */
    private static final Map<class_5321<class_1937>,
            Map<Long, Watch>> WATCHES = new HashMap<>();

    private BlockWatch() {}

    /** Vigila la casilla para {@code owner}; una nueva vigilancia en la misma
     *  casilla sustituye a la anterior. */
    public static void watch(class_1937 level, class_2338 pos, Object owner,
            Consumer<class_1657> reaction) {
        // The key is the packed block position, so a dimension holds one watch per block. A new
        // watch replaces the old one even if it belongs to another owner.
        WATCHES.computeIfAbsent(level.method_27983(), k -> new HashMap<>())
                .put(pos.method_10063(), new Watch(new WeakReference<>(owner), reaction));
    }

    /** Retira todo lo que el dueno tenga vigilado en cualquier dimension, y de
     *  paso las casillas cuyo dueno ya no existe. */
    public static void unwatchAll(Object owner) {
        Iterator<Map<Long, Watch>> it = WATCHES.values().iterator();
        while (it.hasNext()) {
            Map<Long, Watch> map = it.next();
            // Watches whose owner was collected are purged here too, not only this owner's.
            map.values().removeIf(w -> {
                Object o = w.owner.get();
                return o == null || o == owner;
            });
            // Empty per-dimension maps are dropped, so the map does not keep one for every visited
            // world.
            if (map.isEmpty()) it.remove();
        }
    }

    /** Un bloque se acaba de romper: si estaba vigilado y su dueno sigue vivo,
     *  se ejecuta la reaccion una vez. */
    public static void onBroken(class_1937 level, class_1657 breaker, class_2338 pos) {
        Map<Long, Watch> map = WATCHES.get(level.method_27983());
        if (map == null || map.isEmpty()) return;
        // The watch is removed before the reaction runs, so it fires at most once, and a reaction
        // that watches the same block again is kept.
        Watch w = map.remove(pos.method_10063());
        // A watch whose owner is gone is dropped without running.
        if (w == null || w.owner.get() == null) return;
        try { w.reaction.accept(breaker); }
        catch (Throwable t) {
            TorraDor.LOGGER.warn(
                    "[TorraDor] fallo en la reaccion a un bloque roto: {}", t.toString());
        }
    }

    /** Olvida todas las casillas vigiladas. */
    public static void clear() { WATCHES.clear(); }
}
