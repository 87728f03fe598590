package com.torrador.fabric.api;

import com.torrador.api.InstinctEvents;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1308;

/**
 * Eventos de los instintos para Fabric: START puede cancelar un instinto
 * antes de que empiece, END avisa cuando termina.
 */
public final class InstinctCallbacks {

    private InstinctCallbacks() {}

    /** Si algun listener devuelve false, el instinto no empieza. */
    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class, listeners -> (actor, id, kind) -> {
        // The first false stops the loop, and later listeners are not asked. With no listeners the
        // instinct is allowed.
        for (Start listener : listeners) {
            if (!listener.allow(actor, id, kind)) {
                return false;
            }
        }
        return true;
    });

    public static final Event<End> END = EventFactory.createArrayBacked(End.class, listeners -> (actor, id, kind) -> {
        for (End listener : listeners) {
            // Every listener is notified in array order. None of them can stop the others.
            listener.onEnd(actor, id, kind);
        }
    });

    @FunctionalInterface
    public interface Start {
        boolean allow(class_1308 actor, String behavior, InstinctEvents.Kind kind);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(class_1308 actor, String behavior, InstinctEvents.Kind kind);
    }
}
