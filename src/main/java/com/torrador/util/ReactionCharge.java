package com.torrador.util;

/**
 * Acumula golpes recibidos durante una ventana breve; {@link #hit} indica cuándo se
 * alcanza el umbral.
 */
public final class ReactionCharge {
	private final int limit;
	private final int window;
	private int hits;
	private long expires;

	public ReactionCharge(int limit, int window) {
		// A limit of at least 2 means a single hit never triggers. The window is at least 1 tick.
		this.limit = Math.max(2, limit);
		this.window = Math.max(1, window);
	}

	/** Tick del último golpe: varios golpes en el mismo tick cuentan como uno. */
	private long lastHit = Long.MIN_VALUE;

	public int hits(long now) {
		// clear leaves lastHit as it is, so a second hit in the same tick stays ignored even after
		// expiry.
		if (hits > 0 && now >= expires) clear();
		return hits;
	}

	public boolean hit(long now) {
		hits(now);
		if (lastHit == now) return false;
		// The window starts at the first hit and later hits do not extend it: window 20 with a
		// first hit at 100 expires at 120.
		if (hits == 0) expires = now + window;
		lastHit = now;
		return ++hits >= limit;
	}

	public void clear() {
		hits = 0;
		expires = 0L;
	}
}
