package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Allies;
import com.torrador.util.Riding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_243;

/**
 * Group members march in single file.
 *
 * <p>Each member collects nearby allies of {@code groupSpecies} within {@code range} and orders
 * them, itself included, by UUID. The entity just before it in that order is its predecessor; it
 * walks to the spot {@code spacing} blocks behind the predecessor's facing. The first in the order
 * (and a lone member) has no predecessor and does not run this goal.
 */
public final class FormationGoal extends class_1352 {
	/** Arrive-range for considering the target spot reached. */
	private static final double ARRIVE_RANGE = 1.2;
	private static final int REPATH_INTERVAL_TICKS = 20;

	private final class_1308 mob;
	private final PokemonView view;
	private final Set<String> groupSpecies;

	private final double range;
	private final double spacing;
	private final double speed;
	private final int maxAllies;
	private final int scanIntervalTicks;
	private final boolean wildOnly;

	/** The entity directly ahead of this mob in the line. */
	private class_1308 predecessor;
	private int repathTimer;

	public FormationGoal(class_1308 mob, PokemonView view, Params params, Set<String> groupSpecies) {
		this.mob = mob;
		this.view = view;
		this.groupSpecies = groupSpecies;

		this.range = params.getDouble("range", 16.0);
		this.spacing = Math.max(0.5, params.getDouble("spacing", 1.5));
		this.speed = params.getDouble("speed", 1.0);
		this.maxAllies = Math.max(1, params.getInt("maxAllies", 12));
		this.scanIntervalTicks = Math.max(1, params.getInt("scanIntervalTicks", 20));
		this.wildOnly = params.getBoolean("wildOnly", true);

		this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
	}

	public boolean method_6264() {
		if (this.wildOnly && this.view.owned()) return false;
		if (Riding.isBusy(this.mob) || this.mob.method_5968() != null) return false;

		class_1308 found = this.findPredecessor();
		if (found == null) return false;
		this.predecessor = found;
		return true;
	}

	public boolean method_6266() {
		if (Riding.isBusy(this.mob) || this.mob.method_5968() != null) return false;
		if (this.predecessor == null || !this.predecessor.method_5805()) return false;
		// Periodically recompute the predecessor; stop if there is none anymore.
		if (Allies.shouldScan(this.mob, this.scanIntervalTicks)) {
			class_1308 found = this.findPredecessor();
			if (found == null) return false;
			this.predecessor = found;
		}
		return true;
	}

	public void method_6269() {
		// Zero makes the first tick path at once.
		this.repathTimer = 0;
	}

	public void method_6270() {
		this.predecessor = null;
		this.repathTimer = 0;
		this.mob.method_5942().method_6340();
	}

	/**
	 * predecessor is set and alive here, because canStart sets it and the continue check ends the
	 * goal without one.
	 */
	public void method_6268() {
		// Spot spacing blocks behind the predecessor, opposite its facing.
		class_243 behind = class_243.method_1030(0.0F, this.predecessor.method_36454()).method_22882().method_1029();
		class_243 spot = this.predecessor.method_19538().method_1019(behind.method_1021(this.spacing));

		// Within 1.2 blocks it halts and leaves the repath timer as is.
		if (this.mob.method_19538().method_1025(spot) <= ARRIVE_RANGE * ARRIVE_RANGE) {
			this.mob.method_5942().method_6340();
			return;
		}
		// While not arrived, it repaths on every 21st call.
		if (this.repathTimer > 0) {
			this.repathTimer--;
			return;
		}
		this.repathTimer = REPATH_INTERVAL_TICKS;
		this.mob.method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, this.speed);
	}

	/** The entity directly ahead of this mob in its group chain, or null if it leads. */
	private class_1308 findPredecessor() {
		List<class_1308> allies = Allies.nearby(this.mob, this.range, this.groupSpecies, this.maxAllies);
		// No allies in range means a lone member, which leads.
		if (allies.isEmpty()) return null;

		// Stable canonical ordering: the chain is whoever lines up in UUID order within
		// range, so every member independently agrees on the same line.
		List<class_1308> ordered = new ArrayList<>(allies);
		ordered.add(this.mob);
		ordered.sort(Comparator.comparing(class_1297::method_5667));
		// Example: with UUID order A < B < C, B walks behind A and C behind B. A gets index 0 and
		// returns null, so it never runs this goal.
		int index = ordered.indexOf(this.mob);
		return index <= 0 ? null : ordered.get(index - 1);
	}
}
