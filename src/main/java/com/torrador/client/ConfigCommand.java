package com.torrador.client;

import net.minecraft.class_310;

/**
 * Opens the configuration screen ({@link CIConfigScreen}) when the {@code /ciconfig} client command fires.
 *
 * <p>The command only sets a flag; the screen is opened on the next client tick instead of inside the
 * command callback.
 */
public final class ConfigCommand {
	/** The Brigadier root literal for {@code /ciconfig}. */
	public static final String ROOT = "ciconfig";

	private static boolean pending;

	private ConfigCommand() {}

	/** Called from the {@code /ciconfig} command callback. Defers the screen-open to the next client tick. */
	public static void request() {
		pending = true;
	}

	/** Called once per client tick; opens the config screen if one is pending. */
	public static void onClientTick() {
		if (!pending) return;
		// Cleared before opening, so one request opens one screen and an error while building it
		// is not retried every tick.
		pending = false;
		class_310.method_1551().method_1507(new CIConfigScreen(null));
	}
}
