// Stand-in for Minecraft: StatusEffectInstance — an effect with duration and amplifier, counted down each tick.
package net.minecraft;

public class class_1293 {
    private final class_1291 type;
    private int duration;
    private final int amplifier;

    public class_1293(class_1291 type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true);
    }

    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    // Ambient, particle and icon flags only matter for rendering.
    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_1291 method_5579() { return type; }
    public int standinDuration() { return duration; }
    public int standinAmplifier() { return amplifier; }

    // One tick down; false once the effect has run out.
    public boolean standinTick() { return --duration > 0; }

    @Override
    public String toString() { return type + " x" + (amplifier + 1) + ", " + duration + " ticks"; }
}
