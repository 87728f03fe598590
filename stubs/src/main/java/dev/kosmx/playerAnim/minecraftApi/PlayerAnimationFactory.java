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
        private final Map<class_2960, PlayerAnimationFactory> factories = new LinkedHashMap<>();

        private FactoryHolder() {}

        // The priority orders layers when they are drawn; nothing is drawn here.
        public void registerFactory(class_2960 id, int priority, PlayerAnimationFactory factory) {
            factories.put(id, factory);
        }

        /** One fresh layer per registered id, for a player seen for the first time. */
        Map<class_2960, IAnimation> build(class_742 player) {
            Map<class_2960, IAnimation> layers = new LinkedHashMap<>();
            factories.forEach((id, factory) -> layers.put(id, factory.invoke(player)));
            return layers;
        }
    }
}
