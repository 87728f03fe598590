// Stand-in for DataFixerUpper: MapCodec — here only the unit codec, which always yields a fresh value.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public A standinDecode() {
                return value.get();
            }
        };
    }

    /** What decoding any input gives: for a unit codec, the supplied value. */
    public abstract A standinDecode();
}
