// Stand-in for playerAnimator: the player animations loaded from resources, by id.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2960;

public final class PlayerAnimationRegistry {
    /** Filled by the resource loader; the stand-in has no resource packs, so it starts empty. */
    private static final Map<class_2960, KeyframeAnimation> ANIMATIONS = new HashMap<>();

    private PlayerAnimationRegistry() {}

    public static KeyframeAnimation getAnimation(class_2960 id) {
        return ANIMATIONS.get(id);
    }
}
