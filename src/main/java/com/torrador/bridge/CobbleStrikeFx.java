package com.torrador.bridge;

import com.torrador.TorraDor;
import com.torrador.platform.Platform;

import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_243;

/**
 * Optional bridge into Cobble Strike's effect engine. When that mod is loaded and its
 * {@code CobbleStrikeApi} reports version 1 or later, instinct moves are played through
 * {@code CobbleStrikeApi.playMoveFxAt}; otherwise callers fall back to their own effects, so Cobble
 * Instincts never depends on Cobble Strike being installed. An API mismatch is treated as "not
 * installed", never as an error.
 */
public final class CobbleStrikeFx {
	private CobbleStrikeFx() {}

	private static boolean resolved;
	/** Reflected {@code CobbleStrikeApi.playMoveFxAt}, or {@code null} when unavailable. */
	private static Method playAt;

	private static boolean resolve() {
		if (resolved) {
			return playAt != null;
		}
		// Set before the lookup, so detection runs at most once per session and a failed lookup is
		// never retried or logged twice.
		resolved = true;
		if (!Platform.isModLoaded("cobblestrike")) {
			return false;
		}
		try {
			Class<?> api = Class.forName("com.cobblestrike.api.CobbleStrikeApi");
			// A version result that is not a Number throws and lands in the catch, so it counts as
			// unavailable, the same as a version below 1.
			if (((Number) api.getMethod("version").invoke(null)).intValue() < 1) {
				return false;
			}
			playAt = api.getMethod("playMoveFxAt", class_1297.class, String.class, class_243.class,
					int.class, float.class, boolean.class);
			TorraDor.LOGGER.info("[TorraDor] Cobble Strike API encontrada: efectos de ataque reales en los instintos");
		} catch (Throwable t) {
			playAt = null;
			TorraDor.LOGGER.warn("[TorraDor] Cobble Strike instalado pero su API de efectos no encaja: {}", t.toString());
		}
		return playAt != null;
	}

	public static boolean available() {
		return resolve();
	}

	/**
	 * Plays Cobble Strike's effect for {@code move} at {@code point}.
	 *
	 * @return true when Cobble Strike accepted the effect; false to fall back to the caller's own effects.
	 */
	public static boolean playMoveAt(class_1308 attacker, String move, class_243 point) {
		if (!resolve()) {
			return false;
		}
		try {
			// Only Boolean TRUE counts as accepted. A null or any other value, or an exception
			// from the call, makes the caller use its own effects.
			return Boolean.TRUE.equals(playAt.invoke(null, attacker, move, point, 0, 1.0F, true));
		} catch (Throwable t) {
			return false;
		}
	}
}
