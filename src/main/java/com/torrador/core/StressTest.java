/*
 * Runs a timed load test on the server. A command calls start, and tick, which must be called once
 * per server tick, moves a static phase machine through baseline sampling, batched spawning and
 * measurement, then reports and removes the mobs. All state is static and shared, so only one test
 * can exist, and start refuses unless idle. Every spawned mob carries TAG, and finish and clear
 * find test mobs in every dimension solely by that tag. The instinct profiler is stopped only if
 * this class started it, which profilerOwned records.
 */
package com.torrador.core;

import com.torrador.TorraDor;
import com.torrador.bridge.CobblemonBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/**
 * Stress test for the ambient behaviors (/torrador stress). Spawns real
 * Cobblemon wild Pokemon, tagged for removal, around a center and measures the
 * server tick before spawning and while they are around, then reports and
 * removes them.
 */
public final class StressTest {

	/** Scenario names match the command and the report. */
	public enum Scenario {
		/** Cocooning species. */
		COCOONS,
		/** Cocooning species, tagged as leaf-born. */
		LEAFBORN,
		/** Non-cocooning wild species. */
		OTHERS,
		/** A mix of the three above. */
		ALL,
		/** One lone cocoon under the canopy of each empty area. */
		GROVE;

		/**
		 * Lowercase enum name, e.g. LEAFBORN gives "leafborn"; parse matches against it and the
		 * report title starts with it.
		 */
		public String key() {
			return name().toLowerCase(Locale.ROOT);
		}

		public static Scenario parse(String raw) {
			// Matching ignores case, so "Grove" yields GROVE; unknown or null input returns null,
			// because equalsIgnoreCase(null) is false.
			for (Scenario s : values()) if (s.key().equalsIgnoreCase(raw)) return s;
			return null;
		}
	}

	/**
	 * Only this tag decides what clear removes and what finish counts as alive, so any mob
	 * carrying it, from any source, is treated as a test mob.
	 */
	public static final String TAG = "torrador_stress";
	/** Upper bound for the count. */
	public static final int MAX_COUNT = 400;
	public static final int DEFAULT_COUNT = 100;
	public static final int DEFAULT_SECONDS = 60;
	/**
	 * start clamps seconds to 5..600 and multiplies by 20, so a run lasts 100 to 12000 ticks.
	 */
	public static final int MAX_SECONDS = 600;

	/**
	 * The phases advance IDLE, BASELINE, SPAWN, RUN and back to IDLE; running() is true in every
	 * phase except IDLE.
	 */
	private enum Phase { IDLE, BASELINE, SPAWN, RUN }

	/** Cocooning species. */
	private static final String[] COCOON_SPECIES = {
		"metapod", "kakuna", "silcoon", "cascoon", "spewpa", "swadloon", "burmy", "pineco"
	};

	/** Non-cocooning species. */
	private static final String[] OTHER_SPECIES = {
		"growlithe", "mightyena", "rhyhorn", "tauros", "wooloo", "mareep", "eevee",
		"pikachu", "meowth", "combee", "swinub", "houndour", "lillipup", "miltank",
		"phanpy", "rattata", "zubat"
	};

	/** 5s of tick samples before spawning: the base cost with nothing around. */
	private static final int BASELINE_TICKS = 100;
	/** Spawn rate per server tick. */
	private static final int SPAWN_PER_TICK = 10;
	/** Band around the center to spawn in. */
	private static final double MIN_DISTANCE = 6.0;
	/**
	 * The spawn distance is uniform in [6, 40): a random value of 0.5 gives 6 + 0.5 * 34 = 23
	 * blocks.
	 */
	private static final double MAX_DISTANCE = 40.0;

	private static Phase phase = Phase.IDLE;
	private static Scenario scenario = Scenario.ALL;
	/**
	 * Only the UUID is kept, and the player is looked up again for each message, so a player who
	 * logs out mid-test doesn't break anything; messages then go to the log.
	 */
	private static UUID owner;
	private static class_2338 center = class_2338.field_10980;
	private static class_3218 level;

	/**
	 * Clamped to 1..MAX_COUNT by start; the spawn phase ends once spawned reaches it.
	 */
	private static int wanted;
	private static int spawned;
	/**
	 * The spawn phase also ends once 12 failures have accumulated.
	 */
	private static int failures;
	private static int runTicks;
	private static int runTarget;
	/**
	 * Counts ticks within the current phase and is reset to 0 at each phase change.
	 */
	private static int phaseTicks;
	/**
	 * One mspt sample per 20 ticks, so BASE holds 5 samples after the 100-tick baseline, and RUN
	 * holds one per measured second.
	 */
	private static final java.util.List<Float> BASE = new java.util.ArrayList<>();
	private static final java.util.List<Float> RUN = new java.util.ArrayList<>();
	/**
	 * Highest PerfGovernor.Load ordinal seen during RUN; finish uses it as an index into
	 * Load.values().
	 */
	private static int worstLoad;
	private static boolean profilerOwned;

	private StressTest() {
	}

	public static boolean running() {
		return phase != Phase.IDLE;
	}

	/** null if it started; otherwise the error to show the sender. */
	public static class_2561 start(class_3218 where, class_2338 at,
		class_3222 player, Scenario sc, int count, int seconds) {
		if (phase != Phase.IDLE) {
			return class_2561.method_48321(
				"commands.torrador.stress.busy", "A stress test is already running (/torrador stress stop to end it)."
			);
		}
		if (!CobblemonBridge.isAvailable()) {
			return class_2561.method_48321(
				"commands.torrador.stress.no_cobblemon", "Cobblemon is not available: there is nothing to spawn."
			);
		}
		owner = player != null ? player.method_5667() : null;
		level = where;
		center = at;
		scenario = sc;
		// Clamping example: a count of 0 becomes 1 and 1000 becomes 400.
		wanted = Math.max(1, Math.min(MAX_COUNT, count));
		// Example: 2 seconds clamps to 5, giving 100 ticks; 60 seconds gives 1200 ticks.
		runTarget = Math.max(5, Math.min(MAX_SECONDS, seconds)) * 20;
		spawned = 0;
		failures = 0;
		runTicks = 0;
		phaseTicks = 0;
		worstLoad = 0;
		// GROVE progress survives a previous test, so it must be reset here or the spiral would
		// resume from the old cell.
		groveCell = 0;
		groveSkipped = 0;
		groveExhausted = false;
		BASE.clear();
		RUN.clear();
		// Returning null signals success; the first tick after this starts sampling.
		phase = Phase.BASELINE;
		return null;
	}

	/**
	 * Stops the test and removes everything it created. Once the run has
	 * measured at least 100 ticks it still reports; earlier the report is dropped.
	 */
	public static int stop(MinecraftServer server) {
		// With no test running, stop still removes leftover tagged mobs and returns how many there
		// were.
		if (phase == Phase.IDLE) return clear(server);
		// The report needs at least 100 measured ticks, i.e. 5 samples; finish reports and clears
		// by itself, so 0 is returned here.
		if (phase == Phase.RUN && runTicks >= BASELINE_TICKS) {
			finish(server);
			return 0;
		}
		// Any earlier phase aborts silently: no report, only the profiler stop and the cleanup.
		phase = Phase.IDLE;
		if (profilerOwned) {
			InstinctProfiler.stop(level.method_8510());
			profilerOwned = false;
		}
		return clear(server);
	}

	public static void tick(MinecraftServer server) {
		if (phase == Phase.IDLE) return;
		if (level == null || level.method_8503() != server) {
			// The world is gone: stop without a report.
			phase = Phase.IDLE;
			if (profilerOwned) {
				// The no-argument stop is used because level may be null here.
				InstinctProfiler.stop();
				profilerOwned = false;
			}
			return;
		}
		phaseTicks++;
		switch (phase) {
			case BASELINE -> {
				// Samples land on ticks 20, 40, 60, 80 and 100, giving 5 before the phase changes.
				if (phaseTicks % 20 == 0) BASE.add(PerfGovernor.mspt(server));
				if (phaseTicks >= BASELINE_TICKS) {
					phase = Phase.SPAWN;
					phaseTicks = 0;
					// These are snapshots taken before any spawn, so the GROVE report line shows
					// the conditions the test started under.
					groveScale = AmbientQuota.scale();
					groveHeadroom = PerfGovernor.headroom();
					grovePlayers = PerfGovernor.players();
					say(server, class_2561.method_48322(
						"commands.torrador.stress.spawning", "Stress test: spawning %s Pokemon (%s) around you...", wanted, scenario.key()
					));
				}
			}
			case SPAWN -> {
				// At most 10 spawn attempts per tick, so 100 mobs take at least 10 ticks; the loop
				// also stops at 12 failures or once GROVE has visited every cell.
				for (int i = 0; i < SPAWN_PER_TICK && spawned < wanted && failures < 12 && !groveExhausted; i++) {
					spawnOne(server);
				}
				// The same three conditions as the loop end the phase, so a partial spawn still
				// proceeds to measurement.
				if (spawned >= wanted || failures >= 12 || groveExhausted) {
					phase = Phase.RUN;
					phaseTicks = 0;
					// Start the profiler only if it isn't running; it is stopped
					// later only if it was started here.
					if (!InstinctProfiler.enabled()) {
						InstinctProfiler.start(level.method_8510());
						profilerOwned = true;
					}
					say(server, class_2561.method_48322(
						"commands.torrador.stress.measuring", "Stress test: %s spawned (%s failed). Measuring %s s...", spawned, failures, runTarget / 20
					));
				}
			}
			case RUN -> {
				runTicks++;
				// One sample per second; worstLoad is updated at the same moments.
				if (runTicks % 20 == 0) {
					RUN.add(PerfGovernor.mspt(server));
					worstLoad = Math.max(worstLoad, PerfGovernor.load().ordinal());
				}
				// finish sets the phase to IDLE, so this branch runs it only once.
				if (runTicks >= runTarget) finish(server);
			}
			default -> {
			}
		}
	}

	private static void spawnOne(MinecraftServer server) {
		if (scenario == Scenario.GROVE) {
			spawnInEmptyGrove(server);
			return;
		}
		// The attempt index counts failures too, so under ALL attempts 0, 1, 2, 3 pick COCOONS,
		// LEAFBORN, OTHERS, COCOONS from the first three enum constants.
		int i = spawned + failures;
		Scenario kind = scenario == Scenario.ALL ? Scenario.values()[i % 3] : scenario;
		// LEAFBORN draws from the cocoon pool and differs only by its extra tag.
		String[] pool = kind == Scenario.OTHERS ? OTHER_SPECIES : COCOON_SPECIES;
		class_5819 random = level.method_8409();
		String species = pool[random.method_43048(pool.length)];

		double angle = random.method_43058() * Math.PI * 2.0;
		double distance = MIN_DISTANCE + random.method_43058() * (MAX_DISTANCE - MIN_DISTANCE);
		int x = center.method_10263() + (int) Math.round(Math.cos(angle) * distance);
		int z = center.method_10260() + (int) Math.round(Math.sin(angle) * distance);
		// Skip chunks that aren't loaded.
		if (!level.method_8393(x >> 4, z >> 4)) {
			failures++;
			return;
		}
		// A column whose heightmap top is at or below the world's minimum y has nowhere to stand
		// and counts as a failure.
		int y = level.method_8624(class_2902.class_2903.field_13203, x, z);
		if (y <= level.method_31607()) {
			failures++;
			return;
		}

		// The spawn cause is the owner when online, otherwise null.
		class_3222 cause = owner != null ? server.method_3760().method_14602(owner) : null;
		boolean leafBorn = kind == Scenario.LEAFBORN;
		// Tags are added through the prepare callback.
		class_1308 mob = CobblemonBridge.spawnWildPrepared(level, species, 5 + random.method_43048(30), x + 0.5, y, z + 0.5, cause, m -> {
			m.method_5780(TAG);
			if (leafBorn) m.method_5780("torrador_leafborn");
		});
		// The bridge returns null when it could not spawn, which counts toward the 12-failure
		// limit.
		if (mob == null) failures++;
		else spawned++;
	}

	/**
	 * GROVE scenario state: area cells are walked in an outward spiral from the
	 * center and one cocoon is dropped in each empty one, until enough are in.
	 */
	private static int groveCell;
	/**
	 * Counts areas passed over because no canopy column was found in 12 tries or something already
	 * hangs there.
	 */
	private static int groveSkipped;
	/**
	 * Set once all 625 spiral cells are used; it ends the spawn phase early.
	 */
	private static boolean groveExhausted;
	private static double groveScale;
	private static double groveHeadroom;
	private static int grovePlayers;
	/**
	 * Radius 12 gives a side of 25, so 625 area cells around the center's cell.
	 */
	private static final int GROVE_RADIUS = 12; // 25x25 cells
	private static final int GROVE_TRIES_PER_AREA = 12;

	private static void spawnInEmptyGrove(MinecraftServer server) {
		// floorDiv keeps negative coordinates in the right cell: with size 16 and center x of -5,
		// the center cell is -1 and its base x is -16.
		int size = AmbientQuota.rules().areaSize();
		int side = GROVE_RADIUS * 2 + 1;
		class_5819 random = level.method_8409();

		// groveCell persists across calls, so each call resumes the spiral and skips unusable
		// cells until one spawn attempt is made or every cell is used.
		while (groveCell < side * side) {
			int[] cell = spiral(groveCell++);
			int baseX = (Math.floorDiv(center.method_10263(), size) + cell[0]) * size;
			int baseZ = (Math.floorDiv(center.method_10260(), size) + cell[1]) * size;
			class_2338 spot = null;
			for (int t = 0; t < GROVE_TRIES_PER_AREA && spot == null; t++) {
				int x = baseX + random.method_43048(size);
				int z = baseZ + random.method_43048(size);
				// A canopy: the top heightmap at least two blocks above the ground one.
				if (!level.method_8393(x >> 4, z >> 4)) continue;
				int ground = level.method_8624(class_2902.class_2903.field_13203, x, z);
				int canopy = level.method_8624(class_2902.class_2903.field_13197, x, z);
				// canopy > ground + 1 means the top surface is at least two blocks above the
				// ground, e.g. ground 64 and canopy 66.
				if (canopy > ground + 1 && ground > level.method_31607()) spot = new class_2338(x, ground, z);
			}
			// Only areas with nothing hanging yet.
			if (spot == null || AmbientQuota.hangingAt(level, spot) > 0) {
				// A skipped area uses up its cell and does not count as a failure.
				groveSkipped++;
				continue;
			}
			class_3222 cause = owner != null ? server.method_3760().method_14602(owner) : null;
			String species = COCOON_SPECIES[random.method_43048(COCOON_SPECIES.length)];
			// The cocoon is placed at the centre of the ground block under the canopy, with a
			// level from 5 to 34.
			class_1308 mob = CobblemonBridge.spawnWildPrepared(level, species, 5 + random.method_43048(30), spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5, cause, m -> {
				m.method_5780(TAG);
			});
			// A failed spawn also uses up its cell, so that area is not tried again.
			if (mob == null) failures++;
			else spawned++;
			// Each call makes at most one spawn attempt, keeping the per-tick cap of
			// SPAWN_PER_TICK.
			return;
		}
		groveExhausted = true;
	}

	/** Ring order: (0,0), then each ring side by side from its (-ring, -ring) corner. */
	private static int[] spiral(int index) {
		// Ring r covers indices (2r-1)^2 to (2r+1)^2-1, i.e. 8r cells, as four sides of 2r.
		// Example: index 3 is in ring 1 with k 2 and step 1, giving (1, -1); index 9 starts ring 2
		// at (-2, -2).
		if (index == 0) return new int[] {0, 0};
		int ring = 1;
		while ((2 * ring + 1) * (2 * ring + 1) <= index) ring++;
		int k = index - (2 * ring - 1) * (2 * ring - 1);
		int side = 2 * ring;
		int step = k / side;
		int i = k % side;
		// step 3 is the last side, running from (-ring, ring) back up toward the starting corner.
		return switch (step) {
			case 0 -> new int[] {-ring + i, -ring};
			case 1 -> new int[] {ring, -ring + i};
			case 2 -> new int[] {ring - i, ring};
			default -> new int[] {-ring, ring - i};
		};
	}

	private static void finish(MinecraftServer server) {
		java.util.List<class_2561> lines = new java.util.ArrayList<>();

		// What is alive from the test, in all dimensions.
		int alive = 0;
		// yes and no count the hang decision tags; hanging counts mobs AmbientQuota.holds accepts.
		int yes = 0;
		int no = 0;
		int hanging = 0;
		for (class_3218 l : server.method_3738()) {
			for (class_1297 e : l.method_27909()) {
				if (e instanceof class_1308 m && m.method_5752().contains(TAG)) {
					alive++;
					if (m.method_5752().contains("torrador_hang_yes")) yes++;
					if (m.method_5752().contains("torrador_hang_no")) no++;
					if (AmbientQuota.holds(m)) hanging++;
				}
			}
		}

		float base = average(BASE);
		float run = average(RUN);
		float peak = peak(RUN);
		// The mspt rise is converted to microseconds per alive mob: base 10, run 14 and 200 alive
		// give 4 * 1000 / 200 = 20 us; a drop is clamped to 0.
		double perMob = alive > 0 ? Math.max(0.0, (run - base)) * 1000.0 / alive : 0.0;

		String title = scenario.key() + " x" + spawned;
		// Tagged mobs beyond the spawned count are reported as horde copies, floored at 0.
		lines.add(class_2561.method_48322(
			"commands.torrador.stress.report", "=== Stress test %s (%s s) === Pokemon alive: %s (%s from hordes)", title, runTicks / 20, alive, Math.max(0, alive - spawned)
		).method_27692(class_124.field_1065));
		lines.add(class_2561.method_48322(
			"commands.torrador.stress.mspt", "ms per tick: base %s, test average %s, test peak %s | about %s us per Pokemon",
			fmt(base), fmt(run), fmt(peak), fmt(perMob)
		));
		lines.add(class_2561.method_48322(
			"commands.torrador.stress.load", "worst governor state: %s | TPS now %s", PerfGovernor.Load.values()[worstLoad].name(), fmt(PerfGovernor.tps())
		));
		AmbientQuota.Limits limits = AmbientQuota.limits();
		lines.add(class_2561.method_48322(
			"commands.torrador.stress.hang",
			"hanging %s (this test) / %s (server, %s areas, busiest %s of max %s) | decided yes %s, no %s | dormant %s",
			hanging, AmbientQuota.total(), AmbientQuota.areas(), AmbientQuota.busiestArea(), limits.maxPerArea(), yes, no, Dormancy.count()
		));
		if (scenario == Scenario.GROVE) lines.add(class_2561.method_48322(
			"commands.torrador.stress.grove",
			"grove: %s lone cocoons in empty areas (%s areas skipped: no tree or not empty) | hanging at the end %s = %s per cocoon | horde copies %s | ambient scale %s (headroom %s, %s players%s)",
			spawned, groveSkipped, hanging, fmt(spawned > 0 ? (double) hanging / spawned : 0), Math.max(0, alive - spawned), fmt2(groveScale), fmt2(groveHeadroom), grovePlayers, PerfGovernor.simulating() ? ", simulated" : ""
		).method_27692(class_124.field_1075));
		
		// Where the time goes, from the instinct profiler.
		java.util.List<InstinctProfiler.Row> rows = InstinctProfiler.snapshot();
		// Per-tick cost is total nanoseconds / 1000 / profiled ticks, e.g. 6,000,000 ns over 1200
		// ticks is 5.0 us; at most the first 6 rows are shown.
		long ticks = InstinctProfiler.ticks(level.method_8510());
		StringBuilder top = new StringBuilder();
		for (int i = 0; i < Math.min(6, rows.size()); i++) {
			InstinctProfiler.Row r = rows.get(i);
			if (i > 0) top.append(", ");
			top.append(r.instinct()).append(' ').append(fmt(r.nanos() / 1000.0 / ticks)).append("us");
		}
		lines.add(class_2561.method_48322(
			"commands.torrador.stress.top", "most expensive instincts (us per server tick): %s", top.length() == 0 ? "-" : top.toString()
		));

		// The window's second and third entries are summed into the single "critical" figure.
		long[] w = PerfGovernor.lastWindow();
		lines.add(class_2561.method_48322(
			"commands.torrador.stress.held", "starts held back last minute: boss %s, critical %s, throttled %s, cap(player) %s, cap(server) %s, cap(kind) %s",
			w[0], w[1] + w[2], w[3], w[4], w[5], w[6]
		));

		// The profiler is stopped after its snapshot is read, and only if this class started it.
		if (profilerOwned) {
			InstinctProfiler.stop(level.method_8510());
			profilerOwned = false;
		}

		// Idle before the cleanup.
		phase = Phase.IDLE;
		// The removed count also includes tagged horde copies.
		int removed = clear(server);
		lines.add(class_2561.method_48322(
			"commands.torrador.stress.cleared", "Removed %s Pokemon created by the test.", removed
		));

		// Each line goes to the server log, and also to the owner if online.
		class_3222 player = owner != null ? server.method_3760().method_14602(owner) : null;
		for (class_2561 line : lines) {
			TorraDor.LOGGER.info("[TorraDor] {}", line.getString());
			if (player != null) player.method_43496(line);
		}
	}

	/** Removes every Pokemon the test created, in all dimensions. */
	public static int clear(MinecraftServer server) {
		// Matches are collected first and removed afterwards, so the world's entity iteration is
		// not changed while it runs.
		java.util.List<class_1297> found = new java.util.ArrayList<>();
		for (class_3218 l : server.method_3738()) {
			for (class_1297 e : l.method_27909()) {
				if (e.method_5752().contains(TAG)) found.add(e);
			}
		}
		for (class_1297 e : found) e.method_31472();
		return found.size();
	}

	private static void say(MinecraftServer server, class_2561 message) {
		// The owner gets the message if online; otherwise it goes to the log.
		class_3222 player = owner != null ? server.method_3760().method_14602(owner) : null;
		if (player != null) player.method_43496(message);
		else TorraDor.LOGGER.info("[TorraDor] {}", message.getString());
	}

	private static float average(java.util.List<Float> values) {
		// An empty list averages to 0, which is the case if a test ends with no samples.
		if (values.isEmpty()) return 0.0f;
		double sum = 0.0;
		for (float v : values) sum += v;
		return (float) (sum / values.size());
	}

	private static float peak(java.util.List<Float> values) {
		// Starting at 0 makes an empty list peak at 0.
		float max = 0.0f;
		for (float v : values) max = Math.max(max, v);
		return max;
	}

	private static String fmt(double value) {
		// Locale.ROOT forces a dot separator: 12.345 becomes "12.3".
		return String.format(java.util.Locale.ROOT, "%.1f", value);
	}

	private static String fmt2(double value) {
		return String.format(java.util.Locale.ROOT, "%.2f", value);
	}

	/** Drops any unfinished session. */
	public static void reset() {
		// Counters are left as they are because start resets them; tagged mobs stay until clear is
		// called.
		phase = Phase.IDLE;
		level = null;
		owner = null;
		BASE.clear();
		RUN.clear();
		if (profilerOwned) {
			InstinctProfiler.stop();
			profilerOwned = false;
		}
	}
}
