/*
 * Places egg blocks, sets guard mobs on a player who disturbs an egg, and drives those guards'
 * pursuit. lay() puts the egg at the first acceptable spot and initialises its block entity.
 * provoke() picks the guards: the egg's recorded parents within 48 blocks, or else up to two
 * unowned wild mobs of the parent species within 16 blocks. It records one Chase per guard in a
 * static map keyed by the guard's UUID. tick() must run regularly to steer, hit and expire those
 * chases, and clear() drops them all.
 */
package com.torrador.util;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.content.CIContent;
import com.torrador.content.PokemonEggBlockEntity;
import com.torrador.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Egg placement, parent guarding and hatch effects. */
public final class PokemonEggs {
	private PokemonEggs() {}

	/**
	 * Tries near and then five adjacent positions in array order, and takes the first that passes
	 * the state, fluid and support checks on it and the block below, the protection check and the
	 * placement itself. Returns false when none qualify or no egg block is bound.
	 */
	public static boolean lay(class_3218 level, class_2338 near, String species, String parentSpecies, String egg,
							  int hatchTicks, float guardDamage, int guardTicks, List<class_1308> parents) {
		class_2248 block = CIContent.EGG_BLOCK.get();
		if (block == null) return false;
		// Only the first parent's permissions are checked. With an empty parents list the
		// protection check is skipped.
		class_1308 layer = parents.isEmpty() ? null : parents.get(0);
		for (class_2338 pos : new class_2338[]{near, near.method_10095(), near.method_10072(), near.method_10078(),
				near.method_10067(), near.method_10084()}) {
			class_2338 below = pos.method_10074();
			if (!level.method_8320(pos).method_45474()) continue;
			if (!level.method_8316(pos).method_15769()) continue;
			if (!level.method_8320(below).method_26206(level, below, class_2350.field_11036)) continue;
			if (layer != null && !Platform.protectionAllows(level, layer, pos, block.method_9564())) continue;
			if (!level.method_8652(pos, block.method_9564(), 3)) continue;
			// init runs only when the placed position holds an egg block entity. Placement still
			// counts as success otherwise.
			if (level.method_8321(pos) instanceof PokemonEggBlockEntity b)
				b.init(species, parentSpecies, egg, hatchTicks, guardDamage, guardTicks, parents);
			level.method_8396(null, pos, class_3417.field_14634, class_3419.field_15254, 0.7f, 1.2f);
			return true;
		}
		return false;
	}

	/** Sets the egg's living parents nearby, or failing that up to two wild mobs of the parent
	 *  species near the egg, on the offending player. */
	public static void provoke(class_3218 level, class_2338 pos, PokemonEggBlockEntity egg, class_1657 offender, boolean stolen) {
		// Returns early for offenders excluded by method_7325, the same test tick() uses to end a
		// chase.
		if (offender.method_7325()) return;
		List<class_1308> guards = new ArrayList<>();
		// Still attached: the parents it was laid under.
		for (UUID id : egg.parents()) {
			class_1297 e = level.method_14190(id);
			// Compares squared distances, so 48 * 48 = 2304 means within 48 blocks of the egg's
			// centre.
			if (e instanceof class_1308 m && m.method_5805() && m.method_5707(pos.method_46558()) < 48 * 48)
				guards.add(m);
		}
		// Otherwise: wild mobs of the parent species near the egg.
		if (guards.isEmpty() && !egg.parentSpecies().isEmpty() && !egg.parents().isEmpty()) {
			String wanted = CobblemonBridge.normalise(egg.parentSpecies());
			for (class_1308 m : level.method_8390(class_1308.class, new class_238(pos).method_1014(16),
					m -> m.method_5805() && CobblemonBridge.isPokemon(m) && !CobblemonBridge.isOwned(m)
						&& CobblemonBridge.speciesIds(m).contains(wanted))) {
				guards.add(m);
				if (guards.size() >= 2) break;
			}
		}
		if (guards.isEmpty()) return;
		// A stolen egg uses the full guardTicks, any other provocation half of it. For example,
		// guardTicks 600 at game time 1000 gives until 1600 when stolen and 1300 otherwise.
		// Integer division turns 601 into 300.
		long until = level.method_8510() + (stolen ? egg.guardTicks() : egg.guardTicks() / 2);
		for (class_1308 g : guards) {
			Chase current = CHASES.get(g.method_5667());
			// A guard already chasing another player gets a new Chase with this egg's damage. For
			// the same player only until is extended to the later value, and repath and
			// hitCooldown are kept.
			boolean fresh = current == null || !current.player.equals(offender.method_5667());
			if (fresh) CHASES.put(g.method_5667(), new Chase(level.method_27983(), offender.method_5667(), egg.guardDamage(), until));
			else current.until = Math.max(current.until, until);
			Targets.set(g, offender);
			// The animation and sound play only when a chase starts, while the particles show on
			// every provocation.
			if (fresh) {
				Anim.play(g, "ci_defend");
				level.method_43128(null, g.method_23317(), g.method_23318(), g.method_23321(),
					class_3417.field_14937, class_3419.field_15254, 0.8f, 1.0f);
			}
			level.method_14199(class_2398.field_11231, g.method_23317(), g.method_23318() + g.method_17682() + 0.3,
				g.method_23321(), 3, 0.3, 0.1, 0.3, 0.0);
		}
	}

	/** Called when the egg hatches: a few particles above the egg. */
	public static void hatched(class_3218 level, class_2338 pos, class_1308 baby) {
		// Particles are centred on the block, 0.8 above its base.
		level.method_14199(class_2398.field_11201, pos.method_10263() + 0.5, pos.method_10264() + 0.8,
			pos.method_10260() + 0.5, 4, 0.3, 0.2, 0.3, 0.02);
	}

	// ---- guard chases -------------------------------------------------------------------------

	private static final class Chase {
		final class_5321<class_1937> dimension;
		final UUID player;
		final float damage;
		long until;
		int repath;
		int hitCooldown;
		Chase(class_5321<class_1937> dimension, UUID player, float damage, long until) {
			this.dimension = dimension; this.player = player; this.damage = damage; this.until = until;
		}
	}
	private static final Map<UUID, Chase> CHASES = new HashMap<>();

	/**
	 * For each chase, finds the guard and player in the stored dimension. The chase ends when
	 * either is missing or dead, the player fails method_7325, the game time is past until, they
	 * are more than 32 blocks apart (squared 1024), or the guard is busy riding. Otherwise the
	 * guard looks at the player, repaths every 10 ticks at speed 1.35 and swings at most once
	 * every 20 ticks when in reach.
	 */
	public static void tick() {
		if (CHASES.isEmpty()) return;
		MinecraftServer server = Platform.currentServer();
		if (server == null) return;
		var it = CHASES.entrySet().iterator();
		while (it.hasNext()) {
			var entry = it.next();
			Chase chase = entry.getValue();
			class_3218 level = server.method_3847(chase.dimension);
			class_1297 e = level == null ? null : level.method_14190(entry.getKey());
			class_1657 target = level == null ? null : level.method_18470(chase.player);
			if (!(e instanceof class_1308 guard) || !guard.method_5805()
					|| target == null || !target.method_5805() || target.method_7325()
					|| level.method_8510() > chase.until
					|| guard.method_5858(target) > 1024 || Riding.isBusy(guard)) {
				// The guard's target is cleared only if it still points at this player, so a
				// target set elsewhere is kept.
				if (e instanceof class_1308 g && g.method_5968() == target) Targets.clear(g);
				it.remove();
				continue;
			}
			guard.method_5988().method_6226(target, 40, 40);
			if (--chase.repath <= 0) {
				chase.repath = 10;
				guard.method_5942().method_6335(target, 1.35);
			}
			if (chase.hitCooldown > 0) chase.hitCooldown--;
			// Reach grows with the guard's width. A width of 1.0 gives 0.5 + 1.6 = 2.1, which is
			// compared squared (4.41) with the squared distance.
			double reach = guard.method_17681() * 0.5 + 1.6;
			if (chase.hitCooldown == 0 && guard.method_5858(target) <= reach * reach) {
				chase.hitCooldown = 20;
				Anim.play(guard, "physical");
				// Knockback with strength 0.4 along the guard-minus-target offsets applies only if
				// the damage call succeeds. The hit sound plays on every swing regardless.
				if (chase.damage > 0 && !target.method_7337()
						&& target.method_5643(level.method_48963().method_48812(guard), chase.damage)) {
					double dx = guard.method_23317() - target.method_23317();
					double dz = guard.method_23321() - target.method_23321();
					target.method_6005(0.4, dx, dz);
				}
				level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
					class_3417.field_14625, class_3419.field_15251, 0.8f, 1.2f);
			}
		}
	}

	/**
	 * Drops every chase without clearing the guards' current targets.
	 */
	public static void clear() { CHASES.clear(); }
}
