// Stand-in for playerAnimator: a cross-fade between two animations over a number of ticks.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

public class AbstractFadeModifier {
    private final int length;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    /** The easing curve only shapes the drawn blend, which the stand-in does not draw. */
    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length);
    }

    public int getLength() {
        return length;
    }
}
