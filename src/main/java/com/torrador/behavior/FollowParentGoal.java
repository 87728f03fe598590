package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Allies;
import com.torrador.util.Anim;
import com.torrador.util.Family;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * A wild cub follows the nearest adult of its family, and hides behind it when threatened.
 *
 * <p>The cub periodically searches within {@code followRange} for an adult that guards it. It
 * starts following when the adult is farther than {@code minDistance} or a threat is present, and
 * stops moving once within {@code closeDistance}. If the cub's attacker or a player within
 * {@code hideRange} is present, it plays the {@code ci_hide_behind} animation and moves to the far
 * side of the adult from the threat, facing the threat.
 */
public final class FollowParentGoal extends class_1352 {
	private final class_1314 mob;
	private final PokemonView view;
	private final Family family;
	private final boolean wildOnly;
	private final double followRange;
	private final double minDistance;
	private final double closeDistance;
	private final double hideRange;
	private final double hideDistance;
	private final boolean hideBehind;
	private final int scanIntervalTicks;
	private final int maxTicks;
	private final int cooldownTicks;
	private final double speed;

	private WeakReference<class_1308> parent = new WeakReference<>(null);
	private int scanTimer;
	private int cooldown;
	private int ticks;
	private int repathTimer;
	private boolean hiding;

	public FollowParentGoal(class_1314 mob, PokemonView view, Params params) {
		this.mob = mob;
		this.view = view;
		this.family = Family.of(params);
		this.wildOnly = params.getBoolean("wildOnly", true);
		this.followRange = Math.max(4.0, params.getDouble("followRange", 16.0));
		this.minDistance = Math.max(2.0, params.getDouble("minDistance", 4.0));
		this.closeDistance = Math.max(1.5, params.getDouble("closeDistance", 2.5));
		this.hideRange = Math.max(2.0, params.getDouble("hideRange", 8.0));
		this.hideDistance = Math.max(1.0, params.getDouble("hideDistance", 1.6));
		this.hideBehind = params.getBoolean("hideBehind", true);
		this.scanIntervalTicks = Math.max(10, params.getInt("scanIntervalTicks", 40));
		this.maxTicks = Math.max(60, params.getInt("maxTicks", 600));
		this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 100));
		this.speed = params.getDouble("speed", 1.05);
		this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
	}

	@Override
	public boolean method_6264() {
		if (this.cooldown > 0) {
			// Counts down two per check, so the default 100 lasts 50 checks. The scan timer is
			// frozen while cooling down.
			this.cooldown -= 2;
			return false;
		}
		if (--this.scanTimer > 0) return false;
		// The next scan comes after half the interval plus 0 to 4 checks (20 to 24 with the
		// default 40), which spreads cubs' scans apart.
		this.scanTimer = this.scanIntervalTicks / 2 + this.mob.method_6051().method_43048(5);
		if (this.wildOnly && this.view.owned()) return false;
		if (Riding.isBusy(this.mob) || this.mob.method_5968() != null) return false;
		if (!this.family.isCub(this.mob)) return false;

		List<class_1308> allies = Allies.nearby(
				this.mob, this.followRange, this.family.searchIds(this.mob), 8);
		class_1308 best = null;
		double bestSqr = Double.MAX_VALUE;
		for (class_1308 a : allies) {
			// Only adults that guard this cub count, and the nearest of them wins.
			if (!this.family.guards(a, this.mob)) continue;
			double d = a.method_5858(this.mob);
			if (d < bestSqr) {
				bestSqr = d;
				best = a;
			}
		}
		if (best == null) return false;

		// Only move if there's a threat to hide from or the adult is beyond minDistance.
		boolean threatened = this.threat(best) != null;
		// A threat starts the follow even when the adult is already close.
		if (!threatened && bestSqr <= this.minDistance * this.minDistance) return false;

		// Held weakly so the goal does not keep the adult reachable; a cleared reference ends the
		// goal.
		this.parent = new WeakReference<>(best);
		return true;
	}

	@Override
	public boolean method_6266() {
		class_1308 parent = this.parent.get();
		if (parent == null || !parent.method_5805()) return false;
		if (Riding.isBusy(this.mob) || this.mob.method_5968() != null) return false;
		// maxTicks is at least 60. With the default followRange of 16, the range check below gives
		// up beyond 24 blocks.
		if (this.ticks >= this.maxTicks) return false;
		// Stop once the adult is farther than 1.5 times the follow range.
		return parent.method_5858(this.mob) <= (this.followRange * 1.5) * (this.followRange * 1.5);
	}

	@Override
	public boolean method_38846() {
		// Ticks every game tick, so ticks and the repath counter count game ticks.
		return true;
	}

	@Override
	public void method_6269() {
		this.ticks = 0;
		// Zero makes the first tick path at once.
		this.repathTimer = 0;
		this.hiding = false;
		BehaviorIcons.show(this.mob);
	}

	@Override
	public void method_6268() {
		this.ticks++;
		class_1308 parent = this.parent.get();
		if (parent == null) return;

		// Threat takes priority: hide on the far side of the adult from the threat.
		class_1309 threat = this.hideBehind ? this.threat(parent) : null;
		if (threat != null) {
			// The animation plays once per hiding spell; the flag is cleared when the threat goes,
			// so it replays next time.
			if (!this.hiding) {
				this.hiding = true;
				Anim.play(this.mob, "ci_hide_behind");
			}
			class_243 ap = parent.method_19538();
			class_243 tp = threat.method_19538();
			class_243 away = ap.method_1020(tp); // threat -> adult
			class_243 flat = new class_243(away.field_1352, 0.0, away.field_1350);
			// A threat straight above or below the adult gives no horizontal direction, so the cub
			// targets the adult's own spot. Example: adult at (0,64,0), threat at (4,64,0),
			// hideDistance 1.6 gives the spot (-1.6,64,0).
			class_243 spot = flat.method_1027() < 1.0e-4
					? ap
					: ap.method_1019(flat.method_1029().method_1021(this.hideDistance));
			this.mob.method_5988().method_6226(threat, 30.0F, 30.0F);
			// Within 1 block of the spot the cub stops; otherwise it repaths every 8 ticks at 1.3
			// times speed.
			if (this.mob.method_19538().method_1025(spot) > 1.0) {
				if (--this.repathTimer <= 0) {
					this.repathTimer = 8;
					this.mob.method_5942().method_6337(spot.field_1352, spot.field_1351, spot.field_1350, this.speed * 1.3);
				}
			} else {
				this.mob.method_5942().method_6340();
			}
			return;
		}
		this.hiding = false;

		if (parent.method_5858(this.mob) <= this.closeDistance * this.closeDistance) {
			this.mob.method_5942().method_6340();
			this.mob.method_5988().method_6226(parent, 30.0F, 30.0F);
			return;
		}
		if (--this.repathTimer <= 0) {
			this.repathTimer = 10;
			this.mob.method_5942().method_6335(parent, this.speed);
		}
	}

	@Override
	public void method_6270() {
		this.mob.method_5942().method_6340();
		this.parent = new WeakReference<>(null);
		this.cooldown = this.cooldownTicks;
		this.ticks = 0;
		this.hiding = false;
	}

	/** The threatening entity: last attacker, or else the nearest in-radius player. */
	private class_1309 threat(class_1308 parent) {
		class_1309 attacker = this.mob.method_6065();
		// The adult is never its own threat, even if it was the attacker.
		if (attacker != null && attacker.method_5805() && attacker != parent) return attacker;
		class_1657 player = Players.nearest(this.mob, this.hideRange);
		if (player != null) return player;
		return null;
	}
}
