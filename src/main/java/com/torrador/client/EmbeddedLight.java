package com.torrador.client;

import com.torrador.bridge.CobblemonBridge;

import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_765;

/**
 * Render-light correction for Sudowoodo and Bonsly sitting inside a solid block: instead of the dark light of
 * the block they occupy, they take the brightest block and sky light of the surrounding non-solid cells.
 */
public final class EmbeddedLight {
	private EmbeddedLight() {}

	/**
	 * Returns a packed light value for this entity, or {@code original} untouched when the entity is not one
	 * of those species inside a solid block. Runs every frame for every entity, so the common path stays cheap.
	 */
	public static int correct(class_1297 entity, float partialTick, int original) {
		// The cheapest check comes first, so non-Pokémon entities return before any world or
		// species lookup.
		if (!(entity instanceof class_1308 mob) || !CobblemonBridge.isPokemon(mob)) return original;
		class_2338 eye = class_2338.method_49638(entity.method_31166(partialTick));
		class_1937 level = entity.method_37908();
		// Only applies when the chunk is loaded and the entity's block is solid.
		if (!level.method_22340(eye) || !level.method_8320(eye).method_26225()) return original;
		// Only Sudowoodo and Bonsly.
		Set<String> ids = CobblemonBridge.speciesIds(mob);
		// Both bare and namespaced ids are accepted, so either form returned by speciesIds
		// matches.
		if (!(ids.contains("sudowoodo") || ids.contains("bonsly")
				|| ids.contains("cobblemon:sudowoodo") || ids.contains("cobblemon:bonsly"))) return original;
		int borrowed = class_765.method_24186(original);
		int sky = class_765.method_24187(original);
		// Take the brightest light of the loaded, non-solid cells in the surrounding 3x3x3 box.
		for (class_2338 pos : class_2338.method_10097(eye.method_10069(-1, -1, -1), eye.method_10069(1, 1, 1))) {
			if (!level.method_22340(pos) || level.method_8320(pos).method_26225()) continue;
			borrowed = Math.max(borrowed, level.method_8314(class_1944.field_9282, pos));
			sky = Math.max(sky, level.method_8314(class_1944.field_9284, pos));
		}
		return class_765.method_23687(borrowed, sky);
	}
}
