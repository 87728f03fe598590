package com.torrador.util;

import com.torrador.TorraDor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

/**
 * Cola única de trabajo diferido al final del tick.
 *
 * <p>{@link #add} y {@link #discard} desvían a la cola cualquier alta o borrado de
 * entidad hecho mientras hay una ventana {@link #leaving} abierta, y el resto del
 * tiempo lo ejecutan directo.
 */
public final class EndOfTick {

    /** Tope de la cola: si algo deja de drenarse, no crecer sin fin. */
    private static final int MAX_QUEUED = 256;

    private static final List<Runnable> QUEUE = new ArrayList<>();

    /** Profundidad de anidamiento de las ventanas de desvío abiertas con {@link #leaving}. */
    private static int leaving;

    private EndOfTick() {}

    /** Encola {@code task} para el final del tick. Acotada: lo que excede se descarta
     *  en silencio. El acceso a la cola está sincronizado. */
    public static void run(Runnable task) {
        synchronized (QUEUE) {
            // At 256 queued tasks, further ones are dropped until the next drain, including
            // deferred adds and discards.
            if (QUEUE.size() < MAX_QUEUED) QUEUE.add(task);
        }
    }

    /** Ejecuta {@code task} con las altas y borrados desviados a la cola. */
    public static void leaving(Runnable task) {
        // A counter rather than a flag, so nested windows keep diversion on until the outermost
        // one closes. finally restores it even when task throws.
        leaving++;
        try {
            task.run();
        } finally {
            leaving--;
        }
    }

    public static boolean isLeaving() {
        return leaving > 0;
    }

    // ── Altas y borrados: diferidos dentro de una ventana de desvío ─────────

    public static void add(class_3218 level, class_1297 entity) {
        // The lambda keeps level and entity, and the spawn happens at drain time.
        if (leaving > 0) run(() -> level.method_8649(entity));
        else level.method_8649(entity);
    }

    public static void discard(class_1297 entity) {
        if (leaving > 0) run(entity::method_31472);
        else entity.method_31472();
    }

    /** Drena y ejecuta todo lo encolado. Llamar una vez por fin de tick. */
    public static void tick() {
        final List<Runnable> batch;
        synchronized (QUEUE) {
            if (QUEUE.isEmpty()) return;
            // The batch is copied and cleared under the lock and then run outside it, so tasks
            // queued while draining go to the next drain.
            batch = new ArrayList<>(QUEUE);
            QUEUE.clear();
        }
        for (Runnable task : batch) {
            try {
                task.run();
            } catch (Throwable t) {
                TorraDor.LOGGER.warn("[TorraDor] fallo en una tarea de fin de tick: {}", t.toString());
            }
        }
    }

    /** Limpia la cola sin ejecutar nada. */
    public static void clear() {
        synchronized (QUEUE) {
            QUEUE.clear();
        }
    }
}
