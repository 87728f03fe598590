package com.torrador.util;

import com.torrador.CIConfig;
import com.torrador.bridge.CobblemonBridge;

import java.util.Set;

import net.minecraft.class_1308;

/**
 * Marcas de estado temporales como aspects con prefijo {@code ci_}: se añaden y se
 * retiran en tiempo de ejecución.
 */
public final class StateMarks {
	public static final String PREFIX = "ci_";

	private StateMarks() {}

	public static String marker(String id) {
		// Prefixing is idempotent: "flee" and "ci_flee" map to the same marker.
		return id.startsWith(PREFIX) ? id : PREFIX + id;
	}

	/** Marca al Pokémon salvaje si las marcas están activas; no marca Pokémon con dueño. */
	public static void mark(class_1308 mob, String id) {
		// Skips client-side levels and does nothing while state markers are disabled in the
		// config.
		if (!CIConfig.stateMarkers() || mob.method_37908().method_8608()) return;
		if (!eligible(mob))
			return;
		CobblemonBridge.setInstinctAspect(mob, marker(id), true);
	}

	/** Retira una marca de esta mod. */
	public static void unmark(class_1308 mob, String id) {
		// Unlike mark, this ignores the config switch and ownership, so marks can still be removed
		// after markers are disabled or the Pokémon gains an owner.
		if (mob.method_37908().method_8608()) return;
		if (!CobblemonBridge.isPokemon(mob))
			return;
		CobblemonBridge.setInstinctAspect(mob, marker(id), false);
	}

	/** Quita todas las marcas de esta mod. */
	public static void clearAll(class_1308 mob) {
		// No side or config check here; everything is left to the bridge.
		CobblemonBridge.clearInstinctAspects(mob);
	}

	public static boolean has(class_1308 mob, String id) {
		return CobblemonBridge.instinctAspects(mob).contains(marker(id));
	}

	public static Set<String> all(class_1308 mob) {
		return CobblemonBridge.instinctAspects(mob);
	}

	private static boolean eligible(class_1308 mob) {
		return CobblemonBridge.isPokemon(mob) && !CobblemonBridge.isOwned(mob);
	}
}
