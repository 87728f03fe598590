package com.torrador.util;

import com.torrador.CIConfig;
import com.torrador.core.Params;
import com.torrador.net.CINetwork;
import com.torrador.net.PlayAnimationPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;

/**
 * Reproduccion de animaciones del modelo en los clientes que rastrean la
 * entidad: por cada comportamiento se envia un nombre propio y sus aliases
 * conocidos.
 *
 * No re-envia a la misma entidad en menos de {@link #MIN_GAP_TICKS}.
 */
public final class Anim {
    /** Hueco minimo entre disparos a la misma entidad. */
    private static final int MIN_GAP_TICKS = 8;

    /**
     * These names are sent after ci_<id> for the listed behaviors. Several behaviors share the
     * same alias.
     */
    private static final Map<String, List<String>> ALIASES = Map.ofEntries(
        Map.entry("climb_logs", List.of("ci_climb")),
        Map.entry("seek_shelter_rain", List.of("ci_shelter")),
        Map.entry("seek_shade", List.of("ci_shelter")),
        Map.entry("graze", List.of("ci_eat")),
        Map.entry("hang_from_leaves", List.of("ci_hang")),
        Map.entry("threat_response", List.of("ci_flee")),
        Map.entry("follow_player", List.of("ci_follow")),
        Map.entry("shell_up", List.of("withdraw", "block")),
        Map.entry("agility", List.of("ci_flee")),
        Map.entry("glyph_pattern", List.of("ci_watch")));

    /**
     * Weak keys let mobs that are gone drop out of the map. The synchronized wrapper covers
     * concurrent access.
     */
    private static final Map<class_1308, Long> LAST = Collections.synchronizedMap(new WeakHashMap<>());

    private Anim() {}

    /**
     * Prefijo de los nombres de tilt continuo. Formato:
     * {@code ci:tilt:GRADOS:TICKS}, con TICKS = 0 para apagarlo.
     */
    public static final String TILT_PREFIX = "ci:tilt:";

    /**
     * Holds only mobs whose tilt is on. remove() doubles as the "was tilted" test.
     */
    private static final Map<class_1308, Boolean> TILTED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Inclinacion continua del modelo. Se envia al encenderla y, al apagarla,
     * solo si la entidad estaba inclinada. No respeta {@link #MIN_GAP_TICKS}.
     */
    public static void tilt(class_1308 mob, float degrees, int ticks) {
        // Server only: the client copy never sends.
        if (mob.method_37908().method_8608()) {
            return;
        }
        // Under 0.01 degrees, or with no ticks, counts as off. tilt(mob, 15.4f, 40) sends
        // "ci:tilt:15:40". An off call sends "ci:tilt:<deg>:0", and only if the mob was tilted.
        boolean on = Math.abs(degrees) > 0.01f && ticks > 0;
        if (!on && TILTED.remove(mob) == null) {
            return;
        }
        if (on) {
            TILTED.put(mob, Boolean.TRUE);
        }
        CINetwork.sendToTracking(mob,
            new PlayAnimationPacket(mob.method_5628(),
                List.of(TILT_PREFIX + Math.round(degrees) + ":" + (on ? ticks : 0))));
    }

    /** Dispara las animaciones del comportamiento (no hace nada en el cliente). */
    public static void play(class_1308 mob, String... names) {
        play(mob, Arrays.asList(names));
    }

    public static void play(class_1308 mob, List<String> names) {
        if (names.isEmpty() || mob.method_37908().method_8608() || !CIConfig.animationHooks()) {
            return;
        }
        long now = mob.method_37908().method_8510();
        Long last = LAST.get(mob);
        // A call within 8 ticks of the last send is dropped, not queued. The timestamp moves only
        // when a packet actually goes out.
        if (last != null && now - last < MIN_GAP_TICKS) {
            return;
        }
        LAST.put(mob, now);
        CINetwork.sendToTracking(mob, new PlayAnimationPacket(mob.method_5628(), names));
    }

    /**
     * Nombres a enviar para un comportamiento: los de params, o por defecto
     * "ci_&lt;id&gt;" seguido de los aliases conocidos.
     */
    public static List<String> namesFor(String behaviorId, Params params) {
        // "animation" como lista, o como nombre unico; cadena vacia = sin animacion.
        List<String> custom = params.getStringList("animation");
        // A non-empty list wins over a single name. A single name wins over the generated
        // defaults.
        if (custom.isEmpty()) {
            String single = params.getString("animation", null);
            if (single != null) {
                // A blank name disables the animation for this behavior.
                return single.isBlank() ? List.of() : List.of(single);
            }
            List<String> names = new ArrayList<>(2);
            names.add("ci_" + behaviorId);
            names.addAll(ALIASES.getOrDefault(behaviorId, List.of()));
            // For example, "graze" gives ["ci_graze", "ci_eat"], and an id with no aliases gives
            // just ["ci_<id>"].
            return List.copyOf(names);
        }
        return List.copyOf(custom);
    }
}
