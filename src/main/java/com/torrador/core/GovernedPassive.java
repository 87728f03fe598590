/*
 * Wraps a PassiveBehavior with gating. When RestGate blocks the mob, the delegate is removed once
 * and the wrapper stays suspended until an unblocked tick. Otherwise maintain always runs, and the
 * delegate's tick runs only when PerfGovernor allows a start for the perf class and the mob is not
 * excluded. Behaviour icons are muted around that tick when icon is false, and its time is
 * recorded under instinct while InstinctProfiler is enabled.
 */
package com.torrador.core;

import net.minecraft.class_1308;

public final class GovernedPassive implements PassiveBehavior {
	private final PassiveBehavior delegate;
	private final PerfGovernor.PerfClass perfClass;
	private final String instinct;
	private final boolean icon;
	/**
	 * Stops repeated remove calls while blocked, and is cleared by the next unblocked tick.
	 */
	private boolean suspended;

	public GovernedPassive(PassiveBehavior delegate, PerfGovernor.PerfClass perfClass) {
		// The default instinct is the empty string, with icons on.
		this(delegate, perfClass, "");
	}

	public GovernedPassive(PassiveBehavior delegate, PerfGovernor.PerfClass perfClass, String instinct) {
		this(delegate, perfClass, instinct, true);
	}

	public GovernedPassive(PassiveBehavior delegate, PerfGovernor.PerfClass perfClass, String instinct, boolean icon) {
		this.icon = icon;
		this.delegate = delegate;
		this.perfClass = perfClass;
		this.instinct = instinct;
	}

	public PassiveBehavior delegate() {
		return delegate;
	}

	public String instinct() {
		return instinct;
	}

	@Override
	public void tick(class_1308 mob, PokemonView view) {
		if (RestGate.blocked(mob)) {
			suspend(mob);
			return;
		}
		suspended = false;

		// maintain still runs when the start is blocked or the mob is excluded.
		delegate.maintain(mob);

		if (PerfGovernor.blocksStart(mob, perfClass) || Exclusions.excluded(mob)) {
			return;
		}

		if (!icon) {
			BehaviorIcons.mute();
		}

		// The finally block unmutes icons even if the delegate throws.
		try {
			tickDelegate(mob, view);
		} finally {
			if (!icon) {
				BehaviorIcons.unmute();
			}
		}
	}

	public void suspend(class_1308 mob) {
		if (suspended) {
			return;
		}
		delegate.remove(mob);
		suspended = true;
	}

	private void tickDelegate(class_1308 mob, PokemonView view) {
		if (InstinctProfiler.enabled()) {
			long t = System.nanoTime();
			delegate.tick(mob, view);
			InstinctProfiler.record(instinct, System.nanoTime() - t);
		} else {
			delegate.tick(mob, view);
		}
	}

	@Override
	public void remove(class_1308 mob) {
		delegate.remove(mob);
	}
}
