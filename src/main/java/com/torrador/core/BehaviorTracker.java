package com.torrador.core;

import com.torrador.TorraDor;
import com.torrador.util.GlyphIllusions;
import com.torrador.util.StateMarks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1355;
import net.minecraft.class_4135;

/**
 * Registro en runtime de qué mons tienen instinct, con las instancias de los
 * goals puestos en su selector y sus comportamientos pasivos.
 *
 * <h3>Por qué las referencias y no una marca</h3>
 * Eliminar un goal por {@link Class} borraría también los goals vanilla del mismo
 * tipo. Guardar la <b>instancia</b> (la lista {@code goals} del {@link Attachment})
 * permite quitar <b>solo</b> los nuestros del selector.
 *
 * <h3>Controlado por identidad, no por marca</h3>
 * Membresía normal en {@link #isTracked}. La marca de instinct manual
 * ({@link #MANUAL_TAG}) solo sirve para que el limpiador masivo
 * ({@link #detachAll}) NO toque mons de entrega manual.
 */
public final class BehaviorTracker {

    /** Etiqueta de los instincts entregados a mano. Su único papel: el
     *  {@link #detachAll} masivo los salta. Para todo lo demás vale la identidad
     *  en el registro. */
    public static final String MANUAL_TAG = "torrador.manual_attachment";

    /**
     * @param view     la vista Pokémon del mob.
     * @param goals    los goals instalados, para retirarlos al desenganchar.
     * @param passives los comportamientos pasivos, que avanza {@link #tickPassives}.
     * @param ids      los ids asociados a este mon.
     */
    public record Attachment(PokemonView view, List<class_1352> goals, List<PassiveBehavior> passives, List<String> ids) {}

    /** Todos los mons con instinct, con claves débiles (no retienen el mob). */
    private static final Map<class_1308, Attachment> ATTACHED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private BehaviorTracker() {}

    public static void attach(class_1308 mob, Attachment attachment) {
        // A previous attachment for the same mob is overwritten without running detach on it.
        ATTACHED.put(mob, attachment);
    }

    /** ¿Este mob tiene instinct? Membresía normal por identidad. */
    public static boolean isTracked(class_1308 mob) {
        return ATTACHED.containsKey(mob);
    }

    /** Los ids asociados a este mon. Vacía si el mob no tiene instinct. */
    public static List<String> idsFor(class_1308 mob) {
        Attachment a = ATTACHED.get(mob);
        // This returns the attachment's own list, not a copy.
        return a == null ? List.of() : a.ids();
    }

    /**
     * La vista Pokémon del mob guardada al engancharlo. {@code null} si el mob
     * no tiene instinct.
     */
    public static PokemonView viewOf(class_1308 mob) {
        Attachment a = ATTACHED.get(mob);
        return a == null ? null : a.view();
    }

    public static List<class_1352> goalsOf(class_1308 mob) {
        Attachment a = ATTACHED.get(mob);
        return a == null ? List.of() : a.goals();
    }

    /**
     * Los comportamientos pasivos del mob filtrados por tipo. Mientras
     * {@link RestGate} lo bloquea no devuelve ninguno.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> passivesOf(class_1308 mob, Class<T> type) {
        // The rest check comes first, so a blocked mob yields nothing even while tracked.
        if (RestGate.blocked(mob)) return List.of();
        Attachment a = ATTACHED.get(mob);
        if (a == null || a.passives().isEmpty()) return List.of();
        List<T> out = null;
        for (PassiveBehavior p : a.passives()) {
            // Si viene envuelto en un GovernedPassive se consulta el comportamiento
            // que envuelve.
            PassiveBehavior raw = p instanceof GovernedPassive g ? g.delegate() : p;
            if (type.isInstance(raw)) {
                // The list is allocated only on the first match. With no match, the immutable
                // List.of() is returned.
                if (out == null) out = new ArrayList<>(1);
                out.add(type.cast(raw));
            }
        }
        return out == null ? List.of() : out;
    }

    public static void detach(class_1308 mob) {
        detach(mob, false);
    }

    /**
     * Suelta al mob del registro. Con {@code reattaching} (un reenganche) el
     * reposo se conserva si {@link Dormancy#survivesReattach} lo permite; si no,
     * se despierta.
     *
     * <p>Después retira los goals propios, borra sus marcas de estado y deshace
     * los pasivos.
     */
    public static void detach(class_1308 mob, boolean reattaching) {
        // Removing first makes a second detach, including one reached from a passive's remove,
        // return at the null check.
        Attachment a = ATTACHED.remove(mob);
        if (a == null) return;
        // Dormancy is kept only when reattaching and survivesReattach allows it. Every other
        // detach wakes the mob.
        if (!reattaching || !Dormancy.survivesReattach(mob)) Dormancy.wake(mob);
        removeGoals(mob, a);
        StateMarks.clearAll(mob);

        for (PassiveBehavior p : a.passives()) {
            // Each passive has its own try, so one failure is logged and the rest are still
            // undone.
            try {
                p.remove(mob);
            } catch (Throwable t) {
                TorraDor.LOGGER.warn(
                        "[TorraDor] fallo al deshacer un pasivo: {}", t.toString());
            }
        }
    }

    /** Retira los goals de un mob que ya no se rige. */
    private static void removeGoals(class_1308 mob, Attachment a) {
        if (a.goals().isEmpty()) return;
        class_1355 selector = GoalAccess.goals(mob);
        for (class_1352 g : a.goals()) {
            try {
                // Los goals que lo necesitan limpian su propio estado antes de salir.
                if (g instanceof CleanupAware c) c.cleanup();
                // Without a selector, cleanup still runs but nothing is removed.
                if (selector != null) selector.method_6280(g);
            } catch (Throwable t) {
                TorraDor.LOGGER.warn(
                        "[TorraDor] fallo al retirar un goal: {}", t.toString());
            }
        }
    }

    /**
     * Mientras {@link RestGate} bloquea al mon, detiene sus goals propios en
     * marcha que el reposo no permite y suspende sus pasivos gobernados, sin
     * soltarlo del registro.
     */
    public static void suspendForRest(class_1308 mob) {
        if (!RestGate.blocked(mob)) return;
        Attachment a = ATTACHED.get(mob);
        if (a == null) return;

        class_1355 selector = GoalAccess.goals(mob);
        if (selector != null) {
            // Solo los goals nuestros que están en marcha.
            for (class_4135 wrapped : selector.method_35115()) {
                // Only running wrappers whose goal is in this mob's own goal list are touched.
                // Vanilla goals are left alone.
                if (!wrapped.method_19056() || !a.goals().contains(wrapped.method_19058())) continue;
                class_1352 ours = wrapped.method_19058();
                // One NearPlayerGate level is unwrapped, so the BattleGate inside it is what gets
                // checked.
                if (ours instanceof NearPlayerGate near) ours = near.delegate();
                // Goals that are not a BattleGate, and ones RestGate allows during rest, keep
                // running.
                if (!(ours instanceof BattleGate be) || RestGate.allowsGoal(mob, be.instinct(), true)) continue;
                // Only the running wrapper is stopped. The goal stays registered in the selector.
                try { wrapped.method_6270(); }
                catch (RuntimeException ex) {
                    TorraDor.LOGGER.warn("[TorraDor] Sleep goal cleanup failed: {}", ex.toString());
                }
            }
        }
        for (PassiveBehavior p : a.passives()) {
            if (p instanceof GovernedPassive g) {
                try { g.suspend(mob); }
                catch (RuntimeException ex) {
                    TorraDor.LOGGER.warn("[TorraDor] Sleep passive cleanup failed: {}", ex.toString());
                }
            }
        }
    }

    /** Tick de los comportamientos pasivos; suelta a los mons muertos o retirados. */
    public static void tickPassives() {
        List<class_1308> mobs;
        // Copying a synchronizedMap's key set needs the map's own lock. The loop then runs
        // unlocked, so detach can change the map.
        synchronized (ATTACHED) {
            if (ATTACHED.isEmpty()) return;
            mobs = new ArrayList<>(ATTACHED.keySet());
        }
        for (class_1308 mob : mobs) {
            // This is re-read because an earlier detach, or a collected weak key, may already have
            // removed the mob.
            Attachment a = ATTACHED.get(mob);
            if (a == null) continue;
            // Dead or removed mobs get a full detach, which also wakes them from Dormancy.
            if (!mob.method_5805() || mob.method_31481()) {
                detach(mob);
                continue;
            }
            // En reposo los pasivos no avanzan.
            if (RestGate.blocked(mob)) {
                // This suspension runs on every tick while the mob stays blocked.
                try { suspendForRest(mob); }
                catch (RuntimeException e) {
                    TorraDor.LOGGER.warn("[TorraDor] Sleep cleanup failed: {}", e.toString());
                }
                continue;
            }
            for (PassiveBehavior p : a.passives()) {
                try {
                    p.tick(mob, a.view());
                } catch (Throwable t) {
                    TorraDor.LOGGER.warn(
                            "[TorraDor] fallo en el tick de un pasivo: {}", t.toString());
                }
            }
        }
    }

    /** Copia de los mons con instinct. */
    public static List<class_1308> tracked() {
        synchronized (ATTACHED) {
            // The copy lets callers detach mobs while they iterate.
            return new ArrayList<>(ATTACHED.keySet());
        }
    }

    /**
     * Desmonta el instinct de todos los mons que NO fueron entregados a mano;
     * los manuales se saltan. Antes limpia las ilusiones de glifos.
     */
    public static void detachAll() {
        GlyphIllusions.clear();
        // The loop goes over a snapshot, because detach removes entries from ATTACHED.
        for (class_1308 mob : tracked()) {
            // Manual mobs keep their attachment through a bulk detach.
            if (mob.method_5752().contains(MANUAL_TAG)) continue;
            detach(mob);
        }
    }
}
