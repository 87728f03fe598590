// Stand-in for Cobblemon: an event channel; emit() hands each event to the subscribers in subscription order.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EventObservable<T> implements Observable<T> {
    private final List<Function1<? super T, Unit>> handlers = new ArrayList<>();

    // Every subscriber has the one priority there is, so the order is the subscription order.
    @Override
    public void subscribe(Priority priority, Function1<? super T, Unit> handler) {
        handlers.add(handler);
    }

    @SafeVarargs
    public final void emit(T... events) {
        for (T event : events) {
            for (Function1<? super T, Unit> handler : new ArrayList<>(handlers)) {
                handler.invoke(event);
            }
        }
    }
}
