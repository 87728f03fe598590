/*
 * Maps each disguised mob to the UUID of the player it copies, with weak keys so a mob's entry
 * goes once the mob is collected.
 */
package com.torrador.util;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1657;

/** Recuerda qué jugador copia cada criatura disfrazada. */
public final class PlayerDisguises {
	private static final Map<class_1308, UUID> COPIED = new WeakHashMap<>();

	private PlayerDisguises() {}

	public static void set(class_1308 mob, UUID player) { COPIED.put(mob, player); }
	public static void clear(class_1308 mob) { COPIED.remove(mob); }

	public static class_1657 of(class_1308 mob) {
		UUID id = COPIED.get(mob);
		if (id == null) return null;
		class_1657 player = mob.method_37908().method_18470(id);
		// Returns null when the player cannot be found in the mob's level or is dead or
		// spectating, yet copiesPlayer still reports true.
		return player != null && Players.isValid(player) ? player : null;
	}

	public static boolean copiesPlayer(class_1308 mob) { return COPIED.containsKey(mob); }
}
