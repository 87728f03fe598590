/*
 * Drives a mob through a charge attack as a goal state machine. The start check picks a living,
 * non-friendly target inside the configured distance band and in sight. The per-tick method then
 * dispatches on the current phase. Windup holds the mob in place until windupTicks pass, dash
 * pushes it along a fixed flat heading, and recover damps its motion until a chosen length has
 * elapsed. Phase, phaseTicks, target and the finished flag are shared across these calls. The stop
 * method resets them and arms the cooldown, which the start check must drain before another charge
 * can begin.
 */
package com.torrador.behavior;

import com.torrador.core.BehaviorIcons;
import com.torrador.core.OwnsAnimation;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.Fx;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * A data-driven charge attack. The mob winds up, dashes at speed in a straight
 * line, and slams into the target, knocking it back. Afterwards it recovers for a
 * while; crashing into a wall gives a longer stun.
 *
 * <p>Flow: <b>windup</b> (plant itself, telegraph) → <b>dash</b> (lock a unit
 * direction at the target and drive straight along it until contact, a wall, or a
 * timer) → <b>recover</b> (stand still, vulnerable). Velocity is set directly
 * during the dash.
 */
public final class ChargeGoal extends class_1352 implements OwnsAnimation {
	private enum Phase {
		WINDUP, DASH, RECOVER
	}

	private final class_1314 mob;
	private final PokemonView view;
	private final boolean wildOnly;
	private final double minRange;
	private final double maxRange;
	private final int windupTicks;
	private final int dashTicks;
	private final int recoverTicks;
	private final int stunTicks;
	private final double dashSpeed;
	private final float damage;
	private final double knockback;
	private final int cooldownTicks;
	private final List<String> windupAnimation;
	private final List<String> dashAnimation;
	private final List<String> recoverAnimation;

	/**
	 * Current step. Only tickWindup moves it to DASH and only beginRecover moves it to RECOVER;
	 * start and stop put it back to WINDUP.
	 */
	private Phase phase = Phase.WINDUP;
	private class_1309 target;
	private class_243 direction = class_243.field_1353;
	/**
	 * Ticks spent in the current phase. It is reset to zero at every phase change, so each phase
	 * measures its own length.
	 */
	private int phaseTicks;
	private int cooldown;
	/**
	 * Recovery length chosen when the dash ends: recoverTicks after a hit or a timeout, stunTicks
	 * after a wall crash.
	 */
	private int recoverFor;
	/** Set when the dash connects with the target. */
	private boolean hit;
	private boolean finished;

	public ChargeGoal(class_1314 mob, PokemonView view, Params params) {
		this.mob = mob;
		this.view = view;
		this.wildOnly = params.getBoolean("wildOnly", true);
		// The range bounds are clamped so the band is never empty. For example, a minRange of 10
		// with a maxRange of 8 yields a maxRange of 11.
		this.minRange = Math.max(2.0, params.getDouble("minRange", 4.0));
		this.maxRange = Math.max(this.minRange + 1.0, params.getDouble("maxRange", 14.0));
		this.windupTicks = Math.max(5, params.getInt("windupTicks", 20));
		this.dashTicks = Math.max(4, params.getInt("dashTicks", 16));
		this.recoverTicks = Math.max(10, params.getInt("recoverTicks", 30));
		// stunTicks never falls below recoverTicks, so a crash never recovers faster than a normal
		// ending.
		this.stunTicks = Math.max(this.recoverTicks, params.getInt("stunTicks", 70));
		this.dashSpeed = params.getDouble("dashSpeed", 0.75);
		this.damage = (float) params.getDouble("damage", 5.0);
		this.knockback = params.getDouble("knockback", 1.4);
		this.cooldownTicks = Math.max(20, params.getInt("cooldownTicks", 160));
		this.windupAnimation = Anim.namesFor("charge_windup", params);
		this.dashAnimation = List.of("ci_charge");
		this.recoverAnimation = List.of("ci_charge_recover");
		this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
	}

	@Override
	public boolean method_6264() {
		// Cooldown drains by 2 per call of this check, so the default 160 needs 80 calls before
		// the rest of the check runs. An odd value ends at -1, which still counts as ready.
		if (cooldown > 0) {
			cooldown -= 2;
			return false;
		}
		// Restricted to wild mobs by default.
		if (wildOnly && view.owned()) {
			return false;
		}
		if (Riding.isBusy(mob) || !mob.method_24828() || mob.method_5799()) {
			return false;
		}
		// Uses the mob's current target first, and falls back to the method_6065 result only when
		// none is set.
		class_1309 candidate = mob.method_5968();
		if (candidate == null) {
			candidate = mob.method_6065();
		}
		if (candidate == null || !candidate.method_5805() || isFriend(candidate)) {
			return false;
		}
		double distance = mob.method_5739(candidate);
		if (distance < minRange || distance > maxRange) {
			return false;
		}
		if (!mob.method_6057(candidate)) {
			return false;
		}
		target = candidate;
		return true;
	}

	@Override
	public boolean method_6266() {
		// Ends once the recover phase sets finished, or when the target is gone or dead.
		return !finished && target != null && target.method_5805();
	}

	@Override
	public boolean method_38846() {
		return true;
	}

	@Override
	public void method_6269() {
		phase = Phase.WINDUP;
		phaseTicks = 0;
		finished = false;
		hit = false;
		mob.method_5942().method_6340();
		BehaviorIcons.show(mob);
		Anim.play(mob, windupAnimation);
		mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
				class_3417.field_22257, class_3419.field_15254, 0.8F, 0.9F);
	}

	@Override
	public void method_6268() {
		phaseTicks++;
		// phaseTicks is bumped before dispatch, so the first tick of a phase sees 1.
		switch (phase) {
			case WINDUP -> tickWindup();
			case DASH -> tickDash();
			case RECOVER -> tickRecover();
		}
	}

	@Override
	public void method_6270() {
		mob.method_5728(false);
		mob.method_5942().method_6340();
		// Arms the cooldown on every stop, so the next start check waits no matter how the charge
		// ended.
		cooldown = cooldownTicks;
		finished = false;
		target = null;
		phase = Phase.WINDUP;
	}

	private void tickWindup() {
		mob.method_5942().method_6340();
		mob.method_5988().method_6226(target, 60.0F, 60.0F);
		// Zeroes horizontal velocity but keeps the vertical part, so the mob stays planted yet can
		// still fall.
		mob.method_18800(0.0, mob.method_18798().field_1351, 0.0);
		if (phaseTicks % 6 == 0 && mob.method_37908() instanceof class_3218 level) {
			Fx.dustRing(level, mob.method_23317(), mob.method_23318() + 0.1, mob.method_23321(),
					level.method_8320(mob.method_24515().method_10074()), 6, 0.6, 0.05);
		}
		if (phaseTicks < windupTicks) {
			return;
		}
		// Lock the heading: straight toward the target's position at the moment of
		// commit. It doesn't track — readable, dodgeable.
		class_243 toTarget = target.method_19538().method_1020(mob.method_19538());
		class_243 flat = new class_243(toTarget.field_1352, 0.0, toTarget.field_1350);
		// Squared length of the flat offset. A value near zero means there is no horizontal
		// heading to normalise.
		if (flat.method_1027() < 0.0001) {
			finished = true; // target directly above or below — no heading, end the goal
			return;
		}
		// Example: an offset of (3, 2, 4) flattens to (3, 0, 4) and normalises to (0.6, 0, 0.8).
		// At dashSpeed 0.75 the dash then moves 0.45 on X and 0.6 on Z per tick.
		direction = flat.method_1029();
		phase = Phase.DASH;
		phaseTicks = 0;
		mob.method_5728(true);
		Anim.play(mob, dashAnimation);
		mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
				class_3417.field_14733, class_3419.field_15254, 0.5F, 1.3F);
	}

	private void tickDash() {
		// Keep the current vertical velocity; override X/Z with the locked heading.
		mob.method_18800(direction.field_1352 * dashSpeed, mob.method_18798().field_1351,
				direction.field_1350 * dashSpeed);
		// Faces the heading. For (0.6, 0.8), atan2(-0.6, 0.8) gives about -36.9 degrees, and the
		// next two calls copy that yaw.
		mob.method_36456((float) Math.toDegrees(Math.atan2(-direction.field_1352, direction.field_1350)));
		mob.method_5636(mob.method_36454());
		mob.method_5847(mob.method_36454());

		// Connect when the slightly inflated hitbox touches the target.
		if (!hit && mob.method_5829().method_1009(0.6, 0.3, 0.6).method_994(target.method_5829())) {
			hit = true;
			impact();
			beginRecover(recoverTicks);
			return;
		}
		// Ran into a wall: crash and take the longer stun.
		if (mob.field_5976) {
			crash();
			beginRecover(stunTicks);
			return;
		}
		// Timed out without connecting: normal recovery.
		if (phaseTicks >= dashTicks) {
			beginRecover(recoverTicks);
		}
	}

	private void tickRecover() {
		mob.method_5942().method_6340();
		// Horizontal speed decays by 40% each tick, for example 0.75 to 0.45 to 0.27, while
		// vertical motion is left unchanged.
		mob.method_18799(mob.method_18798().method_18805(0.6, 1.0, 0.6));
		if (phaseTicks >= recoverFor) {
			finished = true;
		}
	}

	private void beginRecover(int ticks) {
		phase = Phase.RECOVER;
		phaseTicks = 0;
		recoverFor = ticks;
		mob.method_5728(false);
		Anim.play(mob, recoverAnimation);
	}

	private void impact() {
		// The damage source is attributed to the mob itself, using the configured damage (5 by
		// default).
		target.method_5643(mob.method_48923().method_48812(mob), damage);
		class_243 push = this.direction;
		// Passes the locked heading negated on X and Z, with the configured strength (1.4 by
		// default).
		target.method_6005(knockback, -push.field_1352, -push.field_1350);
		target.field_6037 = true;
		mob.method_37908().method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
				class_3417.field_14999, class_3419.field_15254, 1.0F, 0.8F);
	}

	private void crash() {
		mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
				class_3417.field_15152, class_3419.field_15254, 0.25F, 1.6F);
		if (mob.method_37908() instanceof class_3218 level) {
			Fx.dustBurst(level, mob.method_23317(), mob.method_23318() + 0.6, mob.method_23321(),
					class_2246.field_10566.method_9564(), 14);
		}
	}

	/**
	 * The other entity counts as a friend when its UUID equals this mob's owner, or when both are
	 * tamable and share the same non-null owner. Two ownerless tamables never match.
	 */
	private boolean isFriend(class_1309 other) {
		if (mob instanceof class_1321 tamable && tamable.method_6139() != null
				&& tamable.method_6139().equals(other.method_5667())) {
			return true;
		}
		return other instanceof class_1321 otherPet && mob instanceof class_1321 pet
				&& otherPet.method_6139() != null
				&& otherPet.method_6139().equals(pet.method_6139());
	}
}
