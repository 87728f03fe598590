// Stand-in for Cobblemon: an event channel; emit() hands each event to the subscribers in priority order.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EventObservable<T> implements Observable<T> {
    private record Subscription<T>(Priority priority, Function1<? super T, Unit> handler) {}

    private final List<Subscription<T>> subscriptions = new ArrayList<>();

    @Override
    public void subscribe(Priority priority, Function1<? super T, Unit> handler) {
        subscriptions.add(new Subscription<>(priority, handler));
        // Stable sort: equal priorities keep their subscription order.
        subscriptions.sort(Comparator.comparing(Subscription::priority));
    }

    @SafeVarargs
    public final void emit(T... events) {
        for (T event : events) {
            for (Subscription<T> s : new ArrayList<>(subscriptions)) {
                s.handler().invoke(event);
            }
        }
    }
}
