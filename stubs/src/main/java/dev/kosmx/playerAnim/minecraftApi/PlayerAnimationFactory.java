// Stand-in for playerAnimator: makes a player's animation layer; ANIMATION_DATA_FACTORY keeps them by id.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_742;

public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(class_742 player);

    final class FactoryHolder {
        private record Entry(int priority, PlayerAnimationFactory factory) {}

        private final Map<class_2960, Entry> factories = new LinkedHashMap<>();

        private FactoryHolder() {}

        public void registerFactory(class_2960 id, int priority, PlayerAnimationFactory factory) {
            factories.put(id, new Entry(priority, factory));
        }

        /** One fresh layer per registered id, for a player seen for the first time. */
        Map<class_2960, IAnimation> build(class_742 player) {
            Map<class_2960, IAnimation> layers = new LinkedHashMap<>();
            factories.forEach((id, entry) -> layers.put(id, entry.factory().invoke(player)));
            return layers;
        }
    }
}
