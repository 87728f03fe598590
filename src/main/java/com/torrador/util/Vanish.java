/*
 * Records when each unowned mob is due to be removed, as a game time in a weak map. tick()
 * discards entries whose mob is already removed, and removes each due mob with a particle burst.
 * Both methods lock the map.
 */
package com.torrador.util;

import com.torrador.bridge.CobblemonBridge;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_2398;
import net.minecraft.class_3218;

/** Removes scheduled wild mobs once their delay has passed, with a burst of particles. */
public final class Vanish {
	private Vanish() {}

	/**
	 * Weak keys let a mob that is no longer referenced elsewhere drop out. Scheduling a mob again
	 * replaces its deadline.
	 */
	private static final Map<class_1308, Long> PENDING = new WeakHashMap<>();

	public static void schedule(class_1308 mob, int ticks) {
		// Owned Pokémon are never removed.
		if (CobblemonBridge.isOwned(mob)) return;
		synchronized (PENDING) {
			PENDING.put(mob, mob.method_37908().method_8510() + ticks);
		}
	}

	public static void tick() {
		synchronized (PENDING) {
			if (PENDING.isEmpty()) return;
			var it = PENDING.entrySet().iterator();
			while (it.hasNext()) {
				var e = it.next();
				class_1308 mob = e.getKey();
				if (mob == null || mob.method_31481()) { it.remove(); continue; }
				if (mob.method_37908().method_8510() < e.getValue()) continue;
				it.remove();
				// Ownership is checked again when the mob is due, because it may have become owned
				// after scheduling. Such a mob is dropped from the map but not removed.
				if (CobblemonBridge.isOwned(mob)) continue;
				if (mob.method_37908() instanceof class_3218 level)
					level.method_14199(class_2398.field_11203,
						mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(),
						16, 0.4, 0.4, 0.4, 0.03);
				mob.method_31472();
			}
		}
	}
}
