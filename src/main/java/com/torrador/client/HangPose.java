/*
 * Each client tick, HangPose finds which players in the loaded world are hanging and starts or
 * stops their pose through HangPoseAnimator. A player counts as hanging when riding a stand entity
 * that passes two flag checks and has a cobblemon:pokemon entity in a box reaching above it.
 * HANGING remembers whose pose was started, so stop is only sent to those players. init must run
 * first; if playerAnimator is absent or registration throws, available stays false and every tick
 * returns at once.
 */
package com.torrador.client;

import com.torrador.TorraDor;
import com.torrador.platform.Platform;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_7923;

/** Client orchestration for custom hanging-player poses. */
public final class HangPose {
	private static final String PLAYER_ANIMATOR = "playeranimator";
	private static final String POKEMON_TYPE = "cobblemon:pokemon";
	/**
	 * UUIDs of players whose pose was started; an id leaves this set exactly when stop is sent or
	 * the player is no longer seen.
	 */
	private static final Set<UUID> HANGING = new HashSet<>();
	private static boolean available;

	private HangPose() {}

	public static void init() {
		available = Platform.isModLoaded(PLAYER_ANIMATOR);
		if (!available) return;
		try {
			HangPoseAnimator.register();
			TorraDor.LOGGER.info("[TorraDor] playerAnimator detectado: pose de colgado de Drifloon activa.");
		} catch (Throwable t) {
			// Any Throwable from registration, including linkage errors, disables the pose instead
			// of failing client start-up.
			available = false;
			TorraDor.LOGGER.warn("[TorraDor] playerAnimator presente pero incompatible; sin pose de colgado.", t);
		}
	}

	public static void onClientTick() {
		if (!available) return;
		if (!CIClientConfig.hangPose()) {
			// With the option turned off, poses still running are stopped once, then the set is
			// emptied so later ticks skip this work.
			if (!HANGING.isEmpty()) {
				class_310 mc = class_310.method_1551();
				if (mc.field_1687 != null) {
					for (class_742 player : mc.field_1687.method_18456()) {
						if (HANGING.remove(player.method_5667())) HangPoseAnimator.stop(player);
					}
				}
				HANGING.clear();
			}
			return;
		}

		class_310 minecraft = class_310.method_1551();
		// Without a world there are no players to stop, so the ids are simply forgotten.
		if (minecraft.field_1687 == null) {
			HANGING.clear();
			return;
		}
		Set<UUID> seen = new HashSet<>();
		for (class_742 player : minecraft.field_1687.method_18456()) {
			UUID id = player.method_5667();
			seen.add(id);
			if (isHanging(player)) {
				HangPoseAnimator.ensure(player);
				HANGING.add(id);
			} else if (HANGING.remove(id)) {
				HangPoseAnimator.stop(player);
			}
		}
		// Players who logged out while hanging would otherwise keep an old id forever.
		HANGING.retainAll(seen);
	}

	private static boolean isHanging(class_742 player) {
		if (!(player.method_5854() instanceof class_1531 stand) || !stand.method_6912() || !stand.method_5767()) return false;

		// The stand's box is widened by 1.0 on x and z and stretched 4.0 along y, so a Pokémon
		// just above the stand is found.
		var box = stand.method_5829().method_1009(1.0D, 0.0D, 1.0D).method_1012(0.0D, 4.0D, 0.0D);
		return !player.method_37908().method_8333(stand, box, HangPose::isPokemon).isEmpty();
	}

	private static boolean isPokemon(class_1297 entity) {
		return POKEMON_TYPE.equals(class_7923.field_41177.method_10221(entity.method_5864()).toString());
	}
}
