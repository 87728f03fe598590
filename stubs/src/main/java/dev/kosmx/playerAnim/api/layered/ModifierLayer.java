// Stand-in for playerAnimator: a layer holding one animation, which it can replace with a fade.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;
    private AbstractFadeModifier fade;
    private int fadeTicks;

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        this.fade = null;
    }

    /** Swaps in the next animation (null to stop), fading over the modifier's length. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, T next, boolean fadeFromNothing) {
        if (animation == null && !fadeFromNothing) {
            setAnimation(next);
            return;
        }
        this.animation = next;
        this.fade = fade;
        this.fadeTicks = 0;
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fade, T next) {
        replaceAnimationWithFade(fade, next, false);
    }

    /** True while fading or while the held animation is active. */
    @Override
    public boolean isActive() {
        return fade != null || (animation != null && animation.isActive());
    }

    @Override
    public void tick() {
        if (fade != null && ++fadeTicks >= fade.getLength()) fade = null;
        if (animation != null) animation.tick();
    }
}
