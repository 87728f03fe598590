package com.torrador.bridge;

import com.torrador.TorraDor;
import com.torrador.platform.Platform;
import com.torrador.util.CsData;

import net.minecraft.class_1308;
import net.minecraft.class_1657;

/**
 * Compatibility with Fight or Flight. A mob counts as engaged in combat when our {@link CsData} engaged
 * marker is set or, when Fight or Flight is loaded, when its current target is a player.
 */
public final class FightOrFlightCompat {
	private static final String MODID = "fightorflight";
	private static boolean initialised;
	private static boolean available;

	private FightOrFlightCompat() {}

	private static void init() {
		if (initialised) return;
		initialised = true;
		available = Platform.isModLoaded(MODID);
		if (available) {
			TorraDor.LOGGER.info("[TorraDor] Fight or Flight detectado; los cazadores evitaran iniciar caza mientras esten en combate con un jugador.");
		}
	}

	public static boolean present() {
		init();
		return available;
	}

	/**
	 * Called early so the detection log appears at startup rather than on the first combat check.
	 */
	public static void bootstrap() {
		init();
	}

	/** True if the mob is marked engaged or, with Fight or Flight loaded, is targeting a player. */
	public static boolean isEngaged(class_1308 mob) {
		// Checked before init, so our own marker works even without Fight or Flight installed.
		if (CsData.engaged(mob)) return true; // fast path
		init();
		if (!available) return false;
		// With Fight or Flight loaded, a mob whose combat target is a player counts as engaged.
		return mob.method_5968() instanceof class_1657;
	}
}
