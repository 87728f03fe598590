package com.torrador.util;

import com.torrador.CIConfig;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * Utilidades de proximidad a jugador: encuentran al jugador más cercano que la
 * criatura percibe para que cada mob decida qué hacer con él.
 */
public final class Players {
	private Players() {}

	/**
	 * El jugador vivo válido (no espectador) más cercano al origen, si está dentro
	 * de {@code range} y se le percibe; {@code null} en otro caso. Compara distancias
	 * al cuadrado y calcula la de cada jugador una única vez. El sigilo se evalúa en
	 * este mismo recorrido, sin una segunda exploración de los jugadores.
	 */
	public static class_1657 nearest(class_1297 origin, double range) {
		class_1657 best = null;
		// The search starts bounded at range squared, and each accepted player tightens the bound.
		double bestSqr = range * range;
		for (class_1657 player : origin.method_37908().method_18456()) {
			if (!isValid(player)) continue;
			double distSqr = player.method_5858(origin);
			// The cheap distance test runs first, so notices only runs for players closer than the
			// current best.
			if (distSqr <= bestSqr && notices(origin, player, range, distSqr)) {
				bestSqr = distSqr;
				best = player;
			}
		}
		return best;
	}

	/** Distancia al jugador vivo más cercano, o {@link Double#MAX_VALUE} si no hay ninguno. */
	public static double distanceToNearest(class_1297 origin, double range) {
		class_1657 player = nearest(origin, range);
		// Also MAX_VALUE when the nearest player is out of range or not noticed.
		return player == null ? Double.MAX_VALUE : player.method_5739(origin);
	}

	/** Si el jugador se percibe dentro de su radio efectivo (con stealth respetado). */
	public static boolean notices(class_1297 origin, class_1657 player, double range,
			double distSqr) {
		if (!CIConfig.respectStealth()) return true;
		double visibility = player.method_18390(origin);
		// While sneaking, visibility is rescaled: 0.8 becomes 0.8 / 0.8 × factor, which is exactly
		// the factor.
		if (player.method_21751()) visibility = visibility / 0.8 * CIConfig.sneakDetectionFactor();
		// The radius never drops below min(range, stealthMinRange). With range 16, visibility 0.1
		// and minRange 4, it is max(1.6, 4) = 4.
		double effective = Math.max(range * visibility,
				Math.min(range, CIConfig.stealthMinRange()));
		return distSqr <= effective * effective;
	}

	/** El jugador está vivo y no es espectador. */
	public static boolean isValid(class_1657 player) {
		return player.method_5805() && !player.method_7325();
	}

	/**
	 * ¿Está {@code player} mirando a {@code target} y tiene línea de visión?
	 * {@code dotThreshold} es el coseno mínimo entre la mirada y la dirección al
	 * objetivo: ~0.96 ≈ dentro de un cono de ~16°; ~0.5 ≈ dentro de ~60°. Centramos
	 * el ángulo sobre el torso del objetivo, no sobre sus pies.
	 */
	public static boolean isStaringAt(class_1297 target, class_1657 player, double dotThreshold) {
		return isLookingAt(target, player, dotThreshold) && player.method_6057(target);
	}

	/** {@link #isStaringAt} without the line of sight: the look direction alone. */
	public static boolean isLookingAt(class_1297 target, class_1657 player, double dotThreshold) {
		class_243 look = player.method_5720().method_1029();
		// Adding half the height aims at the middle of the target rather than its feet.
		class_243 toTarget = target.method_19538()
				.method_1031(0.0, target.method_17682() * 0.5, 0.0)
				.method_1020(player.method_33571())
				.method_1029();
		// Both vectors are normalised, so the dot product is the cosine compared with
		// dotThreshold.
		return look.method_1026(toTarget) >= dotThreshold;
	}
}
