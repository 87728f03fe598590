package com.torrador.client;

import java.lang.reflect.Method;

import net.minecraft.class_310;

/**
 * Client command {@code /dittoform}. The swap itself is server-side: this sends
 * {@code ci_dittoform <slot>} to the server for the given or the currently selected party slot.
 */
public final class DittoFormCommand {
	public static final String ROOT = "dittoform";

	private DittoFormCommand() {}

	/**
	 * Sends the swap request for a slot. {@code explicitSlot == null} targets the party slot currently
	 * selected in Cobblemon; the slot sent is clamped to 0–6.
	 */
	public static void run(Integer explicitSlot) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return;
		// The selected slot is 0-based; the server command takes a 1-based slot.
		int slot = explicitSlot != null ? explicitSlot : selectedSlot() + 1;
		mc.field_1724.field_3944.method_45730(SERVER_ROOT + " " + Math.max(0, Math.min(6, slot)));
	}

	public static final String SERVER_ROOT = "ci_dittoform";

	/** The player's selected party slot (0-based), or -1 if Cobblemon isn't available to ask. */
	private static int selectedSlot() {
		try {
			Object client = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
			Object storage = call(client, "getStorage");
			Object slot = call(storage, "getSelectedSlot");
			return slot instanceof Integer i ? i : -1;
		} catch (Throwable t) {
			return -1;
		}
	}

	private static Object call(Object target, String name) throws ReflectiveOperationException {
		Method m = target.getClass().getMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
