package com.torrador.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;

/**
 * Criaturas ocupadas: con pasajeros, montadas o retenidas por la mod. Las reacciones
 * defensivas no deben reclutarlas.
 */
public final class Riding {
	/** Criaturas excluidas por una asignación activa de la mod. */
	private static final Set<class_1308> HELD = Collections.newSetFromMap(
			Collections.synchronizedMap(new WeakHashMap<>()));

	/**
	 * Membership is weak, so a collected mob leaves HELD without unhold. Every access goes through
	 * the synchronized map.
	 */
	private Riding() {}

	public static void hold(class_1308 mob) {
		HELD.add(mob);
	}

	public static void unhold(class_1308 mob) {
		HELD.remove(mob);
	}

	/**
	 * Only player passengers count; other riders return false.
	 */
	public static boolean carriesPlayer(class_1308 mob) {
		for (class_1297 passenger : mob.method_5685()) {
			if (passenger instanceof class_1657) return true;
		}
		return false;
	}

	/** La criatura tiene pasajeros, va montada o está retenida por la mod. */
	public static boolean isBusy(class_1308 mob) {
		return mob.method_5782() || mob.method_5765() || HELD.contains(mob);
	}

	/** Una entidad con pasajeros, montada o retenida no puede ser agarrada. */
	public static boolean cannotBeGrabbed(class_1297 entity) {
		// Same tests as isBusy for any entity. HELD can only match mobs.
		return entity.method_5782() || entity.method_5765()
				|| entity instanceof class_1308 mob && HELD.contains(mob);
	}
}
