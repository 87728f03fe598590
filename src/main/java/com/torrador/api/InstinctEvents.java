package com.torrador.api;

import com.torrador.TorraDor;
import com.torrador.core.RestGate;
import com.torrador.platform.Platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1308;

/**
 * Eventos de instintos para módulos externos: permiten reaccionar antes y después de que un
 * Pokémon realice un instinto y cancelarlo del lado servidor.
 *
 * <p><b>Eventos:</b>
 * <ul>
 *   <li>{@link #onStart} — se dispara justo antes de comprometerse con un instinto. Los
 *       oyentes pueden devolver {@code false} para <em>cancelar</em>.</li>
 *   <li>{@link #onEnd} — se dispara cuando el comportamiento/acción ha terminado. Solo
 *       notificación.</li>
 * </ul>
 *
 * <p>{@link #fireStart} devuelve {@code false} para un Pokémon bloqueado por
 * {@link RestGate#blocked}.
 */
public final class InstinctEvents {

    public enum Kind { GOAL, ACTION }

    /** Context passed to every listener. */
    public record Context(class_1308 pokemon, String instinct, Kind kind) {}

    @FunctionalInterface public interface StartListener { boolean onStart(Context ctx); }
    @FunctionalInterface public interface EndListener { void onEnd(Context ctx); }

    /**
     * Copy-on-write lets listeners register while a fire loop runs; each loop walks a snapshot, so
     * no ConcurrentModificationException.
     */
    private static final List<StartListener> START = new CopyOnWriteArrayList<>();
    private static final List<EndListener> END = new CopyOnWriteArrayList<>();

    private InstinctEvents() { }

    /** A listenable, cancelable "about to instinct" event (server side). Cancel by returning {@code false}. */
    public static void onStart(StartListener l) { START.add(l); }

    /** A listenable "instinct finished" event (server side). */
    public static void onEnd(EndListener l) { END.add(l); }

    /**
     * Fires the start event; {@code false} cancels the instinct. A listener that throws is logged and
     * skipped. Always {@code false} while the Pokémon is blocked by {@link RestGate}.
     */
    public static boolean fireStart(class_1308 pokemon, String instinct, Kind kind) {
        // Checked before any listener, so a blocked Pokémon never reaches listeners or the
        // platform hook.
        if (RestGate.blocked(pokemon)) return false;
        Context ctx = new Context(pokemon, instinct, kind);
        for (StartListener l : START) {
            // The first listener returning false stops here, so later listeners and the platform
            // hook are skipped. A listener that throws counts as allowing.
            try { if (!l.onStart(ctx)) return false; }
            catch (Throwable t) { TorraDor.LOGGER.warn("[TorraDor] un oyente de InstinctEvents fallo en start '{}': {}", instinct, t.toString()); }
        }
        // The platform hook has the last word, and only when every listener allowed.
        return Platform.postInstinctStart(pokemon, instinct, kind);
    }

    /** Fires the end event (isolates listener failures). */
    public static void fireEnd(class_1308 pokemon, String instinct, Kind kind) {
        Context ctx = new Context(pokemon, instinct, kind);
        for (EndListener l : END) {
            try { l.onEnd(ctx); }
            catch (Throwable t) { TorraDor.LOGGER.warn("[TorraDor] un oyente de InstinctEvents fallo en end '{}': {}", instinct, t.toString()); }
        }
        // The platform hook runs after all listeners, even when some of them threw.
        Platform.postInstinctEnd(pokemon, instinct, kind);
    }

    /**
     * Wraps a behavior action with the events: fire start → (if not
     * canceled) run {@code effect} → fire end. The {@code effect} never runs
     * when canceled. Returns {@code true} if the effect executed.
     */
    public static boolean action(class_1308 pokemon, String instinct, Runnable effect) {
        if (!fireStart(pokemon, instinct, Kind.ACTION)) return false;
        // The finally fires end even if the effect throws. The exception still propagates, so true
        // is not returned. End only ever follows a start that returned true.
        try { effect.run(); } finally { fireEnd(pokemon, instinct, Kind.ACTION); }
        return true;
    }
}
