package com.torrador.util;

import com.torrador.bridge.CobblemonBridge;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_3532;

/**
 * Carrera de instinto de los Pokémon, con una velocidad modulada por su stat de
 * velocidad.
 */
public final class Sprint {
	/** Stat de velocidad con el que se alcanza el bono completo. */
	private static final double SPEED_CEILING = 548.0;
	/** Stat usado cuando la criatura no ofrece uno. */
	private static final int DEFAULT_STAT = 70;

	/** Banderas previas a {@link #begin}, restauradas en {@link #end}. */
	private static final Map<class_1308, Boolean> HAD_SPRINT = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<class_1308, Boolean> HAD_FLAG = Collections.synchronizedMap(new WeakHashMap<>());

	/** Multiplicador que el sprint aplica a la velocidad; {@link #nav} lo descuenta. */
	public static final double SPRINT_ATTRIBUTE_FACTOR = 1.3;

	private Sprint() {}

	/**
	 * Velocidad del Pokémon: {@code base} más {@code bonus} escalado linealmente por
	 * su stat de velocidad, limitado entre 0 y {@link #SPEED_CEILING}.
	 */
	public static double speed(class_1308 mob, double base, double bonus) {
		// Example: stat 274 gives t = 0.5 and speed = base + bonus / 2. Stats above 548 are capped
		// at t = 1.
		double t = class_3532.method_15350(CobblemonBridge.speedStat(mob, DEFAULT_STAT) / SPEED_CEILING, 0.0, 1.0);
		return base + bonus * t;
	}

	/** Velocidad del camino: el atributo ya incluye el multiplicador del sprint. */
	public static double nav(class_1308 mob, double effective) {
		// Dividing cancels the sprint multiplier: effective 1.3 becomes a navigation speed of 1.0
		// while sprinting.
		return mob.method_5624() ? effective / SPRINT_ATTRIBUTE_FACTOR : effective;
	}

	/** Pone al Pokémon en carrera de instinto. */
	public static void begin(class_1308 mob) {
		// Only the first begin records prior state, so repeated begins keep the original values
		// for end.
		if (!HAD_FLAG.containsKey(mob)) HAD_FLAG.put(mob, mob.method_6510());
		HAD_SPRINT.putIfAbsent(mob, mob.method_5624());
		mob.method_5728(true);
		mob.method_19540(true);
	}

	/**
	 * Running is tracked by the HAD_FLAG key alone, from begin until end.
	 */
	public static boolean isRunning(class_1308 mob) { return HAD_FLAG.containsKey(mob); }

	/** Vuelve al mob a su estado previo al {@link #begin}. */
	public static void end(class_1308 mob) {
		Boolean sprint = HAD_SPRINT.remove(mob);
		// Only flags that were off before begin are turned off. Ones that were already on are left
		// on.
		if (sprint != null && !sprint && mob.method_5624()) mob.method_5728(false);
		Boolean had = HAD_FLAG.remove(mob);
		if (had != null && !had) mob.method_19540(false);
	}

	/**
	 * Mantiene las banderas de carrera y reajusta la velocidad de la navegación en
	 * curso.
	 */
	public static void refresh(class_1314 mob, double speed) {
		// Re-applies the flags if something else switched them off while running.
		if (isRunning(mob)) {
			if (!mob.method_6510()) mob.method_19540(true);
			if (!mob.method_5624()) mob.method_5728(true);
		}
		// Speed is adjusted only while a path is in progress; otherwise navigation is left
		// untouched.
		if (!mob.method_5942().method_6357())
			mob.method_5942().method_6344(nav(mob, speed));
	}
}
