// Stand-in for playerAnimator: a keyframe animation's timing (its keyframes are not modelled).
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
    public final int endTick;
    public final boolean isInfinite;

    public KeyframeAnimation(int endTick, boolean isInfinite) {
        this.endTick = endTick;
        this.isInfinite = isInfinite;
    }
}
