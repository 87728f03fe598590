package com.torrador.util;

import com.torrador.bridge.TCWorldRebornCompat;

import net.minecraft.class_1308;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Control de vuelo estilo boid: el mob se mueve a mano por tick con un vector de
 * velocidad propio.
 *
 * <p>El movimiento viaja en {@link #velocity} (aplicado con un movimiento que
 * respeta colisiones) y <b>nunca</b> en {@code deltaMovement}, que se limpia en
 * cada tick.
 */
public final class Flight {

    private class_243 velocity = class_243.field_1353;
    private int stuckTicks;

    /** Suelta todo el impulso acumulado. */
    public void reset() {
        velocity = class_243.field_1353;
        stuckTicks = 0;
    }

    /** Ticks atorándose contra una pared / el techo. */
    public int stuckTicks() {
        return stuckTicks;
    }

    /** Velocidad acumulada actual. */
    public class_243 velocity() {
        return velocity;
    }

    /** Toma el mando del mob: reserva en TC World Reborn, sin gravedad y con la
     *  navegación detenida. */
    public static void claim(class_1308 mob) {
        TCWorldRebornCompat.reserve(mob);
        mob.method_5875(true);
        mob.field_5960 = false;
        mob.method_5942().method_6340();
    }

    /** Devuelve la gravedad, limpia la distancia de caída acumulada y suelta la reserva. */
    public static void release(class_1308 mob) {
        mob.method_5875(false);
        mob.field_6017 = 0.0F;
        TCWorldRebornCompat.release(mob);
    }

    /** Maniobra un tick: la velocidad acelera hacia {@code spot} con tope {@code speed},
     *  se mueve con colisiones reales y gira la cara hacia donde va.
     *  {@code slowdownRadius} es a qué distancia empieza a frenar al llegar. */
    public void steer(class_1308 mob, class_243 spot, double speed, double accel, double slowdownRadius) {
        final class_243 toward = spot.method_1020(mob.method_19538());
        final double distance = toward.method_1033();
        final class_243 desired = distance < 0.0001
                ? class_243.field_1353
                : toward.method_1021(speed * Math.min(1.0, distance / Math.max(0.1, slowdownRadius)) / distance);
        class_243 delta = desired.method_1020(velocity);
        final double deltaLength = delta.method_1033();
        // The change in velocity is capped at accel per tick, so turns and stops are gradual.
        if (deltaLength > accel) delta = delta.method_1021(accel / deltaLength);
        velocity = velocity.method_1019(delta);

        move(mob, distance, accel);
        face(mob, velocity);
    }

    /** Frena sin objetivo, pero sigue moviendo al mob con la velocidad que le queda. */
    public void hover(class_1308 mob) {
        velocity = velocity.method_1021(0.85);
        // Passing distance 0 means hovering never counts as blocked, so it never climbs.
        move(mob, 0.0, 0.05);
    }

    /**
     * Mueve al mob con {@link #velocity} respetando paredes y suelo. Si el avance
     * real se queda muy corto lejos del destino cuenta como bloqueo y empuja hacia
     * arriba. Después guarda la velocidad real conseguida y limpia
     * {@code deltaMovement} y la distancia de caída.
     */
    private void move(class_1308 mob, double distance, double accel) {
        // Below a speed of about 0.001 the mob does not move, but deltaMovement and the fall
        // distance are still cleared.
        if (velocity.method_1027() > 1.0E-6) {
            final class_243 before = mob.method_19538();
            mob.method_5784(class_1313.field_6308, velocity);
            final class_243 travelled = mob.method_19538().method_1020(before);
            // Aspirando a moverse mucho y quedarse mucho más corto = pegado a una
            // pared / el techo. distance > 1: ya en el objetivo el frenado no cuenta.
            final boolean blocked = distance > 1.0 && travelled.method_1027() < velocity.method_1027() * 0.25;
            // velocidad REAL tras chocar: el siguiente tick frena desde ahí, no desde la aspiración
            velocity = travelled;
            // Each stuck tick adds an upward push of twice accel. A free tick lowers stuckTicks by
            // one instead of resetting it.
            if (blocked) {
                stuckTicks++;
                // sube para superar el obstáculo
                velocity = velocity.method_1031(0.0, accel * 2.0, 0.0);
            } else if (stuckTicks > 0) {
                stuckTicks--;
            }
        }
        // El movimiento ya se aplicó: deltaMovement no debe arrastrar nada al siguiente tick.
        mob.method_18799(class_243.field_1353);
        mob.field_6017 = 0.0F;
    }

    /** Gira el cuerpo (y la cabeza) hacia la dirección de vuelo con un tope de
     *  25°/tick. */
    private static void face(class_1308 mob, class_243 dir) {
        // Below 0.0001 the mob keeps its current heading.
        if (dir.method_37268() < 0.0001) return;
        // The angle is converted from radians to degrees and shifted by 90° to the yaw convention.
        final float targetYaw = (float) (class_3532.method_15349(dir.field_1350, dir.field_1352)
                * (180.0D / Math.PI)) - 90.0F;
        final float yaw = class_3532.method_15388(mob.method_36454(), targetYaw, 25.0F);
        mob.method_36456(yaw);
        mob.method_5636(yaw);
        mob.method_5847(yaw);
    }
}
