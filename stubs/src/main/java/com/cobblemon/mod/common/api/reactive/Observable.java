// Stand-in for Cobblemon: something that can be subscribed to with a Kotlin callback.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Observable<T> {
    void subscribe(Priority priority, Function1<? super T, Unit> handler);
}
