package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.TorraDor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * El icono que aparece sobre un mon recien activado (activationIcon). Es un
 * text display efimero al que se le aplica un NBT ya construido y que se
 * recoloca cada tick encima de la cabeza del mon hasta que caduca.
 */
public final class BehaviorIcons {

    /** Etiqueta con la que marcamos nuestros displays para poder barrerlos
     *  ({@link #sweep}) tras un cierre sin ordenar. */
    public static final String TAG = "torrador_icon";

    /** Tope de iconos vivos a la vez. */
    private static final int MAX_ACTIVE = 64;
    /**
     * Each entry holds its mob and display only weakly. tick() drops entries whose display is
     * gone.
     */
    private static final List<Icon> ACTIVE = new ArrayList<>();

    /** Con el contador mayor que 0, ninguna llamada a {@link #show} crea icono.
     *  Contador, no booleano, para que los silencios puedan anidarse. */
    private static int muted;

    private BehaviorIcons() {}

    /** Silencia los iconos ({@code muted++}); va emparejado con un {@link #unmute}. */
    public static void mute() {
        muted++;
    }

    /** Deshace un {@link #mute} ({@code muted--}, sin bajar de cero). */
    public static void unmute() {
        // The count is clamped at zero, so an extra unmute cannot cancel a later mute in advance.
        if (muted > 0) muted--;
    }

    private static final class Icon {
        final WeakReference<class_1308> owner;
        final WeakReference<class_1297> display;
        final String symbol;
        int ticksLeft;

        Icon(class_1308 owner, class_1297 display, String symbol, int ticksLeft) {
            this.owner = new WeakReference<>(owner);
            this.display = new WeakReference<>(display);
            this.symbol = symbol;
            this.ticksLeft = ticksLeft;
        }
    }

    /** Muestra un "!" sobre {@code mob}. */
    public static void show(class_1308 mob) {
        show(mob, "!", class_124.field_1054);
    }

    /** Muestra un icono del simbolo y color dados sobre {@code mob}. No-op si la
     *  funcion esta apagada, los iconos estan silenciados o el mon no esta en un
     *  mundo de servidor. */
    public static void show(class_1308 mob, String symbol, class_124 color) {
        if (!CIConfig.activationIcon()) return;
        if (muted > 0) return;
        if (!(mob.method_37908() instanceof class_3218 level)) return;

        // Un mon tiene un solo icono: el mismo simbolo ya en pantalla se refresca;
        // uno distinto sustituye al viejo.
        for (Icon i : ACTIVE) {
            // Each mob has at most one entry, so the loop stops at the first match.
            if (i.owner.get() != mob) continue;
            class_1297 old = i.display.get();
            // The icon is refreshed only when the old display still exists and shows the same
            // symbol. Otherwise it is replaced.
            if (old != null && !old.method_31481() && symbol.equals(i.symbol)) {
                i.ticksLeft = CIConfig.iconTicks();
                return;
            }
            if (old != null) old.method_31472();
            // The break right after this removal keeps the for-each from going on over a modified
            // list, which would throw ConcurrentModificationException.
            ACTIVE.remove(i);
            break;
        }
        // The cap is checked after this mob's old icon is removed, so replacing an icon never hits
        // the cap. Past 64, new icons are silently skipped.
        if (ACTIVE.size() >= MAX_ACTIVE) return;

        class_1297 entity = class_1299.field_42457.method_5883(level);
        // If the spawned entity is not a text display, no icon is shown and nothing is tracked.
        if (!(entity instanceof class_8113.class_8123 display)) return;

        // Texto del simbolo con su formato, centrado, sin fondo y con sombra.
        try {
        class_2487 nbt = new class_2487();
        nbt.method_10582("text", class_2561.class_2562.method_10867(
                class_2561.method_43470(symbol).method_27695(color, class_124.field_1067)));
        nbt.method_10582("billboard", "center");
        nbt.method_10582("alignment", "center");
        nbt.method_10569("background", 0);
        nbt.method_10567("shadow", (byte) 1);
        nbt.method_10548("view_range", 0.8f);
        display.method_5651(nbt);
        } catch (Throwable skip) {
            // Si el NBT no se puede aplicar, el display se descarta sin icono.
            display.method_31472();
            return;
        }
        // The tag is set before spawning, so sweep can find the display even if the session ends
        // without clear().
        display.method_5780(TAG);
        // The display is placed at the owner before it enters the world, so it first appears above
        // the head.
        moveToOwner(display, mob);
        level.method_8649(display);
        ACTIVE.add(new Icon(mob, display, symbol, CIConfig.iconTicks()));
    }

    /** Avanza la vida de los iconos y recoloca cada uno encima de su dueno. */
    public static void tick() {
        if (ACTIVE.isEmpty()) return;
        Iterator<Icon> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Icon i = it.next();
            class_1308 owner = i.owner.get();
            class_1297 display = i.display.get();
            // A display removed by someone else needs no discard. Its entry is just dropped.
            if (display == null || display.method_31481()) {
                // El display ya no existe: solo queda olvidarlo.
                it.remove();
                continue;
            }
            // Because of short-circuit order, the countdown runs only while the owner is alive.
            // With ticksLeft 3, the first two ticks leave it at 2 and 1, and the third reaches 0
            // and discards it.
            if (owner == null || !owner.method_5805() || --i.ticksLeft <= 0) {
                display.method_31472();
                it.remove();
                continue;
            }
            moveToOwner(display, owner);
        }
    }

    /** Coloca el display por encima de la cabeza del mon. */
    private static void moveToOwner(class_1297 display, class_1308 owner) {
        // Justo por encima de la hitbox; se conserva la rotacion del propio display.
        double y = owner.method_23318() + owner.method_17682() + 0.45;
        // With an exact match the teleport is skipped, so a still mob's icon is not repositioned
        // every tick. For an owner at y 64.0 with height 1.5, y is 65.95.
        if (display.method_23317() == owner.method_23317()
                && display.method_23318() == y
                && display.method_23321() == owner.method_23321()) return;
        display.method_5808(owner.method_23317(), y, owner.method_23321(),
                display.method_36454(), display.method_36455());
    }

    /** Quita todos los iconos activos. */
    public static void clear() {
        for (Icon i : ACTIVE) {
            class_1297 e = i.display.get();
            if (e != null) e.method_31472();
        }
        // A display whose reference is already cleared is only dropped from the list. Tagged
        // displays left in the world are removed by sweep.
        ACTIVE.clear();
    }

    /** Quita de todos los mundos cada text display con nuestra etiqueta: los
     *  iconos huerfanos de una sesion anterior que la lista en memoria no conoce.
     *  Registra cuantos se eliminaron. */
    public static void sweep(MinecraftServer server) {
        int n = 0;
        for (class_3218 level : server.method_3738()) {
            // Copied first, so discarding does not change the world's entity iteration while it runs.
            List<class_1297> entities = new ArrayList<>();
            level.method_27909().forEach(entities::add);
            for (class_1297 e : entities) {
                // Only text displays that carry TAG are removed. Other displays are left alone.
                if (e instanceof class_8113.class_8123 && e.method_5752().contains(TAG)) {
                    e.method_31472();
                    n++;
                }
            }
        }
        if (n > 0) TorraDor.LOGGER.info(
                "[TorraDor] {} iconos huerfanos de una sesion anterior eliminados.", n);
    }
}
