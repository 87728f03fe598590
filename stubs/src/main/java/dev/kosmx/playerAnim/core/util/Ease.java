// Stand-in for playerAnimator: easing curves for fades (nothing is drawn, so only the name matters here).
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    INOUTSINE
}
