// Stand-in for playerAnimator: plays a keyframe animation from tick 0 to its end (forever if infinite).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;

    public KeyframeAnimationPlayer(KeyframeAnimation data) {
        this.data = data;
    }

    @Override
    public boolean isActive() {
        return data.isInfinite || currentTick <= data.endTick;
    }

    @Override
    public void tick() {
        if (isActive()) currentTick++;
    }
}
