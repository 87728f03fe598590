/*
 * HangPoseAnimator drives the PlayerAnimator layer registered as torrador:hang. register adds a
 * factory that gives each player an empty ModifierLayer at priority 1500. ensure puts the
 * torrador:drifloon_hang keyframes on that layer, and stop fades it to nothing. When a player has
 * no such layer, layer() returns null and both ensure and stop do nothing.
 */
package com.torrador.client;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.class_2960;
import net.minecraft.class_742;

/** Presentation-only PlayerAnimator override for Drifloon-hanging players. */
final class HangPoseAnimator {
	private static final class_2960 LAYER = new class_2960("torrador", "hang");
	private static final class_2960 ANIMATION = new class_2960("torrador", "drifloon_hang");
	/**
	 * Fade length used both when the pose first starts and when stop replaces it with null.
	 */
	private static final int FADE_TICKS = 5;

	private HangPoseAnimator() {}

	static void register() {
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 1500, player -> new ModifierLayer<>());
	}

	static void ensure(class_742 player) {
		ModifierLayer<IAnimation> layer = layer(player);
		if (layer == null) return;

		IAnimation current = layer.getAnimation();
		// A running animation is left alone, so calling this every tick never restarts it.
		if (current != null && current.isActive()) return;

		KeyframeAnimation keyframes = PlayerAnimationRegistry.getAnimation(ANIMATION);
		// If the keyframes are not loaded in the registry, no pose is shown.
		if (keyframes == null) return;

		if (current == null) {
			layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
					new KeyframeAnimationPlayer(keyframes), true);
		} else {
			// A finished animation is restarted without fading in again.
			layer.setAnimation(new KeyframeAnimationPlayer(keyframes));
		}
	}

	static void stop(class_742 player) {
		ModifierLayer<IAnimation> layer = layer(player);
		if (layer != null && layer.getAnimation() != null) {
			// Replacing with null under a fade lets the pose blend out over FADE_TICKS instead of
			// snapping off.
			layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE), null);
		}
	}

	@SuppressWarnings("unchecked")
	private static ModifierLayer<IAnimation> layer(class_742 player) {
		Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER);
		// Associated data under LAYER that is not a ModifierLayer yields null, so callers skip the
		// player.
		return data instanceof ModifierLayer<?> layer ? (ModifierLayer<IAnimation>) layer : null;
	}
}
