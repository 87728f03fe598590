/*
 * Caches block-scan results keyed by dimension, kind and the origin's 8-block cell, expiring after
 * a tick count, so nearby lookups reuse one scan. find rechecks a cached position with the test
 * before returning it, caches misses as null, and returns LATER uncached when BlockScan refuses a
 * scan.
 */
package com.torrador.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Memoiza durante un tiempo las posiciones encontradas por los escaneos. La clave
 * agrupa el origen en celdas de 8 bloques por dimensión y tipo, así que el resultado
 * se reutiliza en toda esa zona.
 */
public final class PlaceMemory {
	public static final class_2338 LATER = new class_2338(Integer.MIN_VALUE, 0, Integer.MIN_VALUE);
	private static final int MAX_ENTRIES = 512;

	private record Key(class_5321<class_1937> dimension, String kind, int cx, int cy, int cz) {}

	private record Entry(class_2338 pos, long expires) {}

	private static final Map<Key, Entry> CACHE = new HashMap<>();

	private PlaceMemory() {}

	public static class_2338 find(class_1937 level, String kind, class_2338 origin, int radius, int ttlTicks,
			BiPredicate<class_1937, class_2338> test) {
		long now = level.method_8510();
		// The arithmetic shift floors toward negative infinity, so x=-1 lands in cell -1 and x=15
		// in cell 1.
		Key key = new Key(level.method_27983(), kind,
				origin.method_10263() >> 3, origin.method_10264() >> 3, origin.method_10260() >> 3);
		Entry entry = CACHE.get(key);
		if (entry != null && now < entry.expires) {
			// A cached miss is reused as null until it expires.
			if (entry.pos == null) return null;
			if (level.method_22340(entry.pos) && test.test(level, entry.pos)) return entry.pos;
			CACHE.remove(key);
		}

		if (!BlockScan.reserveScan()) return LATER;
		class_2338 found = BlockScan.findNearest(level, origin, radius, Math.min(radius, 4), test);
		if (CACHE.size() >= MAX_ENTRIES) prune(now);
		CACHE.put(key, new Entry(found, now + ttlTicks));
		return found;
	}

	public static void clear() {
		CACHE.clear();
	}

	private static void prune(long now) {
		Iterator<Map.Entry<Key, Entry>> it = CACHE.entrySet().iterator();
		while (it.hasNext()) {
			if (now >= it.next().getValue().expires) it.remove();
		}
		// If every entry is still live, drop them all so the map stays under the cap.
		if (CACHE.size() >= MAX_ENTRIES) CACHE.clear();
	}
}
