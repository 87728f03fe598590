package com.torrador.core;

import com.torrador.bridge.CobblemonBridge;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_243;

/**
 * La frenada de los mobs lanzados o que planean: se resetea la distancia
 * caída, se limita la velocidad hacia abajo de los que planean y se absorbe
 * el daño de caída mientras la protección siga vigente.
 */
public final class LandingGuard {

    /**
     * until is an absolute game tick, and the protection holds up to and including it.
     */
    private static final class Landing {
        /** false: solo no se rompe. true: planea de verdad, que es más lento. */
        final boolean glide;
        final double glideSpeed;
        final long until;

        Landing(boolean glide, double glideSpeed, long until) {
            this.glide = glide;
            this.glideSpeed = glideSpeed;
            this.until = until;
        }
    }

    /**
     * Weak keys keep mobs dropped elsewhere from being held here. Entries also leave on landing,
     * expiry, tick cleanup or absorbFall.
     */
    private static final Map<class_1308, Landing> LANDINGS = new WeakHashMap<>();

    private LandingGuard() {}

    /** Planea hasta aterrizar, como mucho {@code maxTicks} (mínimo 20). */
    public static void glide(class_1308 mob, double glideSpeed, int maxTicks) {
        mob.field_6017 = 0f;
        // Fall distance is always reset. If the mob already counts as landed (the same check
        // tick() uses), no entry is kept.
        if (mob.method_24828() || mob.method_5799()) return;
        // This replaces any earlier entry. Speed is at least 0.04 and the window at least 20
        // ticks, so maxTicks 5 gives 20.
        LANDINGS.put(mob, new Landing(true, Math.max(0.04, glideSpeed),
                mob.method_37908().method_8510() + Math.max(20, maxTicks)));
    }

    /** Anula la caída (y el daño que nacería) sin tocarle la velocidad. */
    public static void spareFall(class_1308 mob, int maxTicks) {
        mob.field_6017 = 0f;
        if (mob.method_24828() || mob.method_5799()) return;
        // putIfAbsent so an active glide is never downgraded to a plain fall.
        LANDINGS.putIfAbsent(mob, new Landing(false, 0.0, mob.method_37908().method_8510() + Math.max(20, maxTicks)));
    }

    /** Para el hook de daño: true si la caída está protegida y todavía vigente. */
    public static boolean absorbFall(class_1308 mob) {
        // The entry is removed on the first check, so each entry protects one fall only.
        Landing landing = LANDINGS.remove(mob);
        return landing != null && mob.method_37908().method_8510() <= landing.until;
    }

    /** ¿Está planeando? */
    public static boolean isGliding(class_1308 mob) {
        Landing landing = LANDINGS.get(mob);
        return landing != null && landing.glide;
    }

    public static void tick() {
        if (LANDINGS.isEmpty()) return;
        LANDINGS.entrySet().removeIf(entry -> {
            class_1308 mob = entry.getKey();
            Landing landing = entry.getValue();
            // Dead or removed mobs are dropped.
            if (!mob.method_5805() || mob.method_31481()) return true;

            boolean landed = mob.method_24828() || mob.method_5799();
            boolean expired = mob.method_37908().method_8510() > landing.until;
            // sin IA, con pasajeros o montado: ahora manda otro, no se le toca el vuelo.
            boolean claimed = mob.method_5740() || mob.method_5782() || mob.method_5765();
            if (landed || expired || claimed) {
                // The flying flag is only cleared here when no other controller has claimed the
                // mob.
                if (landing.glide && !claimed) CobblemonBridge.setFlying(mob, false);
                return true;
            }
            if (landing.glide) {
                mob.field_6017 = 0f;
                CobblemonBridge.setFlying(mob, true);
                class_243 v = mob.method_18798();
                // Only downward speed faster than glideSpeed is clamped. Each tick it is clamped,
                // horizontal speed also loses 10%.
                if (v.field_1351 < -landing.glideSpeed) {
                    mob.method_18800(v.field_1352 * 0.9, -landing.glideSpeed, v.field_1350 * 0.9);
                }
            }
            return false;
        });
    }

    public static void clear() { LANDINGS.clear(); }
}
