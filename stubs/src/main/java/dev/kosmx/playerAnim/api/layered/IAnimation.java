// Stand-in for playerAnimator: something that animates a player, ticked once per client tick.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();

    void tick();
}
