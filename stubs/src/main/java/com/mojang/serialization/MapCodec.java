// Stand-in for DataFixerUpper: MapCodec — a block's codec; nothing in the stand-in world encodes or decodes blocks.
package com.mojang.serialization;

import java.util.function.Supplier;

public final class MapCodec<A> {
    private MapCodec() {}

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>();
    }
}
