// Stand-in for Fabric API: ColorProviderRegistry — the colour provider each block or item is tinted with.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_322;
import net.minecraft.class_326;

public final class ColorProviderRegistry<T, Provider> {
    public static final ColorProviderRegistry<class_2248, class_322> BLOCK = new ColorProviderRegistry<>();
    public static final ColorProviderRegistry<class_1792, class_326> ITEM = new ColorProviderRegistry<>();

    private final Map<T, Provider> providers = new HashMap<>();

    private ColorProviderRegistry() {}

    @SafeVarargs
    public final void register(Provider provider, T... objects) {
        for (T object : objects) providers.put(object, provider);
    }

    /** The provider the game's block and item renderers tint with; null when none is registered. */
    public Provider get(T object) {
        return providers.get(object);
    }
}
