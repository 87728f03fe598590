package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Friendship;
import com.torrador.util.PlayerDisguises;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;

/**
 * A wild Pokemon randomly follows a nearby player for a while.
 *
 * <p>Every {@code checkIntervalTicks} it rolls against {@code chance} for the nearest player within
 * {@code range} (skipped if the player sprints and {@code scaredBySprint} is set). Holding food in
 * either hand multiplies the chance by {@code foodBoost}. On success it follows at {@code speed}
 * for between {@code minTicks} and {@code maxTicks}.
 *
 * <p><b>Temptation mode.</b> If {@code favoriteFood} is set, a player within {@code temptRange}
 * holding one may lure it (rolled against {@code temptChance}). It keeps following while the food is
 * held, and for {@code temptGraceTicks} after it is put away, up to {@code temptMaxTicks}.
 *
 * <p>A player disguise takes precedence over both: the disguised copy follows the player it copies
 * at {@code mimicSpeed}, with no cooldown and no behavior icon.
 */
public final class FollowPlayerGoal extends class_1352 {
	private final class_1314 mob;
	private final PokemonView view;

	private final boolean wildOnly;
	private final double range;
	private final double stopDistance;
	private final double giveUpDistance;
	private final int checkIntervalTicks;
	private final double chance;
	private final double foodBoost;
	private final int minTicks;
	private final int maxTicks;
	private final int cooldownTicks;
	private final double speed;
	private final boolean scaredBySprint;
	private final int repathTicks;

	/** Favourite food (item ids) — a player holding one may lure a follow. */
	private final List<String> favoriteFood;
	private final double temptRange;
	private final double temptChance;
	private final int temptMaxTicks;
	private final int temptGraceTicks;
	/** Pre-parsed {@link #favoriteFood}, built once in the constructor. */
	private final Friendship.FoodSpec foodSpec;
	/** Start checks between the temptation scans. */
	private final int temptCheckEvaluations;

	/** Navigation speed while following the copied player. */
	private final double mimicSpeed;
	/** Stop distance while following the copied player. */
	private final double mimicStopDistance;

	private WeakReference<class_1657> followed = new WeakReference<>(null);
	private int checkTimer;
	private int cooldown;
	private int ticks;
	private int duration;
	private int repathTimer;
	/** Whether the current follow is the disguise follow (no cooldown, no behavior icon). */
	private boolean mimic;
	/** Whether the current follow is the temptation mode (drives exit + grace + re-check). */
	private boolean tempting;
	/** Ticks left after the food is put away; refilled while the player holds the food. */
	private int graceTicks;
	/** Start checks until the next temptation scan. */
	private int temptTimer;

	public FollowPlayerGoal(class_1314 mob, PokemonView view, Params params) {
		this.mob = mob;
		this.view = view;

		this.wildOnly = params.getBoolean("wildOnly", true);
		this.range = Math.max(4.0, params.getDouble("range", 12.0));
		this.stopDistance = Math.max(1.5, params.getDouble("stopDistance", 3.0));
		this.giveUpDistance = Math.max(this.range, params.getDouble("giveUpDistance", 24.0));
		this.checkIntervalTicks = Math.max(20, params.getInt("checkIntervalTicks", 100));
		this.chance = params.getDouble("chance", 0.08);
		this.foodBoost = Math.max(1.0, params.getDouble("foodBoost", 3.0));
		this.minTicks = Math.max(40, params.getInt("minTicks", 200));
		this.maxTicks = Math.max(this.minTicks, params.getInt("maxTicks", 500));
		this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 1200));
		this.speed = params.getDouble("speed", 1.10);
		this.scaredBySprint = params.getBoolean("scaredBySprint", true);
		this.repathTicks = Math.max(5, params.getInt("repathTicks", 10));

		this.favoriteFood = params.getStringList("favoriteFood");
		this.temptRange = Math.max(2.0, params.getDouble("temptRange", 10.0));
		this.temptChance = params.getDouble("temptChance", 0.60);
		this.temptMaxTicks = Math.max(100, params.getInt("temptMaxTicks", 2400));
		this.temptGraceTicks = Math.max(0, params.getInt("temptGraceTicks", 40));
		this.foodSpec = new Friendship.FoodSpec(this.favoriteFood);
		this.temptCheckEvaluations = Math.max(1, params.getInt("temptCheckEvaluations", 5));

		this.mimicSpeed = params.getDouble("mimicSpeed", 1.25);
		this.mimicStopDistance = Math.max(1.0, params.getDouble("mimicStopDistance", 2.0));
		this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
	}

	public boolean method_6264() {
		// A disguised copy always follows the player it copies, ignoring cooldown and ownership.
		class_1657 egger = PlayerDisguises.of(this.mob);
		if (egger != null) {
			if (Riding.isBusy(this.mob)) return false;
			this.followed = new WeakReference<>(egger);
			this.tempting = false;
			this.mimic = true;
			return true;
		}

		if (this.cooldown > 0) {
			// Counts down two per check, so the default 1200 lasts 600 checks.
			this.cooldown -= 2;
			return false;
		}
		if (this.wildOnly && this.view.owned()) return false;
		if (Riding.isBusy(this.mob) || this.mob.method_5968() != null) return false;
		// Any remembered attacker blocks a new follow.
		if (this.mob.method_6065() != null) return false;

		// Temptation mode: a player holding the favourite food may lure it.
		if (!this.favoriteFood.isEmpty() && --this.temptTimer <= 0) {
			// A tempter is scanned for only every temptCheckEvaluations checks (default 5), and
			// the tempt path skips the random-roll timer below.
			this.temptTimer = this.temptCheckEvaluations;
			class_1657 tempter = this.nearestTempter();
			if (tempter != null && this.mob.method_6051().method_43058() < this.temptChance) {
				this.tempting = true;
				this.followed = new WeakReference<>(tempter);
				// mimic is false here, since stop clears it, so this runs as a temptation.
				return true;
			}
		}

		// Random follow — throttled roll on the nearest in-radius player.
		if (--this.checkTimer > 0) return false;
		// With the default interval of 100, the next roll comes after 50 to 59 checks.
		this.checkTimer = this.checkIntervalTicks / 2 + this.mob.method_6051().method_43048(10);
		this.tempting = false;

		class_1657 player = Players.nearest(this.mob, this.range);
		if (player == null) return false;
		if (this.scaredBySprint && player.method_5624()) return false; // shy — won't follow a sprinter
		// Food in either hand multiplies the odds: 0.08 × 3 = 0.24. foodBoost is at least 1, so
		// food never lowers them, and odds at or above 1 always pass.
		double odds = this.chance
				* (player.method_6047().method_19267() || player.method_6079().method_19267() ? this.foodBoost : 1.0);
		if (this.mob.method_6051().method_43058() >= odds) return false;

		this.followed = new WeakReference<>(player);
		return true;
	}

	public boolean method_6266() {
		class_1657 player = this.followed.get();
		if (player == null || !Players.isValid(player)) return false;
		// Player dimension/world mismatch cancels the follow.
		if (player.method_37908() != this.mob.method_37908()) return false;

		if (this.mimic) {
			// Keep following while the disguise still copies this player and it is within 64 blocks.
			return PlayerDisguises.of(this.mob) == player
					&& !Riding.isBusy(this.mob)
					&& this.mob.method_5858(player) <= 64.0 * 64.0;
		}
		// Stop if the mob has a target or was just hurt.
		if (this.mob.method_5968() != null || this.mob.field_6235 > 0) return false;
		if (Riding.isBusy(this.mob)) return false;

		if (this.tempting) {
			// Lured while the player holds the food; once it is put away the grace runs out and the
			// follow ends. Also ends on temptMaxTicks or once the player is too far away.
			if (this.holdsFavorite(player)) {
				// Grace is refilled on every check while the food is held and drains one per check
				// once it is not. With temptGraceTicks 0, the follow ends on the first check
				// without food.
				this.graceTicks = this.temptGraceTicks;
			} else if (--this.graceTicks <= 0) {
				return false;
			}
			// ticks grows in tick, so temptMaxTicks caps the whole lure even while the food is
			// held.
			return this.ticks < this.temptMaxTicks && this.mob.method_5858(player) <= sqr(this.giveUpDistance);
		}

		if (this.ticks >= this.duration) return false;
		// A player sprinting close by scares it off.
		if (this.scaredBySprint && player.method_5624() && this.mob.method_5858(player) < 36.0) return false;
		// Give up once the player is beyond giveUpDistance.
		return this.mob.method_5858(player) <= sqr(this.giveUpDistance);
	}

	public boolean method_38846() {
		return true;
	}

	public void method_6269() {
		this.ticks = 0;
		this.repathTimer = 0;
		// maxTicks ≥ minTicks keeps the bound at least 1, and the defaults give 200 to 500 ticks.
		// Only the random follow reads duration.
		this.duration = this.minTicks + this.mob.method_6051().method_43048(this.maxTicks - this.minTicks + 1);
		// Starting with full grace means a tempter who lowers the food at once still gets the
		// grace window.
		this.graceTicks = this.temptGraceTicks;
		if (!this.mimic) BehaviorIcons.show(this.mob);
	}

	public void method_6268() {
		this.ticks++;
		class_1657 player = this.followed.get();
		if (player == null) return;

		this.mob.method_5988().method_6226(player, 30.0F, 30.0F);
		double stop = this.mimic ? this.mimicStopDistance : this.stopDistance;
		// Inside the stop distance it only watches the player.
		if (this.mob.method_5858(player) <= sqr(stop)) {
			this.mob.method_5942().method_6340();
			return;
		}
		if (--this.repathTimer <= 0) {
			this.repathTimer = this.repathTicks;
			this.mob.method_5942().method_6335(player, this.mimic ? this.mimicSpeed : this.speed);
		}
	}

	/** The player holds the favourite food. */
	private boolean holdsFavorite(class_1657 player) {
		return this.foodSpec.heldBy(player);
	}

	/** The nearest valid player holding the favourite food within {@link #temptRange}, or null. */
	private class_1657 nearestTempter() {
		class_1657 best = null;
		double bestSqr = sqr(this.temptRange);
		for (class_1657 player : this.mob.method_37908().method_18456()) {
			if (!Players.isValid(player) || !this.holdsFavorite(player)) continue;
			double distSqr = player.method_5858(this.mob);
			// Starting bestSqr at temptRange squared limits the search to that range; an equal
			// distance replaces the earlier pick.
			if (distSqr > bestSqr) continue;
			best = player;
			bestSqr = distSqr;
		}
		return best;
	}

	public void method_6270() {
		this.mob.method_5942().method_6340();
		this.followed = new WeakReference<>(null);
		// No cooldown after a disguise follow.
		this.cooldown = this.mimic ? 0
				// A temptation ends with a shorter cooldown, capped at 100 ticks.
				: this.tempting ? Math.min(this.cooldownTicks, 100)
				: this.cooldownTicks;
		this.mimic = false;
		this.tempting = false;
		// Half an interval must pass, after any cooldown, before the next random roll.
		this.checkTimer = this.checkIntervalTicks / 2;
		this.ticks = 0;
	}

	private static double sqr(double v) {
		return v * v;
	}
}
