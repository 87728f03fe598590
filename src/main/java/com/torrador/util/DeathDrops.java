package com.torrador.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5321;

/**
 * Etiqueta los items que caen cerca de la muerte de un jugador.
 *
 * <p>Captura por proximidad: al morir se anota lugar, instante y dimension, y
 * los items sin dueno que aparecen en el radio dentro de la ventana de tiempo
 * reciben la etiqueta {@link #TAG}.</p>
 */
public final class DeathDrops {
    public static final String TAG = "torrador_death_drop";
    private static final double RADIUS = 10.0;
    private static final double OLD_PILE_RADIUS = 4.0;

    private static final int SLACK_TICKS = 40; // ventana de 2 s tras la muerte
    private record Death(class_5321<class_1937> dimension, class_243 pos, long time) {}
    private static final List<Death> DEATHS = new ArrayList<>();

    private DeathDrops() {}

    /** Anota una muerte de jugador (llamar al morir, en el servidor). */
    public static void record(class_1657 player) {
        // Only records on the server side.
        if (player.method_37908().field_9236) {
            return;
        }
        long now = player.method_37908().method_8510();
        // Drops deaths older than 40 ticks, and any whose time is ahead of now.
        DEATHS.removeIf(d -> now - d.time > SLACK_TICKS || d.time > now);
        // The dimension is kept so that onItemJoin ignores items in other levels.
        Death death = new Death(player.method_37908().method_27983(), player.method_19538(), now);
        DEATHS.add(death);
        // Los items del radio ya cayeron: se etiquetan de una vez; los mas viejos
        // solo si estan muy cerca de la muerte.
        for (class_1542 item : player.method_37908().method_8390(
            class_1542.class,
            player.method_5829().method_1014(RADIUS),
            i -> i.method_24921() == null)) {
            // Items aged 40 ticks or less use the 10-block radius. Older ones must lie within 4
            // blocks, so a pile from before the death is tagged only near the body.
            double radius = item.method_6985() <= SLACK_TICKS ? RADIUS : OLD_PILE_RADIUS;
            // Compared squared to avoid a square root: 10 blocks is 100, 4 blocks is 16.
            if (item.method_19538().method_1025(death.pos) <= radius * radius) {
                item.method_5780(TAG);
            }
        }
    }

    /** Al entrar un item al mundo: si es reciente y cae cerca de una muerte
     *  anotada dentro de la ventana, se etiqueta. */
    public static void onItemJoin(class_1542 item) {
        // No recorded deaths, an owned item, or an item older than 40 ticks leaves the item
        // untagged.
        if (DEATHS.isEmpty() || item.method_24921() != null || item.method_6985() > SLACK_TICKS) {
            return;
        }
        long now = item.method_37908().method_8510();
        var dim = item.method_37908().method_27983();
        for (Death d : DEATHS) {
            long since = now - d.time;
            // since < 0 skips deaths stamped ahead of this level's clock.
            if (since < 0 || since > SLACK_TICKS || !d.dimension.equals(dim)) {
                continue;
            }
            if (item.method_19538().method_1025(d.pos) <= RADIUS * RADIUS) {
                item.method_5780(TAG);
                // One matching death is enough, so the loop stops at the first one.
                return;
            }
        }
    }

    /** true si el item lleva la etiqueta de caida por muerte. */
    public static boolean isDeathDrop(class_1542 item) {
        return item.method_5752().contains(TAG);
    }

    /** Olvida todas las muertes anotadas. */
    public static void clear() {
        DEATHS.clear();
    }
}
