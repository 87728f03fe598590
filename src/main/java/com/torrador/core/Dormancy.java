/*
 * Holds mobs in a dormant state and decides when to release them. enter stops the mob's navigation
 * and horizontal motion, sets method_5977(true), tags it, and records a State with the Hold, the
 * method_6117 value at entry and the next check time. wake undoes this and calls the hold's
 * onWake. tick runs a pass every PASS_TICKS calls, which wakes a mob at once on any listed
 * disturbance and otherwise lets the hold pulse and decide through shouldWake at its interval.
 * repairOnLoad strips TAG and the method_5977 flag from any mob carrying TAG.
 */
package com.torrador.core;

import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.util.CsData;
import com.torrador.util.Riding;
import com.torrador.util.StateMarks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;

public final class Dormancy {
	public static final String TAG = "torrador_dormant";

	/**
	 * Pass spacing and the floor for a hold's check interval.
	 */
	private static final int PASS_TICKS = 10;

	/**
	 * One dormancy strategy: the check interval, whether it counts as rest (entering then suspends
	 * behaviours through BehaviorTracker), a periodic pulse, a wake test, a wake callback, and
	 * whether it survives reattach.
	 */
	public interface Hold {
		int intervalTicks();

		default boolean resting() {
			return false;
		}

		boolean shouldWake(class_1308 mob);

		default void pulse(class_1308 mob) {
		}

		default boolean survivesReattach() {
			return false;
		}

		default void onWake(class_1308 mob) {
		}
	}

	private static final class State {
		final Hold hold;
		/**
		 * If this value changes during dormancy, the next pass wakes the mob.
		 */
		final long hurtStamp;
		/**
		 * Optional StateMarks mark, removed on wake or when the mob dies.
		 */
		final String marker;
		long nextCheck;

		State(Hold hold, long hurtStamp, long nextCheck, String marker) {
			this.hold = hold;
			this.hurtStamp = hurtStamp;
			this.nextCheck = nextCheck;
			this.marker = marker;
		}
	}

	/**
	 * Weak keys let collected mobs drop out, and iteration copies the keys under the map's lock.
	 */
	private static final Map<class_1308, State> HOLDS = Collections.synchronizedMap(new WeakHashMap<>());

	private static int timer;

	private Dormancy() {
	}

	public static boolean enter(class_1308 mob, Hold hold) {
		return enter(mob, hold, null);
	}

	public static boolean enter(class_1308 mob, Hold hold, String marker) {
		// Returns false for a mob that is already held or for which method_5987 holds, so an
		// existing hold is never replaced.
		if (mob.method_5987() || HOLDS.containsKey(mob)) {
			return false;
		}
		mob.method_5942().method_6340();
		// Vertical velocity is kept and only x and z are zeroed.
		mob.method_18800(0.0, mob.method_18798().field_1351, 0.0);
		mob.field_6212 = 0.0f;
		mob.field_6250 = 0.0f;
		mob.method_6125(0.0f);
		mob.method_5977(true);
		mob.method_5780(TAG);

		long now = mob.method_37908().method_8510();
		// Example: intervalTicks 3 becomes 10, while 40 stays 40.
		int interval = Math.max(PASS_TICKS, hold.intervalTicks());
		HOLDS.put(mob, new State(hold, mob.method_6117(), now + interval, marker));
		if (marker != null) {
			StateMarks.mark(mob, marker);
		}
		if (hold.resting()) {
			BehaviorTracker.suspendForRest(mob);
		}
		return true;
	}

	public static void wake(class_1308 mob) {
		// Removing first makes a repeated wake, including one from inside onWake, return early.
		State state = HOLDS.remove(mob);
		if (state == null) {
			return;
		}
		// A failing onWake is logged, and the flag, tag and marker are still restored.
		try {
			state.hold.onWake(mob);
		} catch (Throwable t) {
			TorraDor.LOGGER.warn("[TorraDor] fallo al despertar un letargo: {}", t.toString());
		}
		mob.method_5977(false);
		mob.method_5738(TAG);
		if (state.marker != null) {
			StateMarks.unmark(mob, state.marker);
		}
	}

	public static boolean isDormant(class_1308 mob) {
		return HOLDS.containsKey(mob);
	}

	public static boolean survivesReattach(class_1308 mob) {
		State state = HOLDS.get(mob);
		return state != null && state.hold.survivesReattach();
	}

	public static boolean isResting(class_1308 mob) {
		State state = HOLDS.get(mob);
		return state != null && state.hold.resting();
	}

	public static void onHurt(class_1308 mob) {
		if (HOLDS.containsKey(mob)) {
			wake(mob);
		}
	}

	public static void onInteract(class_1308 mob) {
		if (HOLDS.containsKey(mob)) {
			wake(mob);
		}
	}

	public static void repairOnLoad(class_1308 mob) {
		if (!mob.method_5752().contains(TAG)) {
			return;
		}
		mob.method_5738(TAG);
		mob.method_5977(false);
	}

	public static void wakeAll() {
		List<class_1308> mobs;
		// Keys are copied under the lock because wake changes the map during the loop.
		synchronized (HOLDS) {
			mobs = new ArrayList<>(HOLDS.keySet());
		}
		for (class_1308 mob : mobs) {
			wake(mob);
		}
	}

	public static int count() {
		return HOLDS.size();
	}

	public static void tick() {
		// The empty check only happens on pass calls.
		if (++timer < PASS_TICKS) {
			return;
		}
		timer = 0;

		List<class_1308> mobs;
		synchronized (HOLDS) {
			if (HOLDS.isEmpty()) {
				return;
			}
			mobs = new ArrayList<>(HOLDS.keySet());
		}

		for (class_1308 mob : mobs) {
			// Looked up again because an earlier wake in this loop may have removed the mob.
			State state = HOLDS.get(mob);
			if (state == null) {
				continue;
			}
			try {
				pass(mob, state);
			} catch (Throwable t) {
				TorraDor.LOGGER.warn("[TorraDor] fallo en un letargo, se despierta: {}", t.toString());
				wake(mob);
			}
		}
	}

	private static void pass(class_1308 mob, State state) {
		// A dead or removed mob is dropped without onWake or a flag reset; only its marker is
		// cleared.
		if (!mob.method_5805() || mob.method_31481()) {
			HOLDS.remove(mob);
			if (state.marker != null) {
				StateMarks.unmark(mob, state.marker);
			}
			return;
		}

		// These disturbances are checked on every pass, whatever the hold's interval.
		if (mob.method_5968() != null
			|| mob.field_6235 > 0
			|| mob.method_6117() != state.hurtStamp
			|| Riding.isBusy(mob)
			|| CobblemonBridge.isBattling(mob)
			|| CsData.engaged(mob)) {
			wake(mob);
			return;
		}

		long now = mob.method_37908().method_8510();
		if (now < state.nextCheck) {
			return;
		}
		state.nextCheck = now + Math.max(PASS_TICKS, state.hold.intervalTicks());

		state.hold.pulse(mob);
		if (state.hold.shouldWake(mob)) {
			wake(mob);
		}
	}
}
