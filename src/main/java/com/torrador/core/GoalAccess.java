/*
 * Reads a mob's two class_1355 selector fields by reflection, resolving them once on first use.
 * The first such field declared in class_1308 becomes the goal selector and the second the target
 * selector. If fewer than two are found, or any read fails, broken is set for good and both
 * accessors return null from then on.
 */
package com.torrador.core;

import com.torrador.TorraDor;

import java.lang.reflect.Field;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

public final class GoalAccess {
	private static boolean resolved;
	private static boolean broken;
	private static Field goalField;
	private static Field targetField;

	private GoalAccess() {
	}

	public static class_1355 goals(class_1308 mob) {
		return get(mob, true);
	}

	public static class_1355 targets(class_1308 mob) {
		return get(mob, false);
	}

	private static class_1355 get(class_1308 mob, boolean goal) {
		resolve();
		if (broken) {
			return null;
		}
		try {
			Field field = goal ? goalField : targetField;
			return (class_1355) field.get(mob);
		} catch (Throwable t) {
			broken = true;
			TorraDor.LOGGER.error("[TorraDor] no se pudo leer el selector de goals; el motor de comportamientos queda inactivo.", t);
			return null;
		}
	}

	private static void resolve() {
		if (resolved) {
			return;
		}
		// Set before the scan so a failed resolution is never retried.
		resolved = true;

		// The first selector field declared is taken as the goal selector, the second as the target selector.
		int found = 0;
		for (Field field : class_1308.class.getDeclaredFields()) {
			if (field.getType() != class_1355.class) {
				continue;
			}
			field.setAccessible(true);
			if (found == 0) {
				goalField = field;
			} else if (found == 1) {
				targetField = field;
			}
			found++;
		}

		if (goalField == null || targetField == null) {
			broken = true;
			TorraDor.LOGGER.error("[TorraDor] no se encontraron los dos campos GoalSelector en Mob (encontrados: {}); el motor de comportamientos queda inactivo.", found);
		}
	}
}
