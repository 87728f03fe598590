package com.torrador.util;

/**
 * Carga de defensa acumulada por golpes bloqueados: cada golpe suma un stack
 * hasta el maximo y, tras {@link #hold} ticks sin golpes, los stacks bajan
 * linealmente hasta cero en {@link #decay} ticks.
 *
 * <p>Estado puro — sin Minecraft adentro — para que se pruebe solo.</p>
 */
public final class DefenseCharge {
    private final int maximum;
    private final int hold;
    private final int decay;

    private int peak;
    /**
     * MIN_VALUE marks "never hit". Because peak is 0 then, stacks returns before this value takes
     * part in any arithmetic.
     */
    private long hitAt = Long.MIN_VALUE;

    public DefenseCharge(int maximum, int hold, int decay) {
        // The clamps keep decay at 1 or more, so stacks never divides by zero.
        this.maximum = Math.max(1, maximum);
        this.hold = Math.max(0, hold);
        this.decay = Math.max(1, decay);
    }

    /** Stacks vivos en el tick dado, sin modificar el estado. */
    public int stacks(long now) {
        if (this.peak == 0) {
            return 0;
        }
        // With peak 4, hold 20, decay 40 and a hit at tick 100: at tick 140, elapsed is 20 and
        // stacks is 4 - 2 = 2. From tick 160, stacks is 0.
        long elapsed = Math.max(0L, now - this.hitAt - this.hold);
        if (elapsed >= this.decay) {
            return 0;
        }
        // Integer division rounds the loss down, so stacks fall in whole steps.
        return this.peak - (int) (elapsed * this.peak / this.decay);
    }

    /**
     * Registra un golpe. Varios golpes en el mismo tick cuentan una sola vez.
     *
     * @return true si el golpe sumo un stack.
     */
    public boolean hit(long now) {
        // A repeat hit in the same tick changes neither peak nor hitAt.
        if (this.hitAt == now) {
            return false;
        }
        // Builds on the already-decayed count, capped at maximum. A hit at the cap still refreshes
        // hitAt and restarts the hold.
        this.peak = Math.min(this.maximum, this.stacks(now) + 1);
        this.hitAt = now;
        return true;
    }

    public void clear() {
        this.peak = 0;
        this.hitAt = Long.MIN_VALUE;
    }

    /**
     * Dano que pasa tras absorber la fraccion dada (acotada entre 0 y 0.9),
     * sin bajar de {@code floor} ni superar el dano original. Danos no
     * positivos o no finitos se devuelven tal cual.
     */
    public static float damage(float amount, double fraction, float floor) {
        if (amount <= 0.0f || !Float.isFinite(amount)) {
            return amount;
        }
        double bounded = Double.isFinite(fraction) ? Math.max(0.0, Math.min(0.9, fraction)) : 0.0;
        float payload = Math.max(0f, floor);
        double payloadFloor = Math.min(payload, amount);
        double proportional = amount * (1.0 - bounded);
        // amount 10, fraction 0.5, floor 2 gives 5. Fraction 0.95 is clamped to 0.9, giving 1,
        // then the floor lifts it to 2. Floor 20 is capped at amount, giving 10.
        return (float) Math.min(amount, Math.max(payloadFloor, proportional));
    }
}
