/*
 * Keeps floating debug labels above tracked mobs near players who have switched the overlay on.
 * toggle adds or removes a player's UUID in VIEWERS. Each time tick runs, it moves every label
 * onto its mob. Every REFRESH_TICKS calls, tick also gathers up to MAX_LABELS live tracked mobs
 * around online viewers, discards labels no longer wanted, spawns missing ones and rewrites all
 * their text. Every label is a display entity tagged TAG, so sweep can find and discard labels in
 * the levels even after LABELS has been emptied.
 */
package com.torrador.core;

import com.torrador.TorraDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

public final class DebugOverlay {
	/**
	 * Scoreboard tag put on each label entity; sweep discards display entities that carry it.
	 */
	public static final String TAG = "torrador_debug";

	/**
	 * Growth, in blocks, applied to each viewer's bounding box when searching for mobs.
	 */
	private static final double RADIUS = 24.0;
	/**
	 * Cap on wanted mobs per refresh, counted across all viewers together because they share one
	 * set.
	 */
	private static final int MAX_LABELS = 48;
	/**
	 * With 10, label selection and text change on every tenth tick call, while positions change on
	 * every call.
	 */
	private static final int REFRESH_TICKS = 10;

	private static final Set<UUID> VIEWERS = new HashSet<>();
	/**
	 * Mob to its label entity; entries leave only through the refresh prune, clear or sweep.
	 */
	private static final Map<class_1308, class_1297> LABELS = new HashMap<>();

	private static int timer;

	private DebugOverlay() {
	}

	/**
	 * Returns true when the player is now a viewer. Removing the last viewer discards every label
	 * at once instead of waiting for a refresh.
	 */
	public static boolean toggle(class_3222 player) {
		if (VIEWERS.remove(player.method_5667())) {
			if (VIEWERS.isEmpty()) {
				clear();
			}
			return false;
		} else {
			VIEWERS.add(player.method_5667());
			return true;
		}
	}

	public static void tick(MinecraftServer server) {
		// Work is skipped only when there are neither labels nor viewers, so leftover labels still
		// get pruned.
		if (LABELS.isEmpty() && VIEWERS.isEmpty()) {
			return;
		}

		// Following runs before the timer check so labels stay over moving mobs between refreshes.
		for (Map.Entry<class_1308, class_1297> e : LABELS.entrySet()) {
			follow(e.getValue(), e.getKey());
		}

		if (++timer < REFRESH_TICKS) {
			return;
		}
		timer = 0;

		// A set, so a mob near two viewers gets one label.
		Set<class_1308> wanted = new HashSet<>();
		for (UUID id : VIEWERS) {
			class_3222 player = server.method_3760().method_14602(id);
			// Viewers who are not online are skipped but stay in VIEWERS.
			if (player == null) {
				continue;
			}
			for (class_1308 mob : player.method_51469().method_8390(
				class_1308.class,
				player.method_5829().method_1014(RADIUS),
				m -> m.method_5805() && BehaviorTracker.isTracked(m)
			)) {
				// The break leaves only this viewer's loop, but any later viewer also breaks on
				// its first mob because the check runs before each add.
				if (wanted.size() >= MAX_LABELS) {
					break;
				}
				wanted.add(mob);
			}
		}

		// An iterator is used so entries can be removed while walking the map.
		Iterator<Map.Entry<class_1308, class_1297>> it = LABELS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<class_1308, class_1297> e = it.next();
			// A label goes when its mob is no longer wanted or the label itself reports
			// method_31481.
			if (!wanted.contains(e.getKey()) || e.getValue().method_31481()) {
				e.getValue().method_31472();
				it.remove();
			}
		}

		for (class_1308 mob : wanted) {
			class_1297 label = LABELS.get(mob);
			if (label == null) {
				label = create(mob);
				// Null means the mob is not in a class_3218 level or setup failed; the mob is
				// tried again at the next refresh.
				if (label == null) {
					continue;
				}
				LABELS.put(mob, label);
			}
			// Text is rebuilt for every wanted mob, new or existing, at each refresh.
			setText(label, text(mob));
		}
	}

	/**
	 * Builds the label from the mob's displayId, or "?" without a view, then an excluded note,
	 * then one line per id from idsFor, and a note when ForceTrigger reports a pending trigger.
	 */
	private static class_5250 text(class_1308 mob) {
		PokemonView view = BehaviorTracker.viewOf(mob);
		class_5250 out = class_2561.method_43470(view == null ? "?" : view.displayId())
			.method_27695(class_124.field_1068, class_124.field_1067);

		if (Exclusions.excluded(mob)) {
			out.method_10852(class_2561.method_43470("  ")
				.method_10852(class_2561.method_48321("torrador.debug.excluded", "excluded"))
				.method_27692(class_124.field_1061));
		}

		Set<String> running = new HashSet<>();
		for (class_1352 goal : BehaviorTracker.goalsOf(mob)) {
			// Goals wrapped in NearPlayerGate are unwrapped so the BattleGate inside is still
			// found.
			class_1352 inner = goal instanceof NearPlayerGate near ? near.delegate() : goal;
			if (inner instanceof BattleGate gate && gate.running()) {
				running.add(gate.instinct());
			}
		}

		List<String> ids = BehaviorTracker.idsFor(mob);
		for (String id : ids) {
			boolean on = running.contains(id);
			// Example: ids [a, b] with only b's BattleGate running gives the lines "  a" and ">
			// b".
			out.method_10852(class_2561.method_43470("\n" + (on ? "> " : "  ") + id)
				.method_27692(on ? class_124.field_1060 : class_124.field_1080));
		}

		if (ForceTrigger.pending(mob)) {
			out.method_10852(class_2561.method_43470("\n")
				.method_10852(class_2561.method_48321("torrador.debug.armed", "(trigger armed)"))
				.method_27692(class_124.field_1065));
		}

		return out;
	}

	/**
	 * Makes a text display configured through NBT with placeholder text "...", places it on the
	 * mob and spawns it. If loading the tag throws, the entity is discarded and null is returned.
	 */
	private static class_1297 create(class_1308 mob) {
		if (!(mob.method_37908() instanceof class_3218 level)) {
			return null;
		}
		class_1297 entity = class_1299.field_42457.method_5883(level);
		if (!(entity instanceof class_8113.class_8123 display)) {
			return null;
		}
		try {
			class_2487 tag = new class_2487();
			tag.method_10582("text", class_2561.class_2562.method_10867(class_2561.method_43470("...")));
			tag.method_10582("billboard", "center");
			tag.method_10582("alignment", "center");
			tag.method_10569("background", 0x60000000);
			tag.method_10569("line_width", 200);
			tag.method_10548("view_range", 1.0f);
			display.method_5651(tag);
		} catch (Throwable t) {
			display.method_31472();
			return null;
		}
		// Tagged and positioned before it is added to the level.
		display.method_5780(TAG);
		follow(display, mob);
		level.method_8649(display);
		return display;
	}

	/**
	 * Saves the label's current NBT, swaps only the text key and loads it back, so other settings
	 * are kept. On failure, a debug message is logged and the old text stays.
	 */
	private static void setText(class_1297 label, class_2561 text) {
		try {
			class_2487 tag = label.method_5647(new class_2487());
			tag.method_10582("text", class_2561.class_2562.method_10867(text));
			label.method_5651(tag);
		} catch (Throwable t) {
			TorraDor.LOGGER.debug("[TorraDor] no se pudo actualizar un cartel de depuracion: {}", t.toString());
		}
	}

	/**
	 * Height is the mob's y plus method_17682 plus 0.9, and the label keeps its own rotation.
	 */
	private static void follow(class_1297 label, class_1308 mob) {
		label.method_5808(mob.method_23317(), mob.method_23318() + mob.method_17682() + 0.9,
			mob.method_23321(), label.method_36454(), label.method_36455());
	}

	public static void clear() {
		for (class_1297 label : LABELS.values()) {
			label.method_31472();
		}
		LABELS.clear();
	}

	/**
	 * Resets both collections, then discards every display entity tagged TAG in every level,
	 * including labels that LABELS no longer knows.
	 */
	public static void sweep(MinecraftServer server) {
		VIEWERS.clear();
		LABELS.clear();
		for (class_3218 level : server.method_3738()) {
			// Copied first, so discarding does not change the world's entity iteration while it runs.
			List<class_1297> entities = new ArrayList<>();
			level.method_27909().forEach(entities::add);
			for (class_1297 entity : entities) {
				if (entity instanceof class_8113.class_8123 && entity.method_5752().contains(TAG)) {
					entity.method_31472();
				}
			}
		}
	}
}
