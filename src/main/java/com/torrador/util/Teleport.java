package com.torrador.util;

import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Utilidades de recolocación rápida.
 */
public final class Teleport {
	private static final int TRIES = 16;

	private Teleport() {}

	/**
	 * Teleporta a un punto al azar en el anillo {@code [min, max]} en torno al mob,
	 * sobre la superficie, sin fluido debajo y con espacio libre. Prueba hasta
	 * {@link #TRIES} veces.
	 */
	public static boolean away(class_1308 mob, double min, double max) {
		class_1937 level = mob.method_37908();
		// The ring is at least 1 block wide and starts at least 1 block out: min 0, max 0 becomes
		// [1, 2].
		double from = Math.max(1.0, min);
		double to = Math.max(from + 1.0, max);
		for (int i = 0; i < TRIES; i++) {
			double angle = mob.method_6051().method_43058() * Math.PI * 2.0;
			// Distance is uniform along the radius, so points cluster toward the inner edge.
			double distance = from + mob.method_6051().method_43058() * (to - from);
			double x = mob.method_23317() + Math.cos(angle) * distance;
			double z = mob.method_23321() + Math.sin(angle) * distance;
			// Unloaded columns are skipped before the heightmap is queried.
			if (!level.method_22340(class_2338.method_49637(x, mob.method_23318(), z))) continue;

			class_2338 ground = level.method_8598(class_2902.class_2903.field_13203, class_2338.method_49637(x, mob.method_23318(), z));
			// The ground column must be loaded and the block below it must have no fluid.
			if (!level.method_22340(ground) || !level.method_8316(ground.method_10074()).method_15769())
				continue;
			double y = ground.method_10264();
			// The bounding box is shifted by the same offset as the move, to test for collisions
			// where the mob lands.
			class_238 landed = mob.method_5829().method_989(x - mob.method_23317(), y - mob.method_23318(), z - mob.method_23321());
			if (!level.method_8587(mob, landed)) continue;

			// Effects play at both the origin and the destination. Navigation stops before the
			// move so the old path is not resumed.
			fx(mob);
			mob.method_5942().method_6340();
			mob.method_5859(x, y, z);
			fx(mob);
			return true;
		}
		return false;
	}

	/** Partículas y sonido en la posición actual del mob. */
	public static void fx(class_1308 mob) {
		if (mob.method_37908() instanceof class_3218 serverLevel) serverLevel.method_14199(class_2398.field_11214,
				mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(), 32, 0.4, 0.5, 0.4, 0.15);
		mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), class_3417.field_14879, class_3419.field_15254, 0.8F, 1.2F);
	}

	/** Dirección unitaria que se aleja de {@code threat}; el eje X si ambos coinciden. */
	public static class_243 awayFrom(class_1308 mob, class_243 threat) {
		class_243 direction = mob.method_19538().method_1020(threat);
		// A squared length below 1e-4 means the points are closer than 0.01, so normalising is
		// avoided.
		return direction.method_1027() < 1.0E-4 ? new class_243(1, 0, 0)
				: direction.method_1029();
	}
}
