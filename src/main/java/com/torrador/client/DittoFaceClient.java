package com.torrador.client;

import com.torrador.TorraDor;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationGroup;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * The client half of the Ditto face. The server signals {@code ci:dittoface:<ticks>} for an entity; until
 * that many ticks have passed, the entity wears a {@code .ditto_face} {@link BedrockAnimation} looked up in
 * the client's loaded animation repository by species name and aspects. The index is rebuilt whenever the
 * repository's group count changes. Any error on the Cobblemon side disables the feature ("no face").
 */
public final class DittoFaceClient {
	private DittoFaceClient() {}

	/** Entity id -> game time after which the face lapses. */
	private static final Map<Integer, Long> UNTIL = new HashMap<>();
	/** Lowercased group or animation name -> {@code .ditto_face} animation. */
	private static final Map<String, BedrockAnimation> INDEX = new HashMap<>();
	/** Cached lookups keyed by species names and aspects; cleared on every reindex. */
	private static final Map<String, java.util.Optional<BedrockAnimation>> RESOLVED = new HashMap<>();
	private static final Map<String, BedrockAnimation> EXTRA = new HashMap<>();
	private static Map<String, BedrockAnimationGroup> groups;
	private static int indexedSize = -1;
	private static boolean broken;

	/** Handles {@code ci:dittoface:<ticks>} on the client. Returns whether it was ours. */
	public static boolean accept(int entityId, String name) {
		if (name == null || !name.startsWith("ci:dittoface:")) return false;
		class_638 level = class_310.method_1551().field_1687;
		// With no world loaded, the message is consumed without recording anything.
		if (level == null) return true;
		try {
			int ticks = Integer.parseInt(name.substring("ci:dittoface:".length()));
			// Past 512 entries the whole map is dropped, which ends every active face at once
			// instead of evicting single entries.
			if (UNTIL.size() > 512) UNTIL.clear();
			// Zero or negative ticks cancel a face. An unparsable count is ignored, but the
			// message is still reported as handled.
			if (ticks <= 0) UNTIL.remove(entityId);
			else UNTIL.put(entityId, level.method_8510() + ticks);
		} catch (RuntimeException ignored) {}
		return true;
	}

	/** The face this entity should wear right now, or {@code null} for the default mouth. */
	static BedrockAnimation active(PokemonEntity pokemon) {
		if (broken || UNTIL.isEmpty()) return null;
		Long until = UNTIL.get(pokemon.method_5628());
		if (until == null) return null;
		// Expired entries are removed lazily, only when that entity is asked for its face.
		if (pokemon.method_37908().method_8510() >= until) {
			UNTIL.remove(pokemon.method_5628());
			return null;
		}
		try {
			var species = pokemon.getPokemon().getSpecies();
			return resolve(java.util.List.of(species.getName(), species.getResourceIdentifier().method_12832()),
					pokemon.getPokemon().getAspects());
		} catch (RuntimeException | LinkageError e) {
			// Once set, the feature stays off for the rest of the session and no later lookup is
			// attempted.
			broken = true;
			TorraDor.LOGGER.warn("[TorraDor] Ditto face unavailable on this Cobblemon version", e);
			return null;
		}
	}

	private static BedrockAnimation resolve(java.util.List<String> names, java.util.Collection<String> aspects)
			throws RuntimeException {
		refreshIndex();
		if (INDEX.isEmpty()) return null;
		// Aspects are sorted and deduplicated, so the same set in any order shares one entry. For
		// example, names [a, b] with aspects {y, x} give "[a, b]|[x, y]".
		String key = names + "|" + new java.util.TreeSet<>(aspects);
		java.util.Optional<BedrockAnimation> cached = RESOLVED.get(key);
		if (cached != null) return cached.orElse(null);
		BedrockAnimation found = pick(names, aspects);
		// The cache is capped at 1024 entries by clearing all of them. Misses are cached as empty
		// so they are not recomputed.
		if (RESOLVED.size() > 1024) RESOLVED.clear();
		RESOLVED.put(key, java.util.Optional.ofNullable(found));
		return found;
	}

	/**
	 * For the first name with any {@code <name>} or {@code <name>_*} key: returns {@code <name>_<aspect>}
	 * for the first matching aspect, otherwise {@code <name>} itself, otherwise the lexicographically
	 * smallest key of that family. Package-visible and generic over the value type so it is testable
	 * without the client or real animations.
	 */
	static <A> A pickFrom(Map<String, A> index, java.util.List<String> names, java.util.Collection<String> aspects) {
		for (String raw : names) {
			String species = raw.toLowerCase(java.util.Locale.ROOT);
			java.util.List<String> family = new java.util.ArrayList<>();
			for (String group : index.keySet()) {
				if (group.equals(species) || group.startsWith(species + "_")) family.add(group);
			}
			if (family.isEmpty()) continue;
			for (String aspect : aspects) {
				// For example, "Alolan-Form" becomes "alolan" and is tried as "<species>_alolan",
				// and "some-thing" becomes "some_thing".
				String normalized = aspect.toLowerCase(java.util.Locale.ROOT).replace("-form", "").replace('-', '_');
				A hit = index.get(species + "_" + normalized);
				if (hit != null) return hit;
			}
			if (index.containsKey(species)) return index.get(species);
			// Sorting makes the fallback independent of map iteration order.
			family.sort(null);
			return index.get(family.get(0));
		}
		return null;
	}

	private static BedrockAnimation pick(java.util.List<String> names, java.util.Collection<String> aspects) {
		return pickFrom(INDEX, names, aspects);
	}

	private static void refreshIndex() {
		if (groups == null) {
			try {
				var field = BedrockAnimationRepository.class.getDeclaredField("animationGroups");
				field.setAccessible(true);
				// The live repository map is kept, so later size checks see its current contents.
				groups = (Map<String, BedrockAnimationGroup>) field.get(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("animationGroups", e);
			}
		}
		// The index is rebuilt only when the number of groups changes. A reload with the same
		// count keeps the current index.
		if (groups.size() == indexedSize) return;
		indexedSize = groups.size();
		INDEX.clear();
		RESOLVED.clear();
		for (var entry : groups.entrySet()) {
			for (var animation : entry.getValue().getAnimations().entrySet()) {
				String name = animation.getKey().toLowerCase(java.util.Locale.ROOT);
				if (!name.endsWith(SUFFIX)) continue;
				// First match per group wins.
				INDEX.putIfAbsent(entry.getKey().toLowerCase(java.util.Locale.ROOT), animation.getValue());
				// For example, "animation.ditto.ditto_face" yields "ditto" after skipping
				// "animation." (10 chars) and the suffix. "animation.ditto.idle.ditto_face" yields
				// "ditto.idle", which the dot check below skips.
				String middle = name.startsWith("animation.")
						? name.substring(10, name.length() - SUFFIX.length()) : "";
				if (!middle.isEmpty() && middle.indexOf('.') < 0) {
					EXTRA.putIfAbsent(middle, animation.getValue());
				}
			}
		}
		// Keys taken from animation names only fill gaps the group keys leave open.
		for (var extra : EXTRA.entrySet()) {
			INDEX.putIfAbsent(extra.getKey(), extra.getValue());
		}
		EXTRA.clear();
	}

	private static final String SUFFIX = ".ditto_face";
}
