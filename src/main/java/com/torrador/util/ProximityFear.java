package com.torrador.util;

import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1657;

/**
 * Estado por criatura para el miedo por proximidad a un jugador. Exige varios ticks
 * de confirmación salvo amenaza inmediata, y tras {@link #rest} ignora al mismo
 * jugador mientras siga más allá de la distancia de reactivación.
 */
public final class ProximityFear {
	private UUID pending;
	private UUID calm;
	private long since;
	private long calmUntil;

	public boolean test(class_1308 mob, class_1657 player, int confirmTicks,
			double immediateRange, double retriggerRange, boolean approachingOnly) {
		// An excluded or unseen player resets the pending confirmation, so counting restarts from
		// zero.
		if (player == null || player.method_7337() || player.method_7325()
				|| !mob.method_6057(player)) {
			pending = null;
			return false;
		}

		long now = mob.method_37908().method_8510();
		double distance = mob.method_5858(player);
		// Counts only if this player is the recorded attacker and the hit happened within the last
		// 100 ticks.
		boolean attacked = mob.method_6065() == player && mob.field_6012 - mob.method_6117() < 100;
		// Squared distances are compared: immediateRange 3 means distance squared below 9.
		boolean urgent = attacked || distance < immediateRange * immediateRange || player.method_5624();
		if (urgent) {
			pending = null;
			return true;
		}

		// This runs after the urgent check, so an urgent threat overrides a rest. The rest holds
		// only while the player stays beyond retriggerRange.
		if (player.method_5667().equals(calm) && now < calmUntil && distance > retriggerRange * retriggerRange) {
			return false;
		}

		// The player must be moving and its velocity must point toward the mob, meaning a positive
		// dot product with player→mob.
		if (approachingOnly && (player.method_18798().method_37268() < 0.0001
				|| player.method_18798().method_1026(mob.method_19538().method_1020(player.method_19538())) <= 0.0)) {
			pending = null;
			return false;
		}

		// Switching to a new player restarts the timer. With confirmTicks 0, the first qualifying
		// tick returns true.
		if (!player.method_5667().equals(pending)) {
			pending = player.method_5667();
			since = now;
		}
		return now - since >= confirmTicks;
	}

	public void rest(class_1308 mob, class_1657 player, int ticks) {
		calm = player.method_5667();
		calmUntil = mob.method_37908().method_8510() + ticks;
		pending = null;
	}
}
