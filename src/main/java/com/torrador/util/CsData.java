package com.torrador.util;

import com.torrador.platform.Platform;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

/**
 * Lectura/escritura de lo que CobbleStrike deja en los mobs (reaccion,
 * combate, fatiga, carrona) y del contenedor propio de los instintos
 * (ocupado, rol, grupos). Todo en datos NBT persistentes de la entidad.
 */
public final class CsData {
    private static final String CS = "cobblestrike";        // datos de CobbleStrike
    private static final String CI = "torrador";     // propio: busy, rol y grupos
    private static final String CS_EXHAUSTED_UNTIL = "cobblestrike_exhausted_until";

    public static final String GUARDING = "guarding";
    public static final String RIVALRY = "rivalry";
    public static final String FUSING = "fusing";

    private CsData() {}

    public record Reaction(String kind, UUID threat, long until) {}

    // Contenedor de CobbleStrike, o null si no existe (10 = compound)
    private static class_2487 cs(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        // Type 10 is compound. When the CobbleStrike container is absent, this returns null and
        // nothing is created.
        return data.method_10573(CS, 10) ? data.method_10562(CS) : null;
    }

    private static long now(class_1308 mob) {
        return mob.method_37908().method_8510();
    }

    /** Reaccion vigente de CobbleStrike, o null si falta o ya vencio (8 = string). */
    public static Reaction reaction(class_1308 mob) {
        class_2487 cs = cs(mob);
        // Needs a string reaction and a UUID threat. A missing until reads as 0, so the reaction
        // counts as expired.
        if (cs != null && cs.method_10573("reaction", 8) && cs.method_25928("threat")) {
            if (cs.method_10537("until") <= now(mob)) {
                return null;
            }
            // Upper-cased with Locale.ROOT so the kind does not depend on the default locale.
            return new Reaction(cs.method_10558("reaction").toUpperCase(Locale.ROOT),
                cs.method_25926("threat"), cs.method_10537("until"));
        }
        return null;
    }

    /** Borra la reaccion si sigue siendo la esperada. */
    public static void acknowledge(class_1308 mob, Reaction expected) {
        Reaction current = reaction(mob);
        // Clears only when the stored reaction still equals the expected one. Record equality
        // compares kind, threat and until, so a newer reaction written since is kept.
        if (expected == null || !expected.equals(current)) {
            return;
        }
        // Not null here, because current was read from this same container.
        class_2487 data = cs(mob);
        data.method_10551("reaction");
        data.method_10551("threat");
        data.method_10551("until");
    }

    /** true mientras CobbleStrike lo marque en combate. */
    public static boolean engaged(class_1308 mob) {
        class_2487 cs = cs(mob);
        // Strictly greater: at the engaged tick itself, combat is already over.
        return cs != null && cs.method_10537("engaged") > now(mob);
    }

    public static boolean exhausted(class_1308 mob) {
        long now = now(mob);
        class_2487 data = Platform.persistentData(mob);
        // Exhaustion is checked in two places: a top-level key and the exhausted entry inside the
        // CobbleStrike container.
        if (data.method_10537(CS_EXHAUSTED_UNTIL) > now) {
            return true;
        }
        class_2487 cs = data.method_10573(CS, 10) ? data.method_10562(CS) : null;
        return cs != null && cs.method_10537("exhausted") > now;
    }

    /** Punto de carrona ofrecido por CobbleStrike, o null si falta o ya vencio. */
    public static class_243 carrion(class_1308 mob) {
        class_2487 cs = cs(mob);
        if (cs != null && cs.method_10573("carrion", 10)) {
            class_2487 c = cs.method_10562("carrion");
            // Same expiry rule as reaction: a missing until reads as 0 and counts as expired.
            if (c.method_10537("until") <= now(mob)) {
                return null;
            }
            return new class_243(c.method_10574("x"), c.method_10574("y"), c.method_10574("z"));
        }
        return null;
    }

    /** Borra la carrona ofrecida. */
    public static void clearCarrion(class_1308 mob) {
        class_2487 cs = cs(mob);
        if (cs != null) {
            cs.method_10551("carrion");
        }
    }

    //BUSY

    private static class_2487 ci(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        // A missing key yields a new empty compound that is not yet part of data.
        class_2487 ci = data.method_10562(CI);
        data.method_10566(CI, ci); // si faltaba, el compuesto nuevo queda guardado
        return ci;
    }

    /** Marca el mob como ocupado por un instinto durante unos ticks. */
    public static void markBusy(class_1308 mob, int ticks) {
        // Stored as an absolute tick: now + ticks.
        ci(mob).method_10544("busy", now(mob) + ticks);
    }

    /** Libera el ocupado. */
    public static void clearBusy(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        // Clearing never creates the container when it is absent.
        if (data.method_10573(CI, 10)) {
            data.method_10562(CI).method_10551("busy");
        }
    }

    //ROLES

    /**
     * Marca un rol con caducidad que otros instintos pueden leer para
     * ajustarse. No manda nada: solo informa.
     */
    public static void markRole(class_1308 mob, String role, int ticks) {
        class_2487 ci = ci(mob);
        ci.method_10582("role", role);
        ci.method_10544("roleUntil", now(mob) + ticks);
    }

    /** El rol vigente de este mob, o null si no hay uno marcado (o caducó). */
    public static String role(class_1308 mob) {
        class_2487 data = Platform.persistentData(mob);
        if (!data.method_10573(CI, 10)) {
            return null;
        }
        class_2487 ci = data.method_10562(CI);
        // The role counts only with a string value and a roleUntil still in the future.
        if (!ci.method_10573("role", 8) || ci.method_10537("roleUntil") <= now(mob)) {
            return null;
        }
        return ci.method_10558("role");
    }

    /** Quita el rol solo si es el indicado. */
    public static void clearRole(class_1308 mob, String role) {
        class_2487 data = Platform.persistentData(mob);
        if (!data.method_10573(CI, 10)) {
            return;
        }
        class_2487 ci = data.method_10562(CI);
        // Only the named role is removed. A different role marked since stays.
        if (role.equals(ci.method_10558("role"))) {
            ci.method_10551("role");
            ci.method_10551("roleUntil");
        }
    }

    // Grupos
    public static void writeGroups(class_1308 m, Collection<String> groups) {
        // An empty collection leaves any stored list unchanged.
        if (groups.isEmpty()) {
            return;
        }
        class_2499 list = new class_2499();
        for (String g : groups) list.add(class_2519.method_23256(g));
        // Replaces any earlier list rather than merging with it.
        ci(m).method_10566("groups", list);
    }
}
