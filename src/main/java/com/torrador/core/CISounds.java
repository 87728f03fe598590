package com.torrador.core;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_3414;

/**
 * Sonidos del mod. Cada evento se crea una vez y se expone como
 * {@link Supplier}; {@link #registerAll} los entrega a quien los registre.
 */
public final class CISounds {

    /**
     * These events are built once when the class loads. The suppliers read them only when get() is
     * called.
     */
    private static final class_3414 EVOLUTION_SEQUENCE_EVENT = event("evolution_sequence");
    private static final class_3414 POKEMON_ATTACK_EVENT = event("pokemon_attack");
    private static final class_3414 DIZZY_BIRDS_EVENT = event("dizzy_birds");
    private static final class_3414 MOON_HOWL_EVENT = event("moon_howl");
    private static final class_3414 STATIC_DISCHARGE_EVENT = event("static_discharge");

    private CISounds() {}

    public static final Supplier<class_3414> EVOLUTION_SEQUENCE = () -> CISounds.EVOLUTION_SEQUENCE_EVENT;
    public static final Supplier<class_3414> POKEMON_ATTACK = () -> CISounds.POKEMON_ATTACK_EVENT;
    /** Pájaros atarantados. */
    public static final Supplier<class_3414> DIZZY_BIRDS = () -> CISounds.DIZZY_BIRDS_EVENT;

    /** Aullido a la luna. */
    public static final Supplier<class_3414> MOON_HOWL = () -> CISounds.MOON_HOWL_EVENT;

    /** Descarga estatica. */
    public static final Supplier<class_3414> STATIC_DISCHARGE = () -> CISounds.STATIC_DISCHARGE_EVENT;

    /**
     * Each event's id is "torrador:" followed by path, so the path must stay unique among
     * the mod's sounds.
     */
    private static class_3414 event(String path) {
        // Evento de alcance variable con id en el namespace del mod.
        return class_3414.method_47908(
                new class_2960("torrador", path));
    }

    /** Registra los sonidos del mod contra un sink (id, evento). */
    public static void registerAll(BiConsumer<String, class_3414> sink) {
        // Each id given to the sink must equal the path used in event() for the same sound.
        // Otherwise the registered name and the event's own id would differ.
        sink.accept("evolution_sequence", EVOLUTION_SEQUENCE.get());
        sink.accept("pokemon_attack", POKEMON_ATTACK.get());
        sink.accept("dizzy_birds", DIZZY_BIRDS.get());
        sink.accept("moon_howl", MOON_HOWL.get());
        sink.accept("static_discharge", STATIC_DISCHARGE.get());
    }
}
