package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Friendship;
import com.torrador.util.Players;
import com.torrador.util.ProximityFear;
import com.torrador.util.Riding;
import com.torrador.util.Sprint;

import java.util.EnumSet;

import net.minecraft.class_1314;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5532;

/**
 * A Pokemon flees from the nearest player.
 *
 * <p>When a player within {@code triggerRange} passes the proximity check and the Pokemon is not
 * calm around them, it sprints at {@code speed} (plus {@code speedBonus}) to a retreat point away
 * from the player. Once the retreat point is reached with the player still within
 * {@code triggerRange}, it may teleport up to {@code teleportRange} away if {@code teleport} is on,
 * after which {@code teleportCooldownTicks} must pass before the next teleport.
 */
public final class FleeFromPlayerGoal extends class_1352 {
	private static final int TELEPORT_TRIES = 16; // random spots tried; the first valid one is used

	private final class_1314 mob;
	private final PokemonView view;

	private final double triggerRange;
	private final ProximityFear proximity = new ProximityFear();
	private final int approachConfirmTicks;
	private final double immediateRange;
	private final double speed;
	private final double speedBonus;
	private final boolean teleport;
	private final double teleportRange;
	private final int teleportCooldownTicks;
	private final boolean wildOnly;

	private class_1657 threat;
	private class_243 escape;
	private int teleportTimer;

	public FleeFromPlayerGoal(class_1314 mob, PokemonView view, Params params) {
		this.mob = mob;
		this.view = view;
		this.triggerRange = params.getDouble("triggerRange", 8.0);
		this.approachConfirmTicks = Math.max(0, params.getInt("approachConfirmTicks", 20));
		this.immediateRange = params.getDouble("immediateRange", 2.0);
		this.speed = params.getDouble("speed", 1.35);
		this.speedBonus = params.getDouble("speedBonus", 0.6);
		this.teleport = params.getBoolean("teleport", true);
		this.teleportRange = params.getDouble("teleportRange", 24.0);
		this.teleportCooldownTicks = Math.max(0, params.getInt("teleportCooldownTicks", 200));
		this.wildOnly = params.getBoolean("wildOnly", true);
		this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
	}

	public boolean method_6264() {
		// The cooldown also drains here, so it keeps counting down between runs and not only while
		// fleeing.
		if (this.teleportTimer > 0) {
			this.teleportTimer--;
		}
		if (this.wildOnly && this.view.owned()) return false;
		if (Riding.isBusy(this.mob)) return false;

		this.threat = Players.nearest(this.mob, this.triggerRange);
		if (this.threat != null && Friendship.calmAround(this.mob, this.threat)) return false;
		if (!this.proximity.test(this.mob, this.threat, this.approachConfirmTicks,
				this.immediateRange, 3.0, false)) return false;
		// Need somewhere to flee to: either a retreat point or a teleport that is off cooldown.
		return findEscape() || canTeleportNow();
	}

	public boolean method_6266() {
		if (this.threat == null || !this.threat.method_5805()) return false;
		// Keep going while a path is still being followed, or while the threat is still close.
		return !this.mob.method_5942().method_6357() || this.threatIsClose();
	}

	public void method_6269() {
		BehaviorIcons.show(this.mob);
		Sprint.begin(this.mob);
		// escape is null when the goal started only because a teleport was ready; navigation then
		// stays idle, so the first tick goes straight to the teleport check.
		if (this.escape != null) {
			this.mob.method_5942().method_6337(this.escape.field_1352, this.escape.field_1351, this.escape.field_1350,
					Sprint.nav(this.mob, this.runSpeed()));
		}
	}

	public void method_6268() {
		if (this.teleportTimer > 0) {
			this.teleportTimer--;
		}
		if (this.threat == null) return;
		// Still on the way: keep the sprint going.
		if (!this.mob.method_5942().method_6357()) {
			Sprint.refresh(this.mob, this.runSpeed());
			return;
		}
		// Path finished: teleport away if the threat is still close, else pick a new retreat point.
		if (this.threatIsClose() && this.canTeleportNow() && this.tryTeleport()) return;
		if (this.findEscape()) {
			this.mob.method_5942().method_6337(this.escape.field_1352, this.escape.field_1351, this.escape.field_1350,
					Sprint.nav(this.mob, this.runSpeed()));
		}
	}

	private double runSpeed() {
		return Sprint.speed(this.mob, this.speed, this.speedBonus);
	}

	public void method_6270() {
		if (this.threat != null) {
			// This must run before threat is cleared below.
			this.proximity.rest(this.mob, this.threat, 200);
		}
		Sprint.end(this.mob);
		this.threat = null;
		this.escape = null;
		// Drops any leftover retreat path so the mob does not keep running after the goal ends.
		this.mob.method_5942().method_6340();
	}

	/** Whether the threat is within trigger range. */
	private boolean threatIsClose() {
		return this.threat != null && this.mob.method_5858(this.threat) <= this.triggerRange * this.triggerRange;
	}

	private boolean canTeleportNow() {
		return this.teleport && this.teleportTimer <= 0;
	}

	/** Finds a {@link class_5532} point away from the threat to path to. */
	private boolean findEscape() {
		if (!this.proximity.test(this.mob, this.threat, this.approachConfirmTicks,
				this.immediateRange, 3.0, false)) return false;
		// Searches up to 16 blocks out and 7 up or down, away from the player's position.
		class_243 target = class_5532.method_31511(this.mob, 16, 7, this.threat.method_19538());
		if (target == null) return false;
		// Only accept a point at least as far from the threat as we are (never flee toward him).
		if (this.threat.method_5707(target) < this.threat.method_5858(this.mob)) return false;
		this.escape = target;
		return true;
	}

	/** Teleports to a random surface spot between {@code triggerRange + 8} and {@code teleportRange} away. */
	private boolean tryTeleport() {
		class_1937 level = this.mob.method_37908();
		// The ring is measured from the mob, not the threat. With the defaults it runs from 8 + 8
		// = 16 to 24 blocks. If teleportRange is not above minDist, the ring is forced to 1 block
		// wide.
		double minDist = this.triggerRange + 8.0;
		double maxDist = Math.max(minDist + 1.0, this.teleportRange);
		for (int i = 0; i < TELEPORT_TRIES; i++) {
			double angle = this.mob.method_6051().method_43058() * Math.PI * 2.0;
			double dist = minDist + this.mob.method_6051().method_43058() * (maxDist - minDist);
			double x = this.mob.method_23317() + Math.cos(angle) * dist;
			double z = this.mob.method_23321() + Math.sin(angle) * dist;
			// The heightmap gives the surface of the column whatever the mob's y, and the landing
			// y is that surface.
			class_2338 ground = level.method_8598(class_2902.class_2903.field_13203,
					class_2338.method_49637(x, this.mob.method_23318(), z));
			// Skip unloaded columns and spots whose block below holds fluid, so it never lands on
			// a water or lava surface.
			if (!level.method_22340(ground)
					|| !level.method_8316(ground.method_10074()).method_15769()) {
				continue;
			}
			double y = ground.method_10264();
			// The mob's box, moved by the same offset, must be free of collisions at the landing
			// spot.
			if (!level.method_8587(this.mob,
					this.mob.method_5829().method_989(
							x - this.mob.method_23317(), y - this.mob.method_23318(), z - this.mob.method_23321()))) {
				continue;
			}
			// Effects at the old spot, then at the new one.
			this.spawnTeleportFx();
			// Stop the path first so the mob does not walk the old retreat route from its new
			// position.
			this.mob.method_5942().method_6340();
			this.mob.method_5859(x, y, z);
			this.spawnTeleportFx();
			// The cooldown starts only on success; failed tries leave a teleport available on the
			// next tick.
			this.teleportTimer = this.teleportCooldownTicks;
			return true;
		}
		return false;
	}

	private void spawnTeleportFx() {
		class_1937 level = this.mob.method_37908();
		// Particles need a server level, while the sound call below runs on either side.
		if (level instanceof class_3218 serverLevel) {
			serverLevel.method_14199(class_2398.field_11214,
					this.mob.method_23317(), this.mob.method_23318() + this.mob.method_17682() * 0.5, this.mob.method_23321(),
					32, 0.4, 0.5, 0.4, 0.15);
		}
		level.method_43128(null, this.mob.method_23317(), this.mob.method_23318(), this.mob.method_23321(),
				class_3417.field_14879, class_3419.field_15254, 0.8F, 1.2F);
	}
}
