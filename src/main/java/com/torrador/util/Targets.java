package com.torrador.util;

import com.torrador.TorraDor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

/**
 * Asignación y borrado de objetivos tolerantes a mods que no aceptan {@code null}
 * en setTarget (como Fight or Flight): si el borrado falla, se anula el campo del
 * objetivo directamente.
 */
public final class Targets {
	/** Campo del objetivo, hallado por tipo para no depender de su nombre. */
	private static volatile Field targetField;
	/**
	 * targetField is written before this flag. A reader that sees true therefore also sees the
	 * final field, which may be null.
	 */
	private static volatile boolean fieldLookupDone;
	private static volatile boolean warned;

	private Targets() {}

	/** Borra el objetivo de forma segura aunque otra mod rechace el {@code null}. */
	public static void clear(class_1308 mob) {
		if (mob == null) return;
		// With no target there is nothing to clear, so setTarget(null) is never called.
		if (mob.method_5968() == null) return;
		try {
			mob.method_5980(null);
		} catch (RuntimeException e) {
			if (!warned) {
				warned = true;
				TorraDor.LOGGER.warn("[TorraDor] setTarget(null) failed on {} ({}); clearing the target field directly. Another mod (usually Fight or Flight) does not accept null targets; further occurrences are silent.", mob.method_5864(), e.toString());
			}
			// The field is nulled first, then the other mod's id is reset. Both steps swallow
			// their own failures.
			forceNull(mob);
			resetFofTargetId(mob);
		}
	}

	/** Asigna un objetivo ({@code null} se trata como un borrado seguro). */
	public static void set(class_1308 mob, class_1309 target) {
		if (mob == null) return;
		if (target == null) {
			clear(mob);
			return;
		}
		try {
			mob.method_5980(target);
		} catch (RuntimeException e) {
			// A failed assignment is only logged at debug level, and the previous target stays.
			TorraDor.LOGGER.debug("[TorraDor] setTarget failed on {}: {}", mob.method_5864(), e.toString());
		}
	}

	/**
	 * Borra el objetivo sólo si todavía apunta a {@code who}, sin limpiar un objetivo
	 * nuevo.
	 */
	public static void clearIf(class_1308 mob, class_1309 who) {
		// Identity comparison, so a target replaced in the meantime is kept.
		if (mob != null && who != null && mob.method_5968() == who) clear(mob);
	}

	/** Pone a 0 el id de objetivo de Fight or Flight si la clase tiene {@code setAttackTargetId}. */
	private static void resetFofTargetId(class_1308 mob) {
		try {
			// getMethod finds public methods only, inherited ones included. Any failure leaves the
			// id untouched.
			Method m = mob.getClass().getMethod("setAttackTargetId", int.class);
			m.invoke(mob, 0);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
	}

	/** Último recurso: pone el objetivo a null directamente, sin pasar por el método. */
	private static void forceNull(class_1308 mob) {
		Field f = field();
		if (f == null) return;
		try { f.set(mob, null); } catch (ReflectiveOperationException | RuntimeException ignored) {}
	}

	/** El único campo de objetivo no estático de la clase del mob, hallado una sola vez. */
	private static Field field() {
		if (fieldLookupDone) return targetField;
		synchronized (Targets.class) {
			if (!fieldLookupDone) {
				Field found = null;
				// Only fields declared directly on class_1308 are examined. Zero or several
				// matches give null, and the lookup is not repeated.
				for (Field f : class_1308.class.getDeclaredFields()) {
					if (f.getType() == class_1309.class && !Modifier.isStatic(f.getModifiers())) {
						if (found != null) { found = null; break; } // ambiguo: no adivinar
						found = f;
					}
				}
				if (found != null) {
					// If access cannot be granted, the field stays null for good.
					try { found.setAccessible(true); } catch (RuntimeException e) { found = null; }
				}
				targetField = found;
				fieldLookupDone = true;
			}
		}
		return targetField;
	}
}
