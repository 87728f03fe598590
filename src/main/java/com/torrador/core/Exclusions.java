/*
 * Uses CIConfig to decide whether a mob is left out of behaviours. excluded tests configured
 * entity tags, excludeNamed, a player leash, an excluded tamable owner and pasturing, and returns
 * true at the first match. interrupts uses only the leash and pasture tests. The CobblemonBridge
 * pasture lookup is cached per mob for 20 ticks. Owner entries match either the owner's UUID or a
 * lowercased name found among online players or in the server profile cache.
 */
package com.torrador.core;

import com.torrador.CIConfig;
import com.torrador.bridge.CobblemonBridge;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1321;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.server.MinecraftServer;

public final class Exclusions {
	private Exclusions() {
	}

	public static boolean excluded(class_1308 mob) {
		List<String> tags = CIConfig.excludeEntityTags();
		// The tag loop is skipped when either list is empty.
		if (!tags.isEmpty() && !mob.method_5752().isEmpty()) {
			for (String tag : tags) {
				if (mob.method_5752().contains(tag)) {
					return true;
				}
			}
		}

		if (CIConfig.excludeNamed() && mob.method_16914()) {
			return true;
		}

		if (CIConfig.skipLeashed() && leashedByPlayer(mob)) {
			return true;
		}

		if (!CIConfig.excludeOwners().isEmpty() && ownerExcluded(mob)) {
			return true;
		}

		if (CIConfig.skipPastured() && pastured(mob)) {
			return true;
		}

		return false;
	}

	/**
	 * Narrower than excluded: only the leash and pasture settings apply.
	 */
	public static boolean interrupts(class_1308 mob) {
		if (CIConfig.skipLeashed() && leashedByPlayer(mob)) {
			return true;
		}
		return CIConfig.skipPastured() && pastured(mob);
	}

	// Per-mob pasture result: {expiry tick, 1 if pastured else 0}, kept for 20 ticks.
	private static final Map<class_1308, long[]> PASTURE = Collections.synchronizedMap(new WeakHashMap<>());

	private static boolean pastured(class_1308 mob) {
		long now = mob.method_37908().method_8510();
		long[] cached = PASTURE.get(mob);
		// Example: a result stored at tick 100 is reused through tick 119 and looked up again at
		// tick 120.
		if (cached != null && now < cached[0]) {
			return cached[1] == 1L;
		}
		boolean result = CobblemonBridge.isPastured(mob);
		PASTURE.put(mob, new long[]{now + 20L, result ? 1L : 0L});
		return result;
	}

	private static boolean leashedByPlayer(class_1308 mob) {
		if (!mob.method_5934()) {
			return false;
		}
		class_1297 holder = mob.method_5933();
		// A null holder counts as player-held; holders tagged torrador_thread do not.
		return holder == null || !holder.method_5752().contains("torrador_thread");
	}

	/**
	 * Only class_1321 mobs with a non-null owner UUID can match.
	 */
	private static boolean ownerExcluded(class_1308 mob) {
		if (!(mob instanceof class_1321 tamable)) {
			return false;
		}
		UUID owner = tamable.method_6139();
		if (owner == null) {
			return false;
		}

		String uuid = owner.toString();
		String name = ownerName(mob, owner);
		for (String entry : CIConfig.excludeOwners()) {
			// A UUID matches regardless of case. A name is compared after lowercasing the entry,
			// so " AbC " matches an owner named abc.
			String e = entry.trim();
			if (e.equalsIgnoreCase(uuid)) {
				return true;
			}
			if (name != null && e.toLowerCase(Locale.ROOT).equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Online players are checked first, then the profile cache; returns null without a server or
	 * when neither one knows the owner.
	 */
	private static String ownerName(class_1308 mob, UUID owner) {
		MinecraftServer server = mob.method_5682();
		if (server == null) {
			return null;
		}
		class_3222 online = server.method_3760().method_14602(owner);
		if (online != null) {
			return online.method_7334().getName().toLowerCase(Locale.ROOT);
		}
		class_3312 cache = server.method_3793();
		if (cache == null) {
			return null;
		}
		return cache.method_14512(owner).map(p -> p.getName().toLowerCase(Locale.ROOT)).orElse(null);
	}
}
