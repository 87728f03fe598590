// Stand-in for playerAnimator: per-player animation data — the layers the registered factories made for them.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.class_2960;
import net.minecraft.class_742;

public final class PlayerAnimationAccess {
    private static final Map<class_742, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(class_742 player) {
        return DATA.computeIfAbsent(player,
                p -> new PlayerAssociatedAnimationData(PlayerAnimationFactory.ANIMATION_DATA_FACTORY.build(p)));
    }

    // One client tick for every player's layers (the client loop calls this).
    public static void standinTick() {
        for (PlayerAssociatedAnimationData data : DATA.values()) {
            data.layers.values().forEach(IAnimation::tick);
        }
    }

    public static final class PlayerAssociatedAnimationData {
        private final Map<class_2960, IAnimation> layers;

        private PlayerAssociatedAnimationData(Map<class_2960, IAnimation> layers) {
            this.layers = layers;
        }

        public IAnimation get(class_2960 id) {
            return layers.get(id);
        }
    }
}
