package com.torrador.util;

import com.torrador.TorraDor;
import com.torrador.core.BlockEdits;
import com.torrador.platform.Platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Bloques temporales excavados o colocados por la mod y restaurados tras un retardo.
 * El estado original sólo vuelve si la celda sigue teniendo el bloque instalado.
 */
public final class TempBlocks {
	private record Entry(class_5321<class_1937> dimension, class_2338 pos, class_2680 original,
			class_2248 placed, long expires, boolean waitClear, UUID soundOwner) {}

	/** Un solo sonido de restauración por dueño y dimensión en cada pasada. */
	private record SoundKey(class_5321<class_1937> dimension, UUID owner) {}

	/**
	 * Every access to the list synchronizes on it. timer is unsynchronized and meant for the tick
	 * thread.
	 */
	private static final List<Entry> ENTRIES = new ArrayList<>();
	private static int timer;

	private TempBlocks() {}

	/** Coloca un bloque si la celda es aire, reemplazable o fluido y no tiene block entity. */
	public static boolean place(class_3218 level, class_2338 pos, class_2680 state, int ticks) {
		return place(level, pos, state, ticks, null);
	}

	/** {@code mob} se pasa a las comprobaciones de protección; puede ser {@code null}. */
	public static boolean place(class_3218 level, class_2338 pos, class_2680 state, int ticks,
			class_1308 mob) {
		if (!level.method_22340(pos)) return false;
		class_2680 current = level.method_8320(pos);
		// Air, replaceable blocks and any cell holding a fluid qualify. A cell with a block entity
		// never does.
		boolean replaceable = current.method_26215() || current.method_45474()
				|| !current.method_26227().method_15769();
		if (!replaceable || level.method_8321(pos) != null) return false;
		if (!BlockEdits.allow(level, mob, pos, state)) return false;
		level.method_8652(pos, state, 3);
		synchronized (ENTRIES) {
			ENTRIES.add(new Entry(level.method_27983(), pos.method_10062(),
					current, state.method_26204(), level.method_8510() + ticks, false, null));
		}
		return true;
	}

	/**
	 * Excava un bloque rompible, sin fluido ni block entity; se restaura cuando vence
	 * y la celda está libre de entidades vivas.
	 */
	public static boolean dig(class_3218 level, class_2338 pos, int ticks) {
		return dig(level, pos, ticks, null);
	}

	/** {@code mob} se pasa a las comprobaciones de protección. */
	public static boolean dig(class_3218 level, class_2338 pos, int ticks, class_1308 mob) {
		return dig(level, pos, ticks, mob, false);
	}

	/**
	 * Con {@code restoreSound} y un {@code mob}, al restaurar suena la colocación del
	 * bloque original, una vez por mob y dimensión.
	 */
	public static boolean dig(class_3218 level, class_2338 pos, int ticks, class_1308 mob,
			boolean restoreSound) {
		if (!level.method_22340(pos)) return false;
		class_2680 current = level.method_8320(pos);
		// An already empty cell counts as success but creates no entry.
		if (current.method_26215()) return true; // ya vacío: no hay nada que crear ni restaurar
		// Blocks with negative hardness, fluid or a block entity are refused.
		if (current.method_26214(level, pos) < 0.0F || !current.method_26227().method_15769()
				|| level.method_8321(pos) != null) return false;
		if (!BlockEdits.allowBreak(level, mob, pos)) return false;
		// The block is broken without drops.
		level.method_22352(pos, false);
		// With ticks 0 or less, the block is removed for good and no restore entry is kept.
		if (ticks > 0) synchronized (ENTRIES) {
			ENTRIES.add(new Entry(level.method_27983(), pos.method_10062(),
				current, class_2246.field_10124, level.method_8510() + ticks, true,
				restoreSound && mob != null ? mob.method_5667() : null));
		}
		return true;
	}

	private static boolean occupied(class_3218 level, class_2338 pos) {
		return !level.method_8390(class_1309.class, new class_238(pos), class_1309::method_5805).isEmpty();
	}

	public static void tick() {
		// Work runs only every 10th call.
		if (++timer < 10) return;
		timer = 0;
		synchronized (ENTRIES) {
			// A cheap empty check runs before the server lookup.
			if (ENTRIES.isEmpty()) return;
		}
		MinecraftServer server = Platform.currentServer();
		if (server == null) return;

		Map<SoundKey, Entry> sounds = new LinkedHashMap<>();
		synchronized (ENTRIES) {
			Iterator<Entry> it = ENTRIES.iterator();
			while (it.hasNext()) {
				Entry entry = it.next();
				class_3218 level = server.method_3847(entry.dimension);
				// When the dimension is gone, its entries are dropped without restoring.
				if (level == null) {
					it.remove();
				} else if (level.method_8510() >= entry.expires && level.method_22340(entry.pos)
						&& !(entry.waitClear && occupied(level, entry.pos))) {
					// The entry is removed even when restore fails because the cell changed. Only
					// successful restores can make a sound.
					if (restore(level, entry) && entry.soundOwner != null)
						sounds.put(new SoundKey(entry.dimension, entry.soundOwner), entry);
					it.remove();
				}
			}
		}
		// Sonido de colocación del bloque original, al restaurarlo.
		for (Entry entry : sounds.values()) {
			class_3218 level = server.method_3847(entry.dimension);
			if (level == null || !level.method_22340(entry.pos)) continue;
			class_2498 sound = entry.original.method_26231();
			level.method_8396(null, entry.pos, sound.method_10598(), class_3419.field_15245,
					(sound.method_10597() + 1.0F) * 0.5F, sound.method_10599() * 0.8F);
		}
	}

	/** Restaura al momento la entrada de esa posición, si la hay. */
	public static void restoreNow(class_3218 level, class_2338 pos) {
		synchronized (ENTRIES) {
			Iterator<Entry> it = ENTRIES.iterator();
			while (it.hasNext()) {
				Entry entry = it.next();
				// Only the first matching entry is handled; other entries for the same cell
				// remain.
				if (entry.dimension.equals(level.method_27983()) && entry.pos.equals(pos)) {
					// If the cell is unloaded, the entry is removed without restoring.
					if (level.method_22340(pos)) restore(level, entry);
					it.remove();
					return;
				}
			}
		}
	}

	public static void restoreAll() {
		MinecraftServer server = Platform.currentServer();
		synchronized (ENTRIES) {
			// Occupied dig entries and those in unloaded cells are not restored, yet everything is
			// cleared. The logged count includes them.
			if (server != null) for (Entry entry : ENTRIES) {
				class_3218 level = server.method_3847(entry.dimension);
				if (level != null && level.method_22340(entry.pos)
						&& !(entry.waitClear && occupied(level, entry.pos)))
					restore(level, entry);
			}
			if (!ENTRIES.isEmpty())
				TorraDor.LOGGER.info("[TorraDor] {} bloques temporales restaurados al cerrar.",
						ENTRIES.size());
			ENTRIES.clear();
		}
	}

	private static boolean restore(class_3218 level, Entry entry) {
		// Restores only while the cell still holds the installed block type, so later edits by
		// others are kept.
		return level.method_8320(entry.pos).method_27852(entry.placed)
				&& level.method_8652(entry.pos, entry.original, 3);
	}
}
