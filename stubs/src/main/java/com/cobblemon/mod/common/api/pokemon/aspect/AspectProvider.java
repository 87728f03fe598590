// Stand-in for Cobblemon: supplies extra aspects for a Pokémon whenever its aspects are recomputed.
package com.cobblemon.mod.common.api.pokemon.aspect;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface AspectProvider {
    Companion Companion = new Companion();

    Set<String> provide(Pokemon pokemon);

    final class Companion {
        private final List<AspectProvider> providers = new ArrayList<>();

        private Companion() {}

        public AspectProvider register(AspectProvider provider) {
            providers.add(provider);
            return provider;
        }

        public List<AspectProvider> getProviders() {
            return List.copyOf(providers);
        }
    }
}
