package com.torrador.util;

import com.torrador.core.CISounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_8113;

/**
 * <p>Los pájaros del aturdido no son partículas: son text displays. Por tick,
 * mientras dura el aturdido, cada pájaro se recoloca en una órbita sobre la
 * cabeza con un ángulo que avanza.
 *
 * <p>Los pájaros se retiran al acabarse el aturdido y llevan la etiqueta
 * {@code torrador_icon}.
 */
public final class DizzyBirds {

    /** Fuente propia del mod ({@code assets/torrador/font/dizzy.json}). */
    private static final class_2960 FONT = new class_2960("torrador", "dizzy");

    /** Un pájaro por glifo. */
    private static final String[] GLYPHS = {"\uE000", "\uE001", "\uE002"};

    /** Techo de víctimas aturdidas a la vez. */
    private static final int MAX_ACTIVE = 24;

    /** Velocidad angular de la órbita. */
    private static final double SPIN = 0.32; // rad/tick: ~1 vuelta cada 20 ticks

    /**
     * One entry per victim, because stun only extends an existing entry. The list is not
     * synchronized.
     */
    private static final List<Dizzy> ACTIVE = new ArrayList<>();

    private static final class Dizzy {
        final WeakReference<class_1309> victim;
        final List<WeakReference<class_1297>> birds = new ArrayList<>();
        final double phase;
        int ticksLeft;
        int age;

        Dizzy(class_1309 victim, int ticks) {
            this.victim = new WeakReference<>(victim);
            this.ticksLeft = ticks;
            // The entity id mod 12, times 0.5, gives a phase from 0 to 5.5 rad. For example, id 29
            // gives 5, which gives 2.5 rad.
            this.phase = (victim.method_5628() % 12) * 0.5; // desfasa las órbitas de víctimas distintas
        }

        void discard() {
            for (var ref : birds) {
                class_1297 e = ref.get();
                if (e != null) e.method_31472();
            }
            birds.clear();
        }
    }

    private DizzyBirds() {}

    // ── Alta ────────────────────────────────────────────────────────────────

    /** Aturde a {@code victim}: lentitud y fatiga de minería, navegación y objetivo
     *  cortados, y el sonido de los pajaritos. Re-invocarlo sobre una víctima ya
     *  aturdida solo alarga la duración si la nueva es mayor. */
    public static void stun(class_1309 victim, int ticks) {
        // Zero or negative durations and non-server levels apply no effects at all.
        if (ticks <= 0 || !(victim.method_37908() instanceof class_3218 level)) return;

        // The effects, navigation cut and sound are applied on every call, even when the victim
        // already has birds.
        victim.method_6092(new class_1293(class_1294.field_5909, ticks, 3));
        victim.method_6092(new class_1293(class_1294.field_5901, ticks, 2));

        if (victim instanceof class_1308 mob) {
            mob.method_5942().method_6340();
            Targets.clear(mob);
        }

        level.method_43128(null, victim.method_23317(), victim.method_23320(), victim.method_23321(),
                CISounds.DIZZY_BIRDS.get(), class_3419.field_15254, 0.8f, 1.0f);

        for (Dizzy d : ACTIVE) {
            if (d.victim.get() == victim) {
                d.ticksLeft = Math.max(d.ticksLeft, ticks);
                return; // ya tiene pájaros: solo se alarga la duración
            }
        }
        // At the cap, new victims still get the effects and sound but no birds, and isDizzy
        // reports false for them.
        if (ACTIVE.size() >= MAX_ACTIVE) return;

        final Dizzy d = new Dizzy(victim, ticks);
        for (String glyph : GLYPHS) {
            class_1297 bird = bird(level, glyph);
            if (bird == null) continue; // sin display, el aturdido sigue sin ese pájaro
            // The index equals the bird's position in birds, which tick also uses, so each bird
            // keeps its slot on the orbit.
            place(bird, victim, d, d.birds.size());
            level.method_8649(bird);
            d.birds.add(new WeakReference<>(bird));
        }
        ACTIVE.add(d);
    }

    public static boolean isDizzy(class_1309 entity) {
        for (Dizzy d : ACTIVE) if (d.victim.get() == entity) return true;
        return false;
    }

    // ── Vuelo ───────────────────────────────────────────────────────────────

    public static void tick() {
        if (ACTIVE.isEmpty()) return;

        final var it = ACTIVE.iterator();
        while (it.hasNext()) {
            final Dizzy d = it.next();
            final class_1309 victim = d.victim.get();
            // ticksLeft only drops while the victim is valid. With 20 ticks, the 20th call
            // discards the entry.
            if (victim == null || !victim.method_5805() || victim.method_31481() || --d.ticksLeft <= 0) {
                d.discard();
                it.remove();
                continue;
            }
            d.age++;

            for (int i = 0; i < d.birds.size(); i++) {
                class_1297 bird = d.birds.get(i).get();
                // Lost or removed birds are skipped, not respawned.
                if (bird == null || bird.method_31481()) continue;
                if (bird.method_37908() != victim.method_37908()) {
                    bird.method_31472(); // la víctima cambió de dimensión
                    continue;
                }
                place(bird, victim, d, i);
            }

            // Cada 5 ticks se vuelven a cortar la navegación y el objetivo.
            if (victim instanceof class_1308 mob && d.age % 5 == 0) {
                mob.method_5942().method_6340();
                Targets.clear(mob);
            }

            // Cada 24 ticks vuelve a sonar, más bajo y con un tono que varía.
            if (d.age % 24 == 0 && victim.method_37908() instanceof class_3218 level) {
                level.method_43128(null, victim.method_23317(), victim.method_23320(), victim.method_23321(),
                        CISounds.DIZZY_BIRDS.get(), class_3419.field_15254, 0.45f, 1.0f + 0.1f * ((d.age / 24) % 3));
            }
        }
    }

    /** Retira todos los pájaros y olvida a todas las víctimas. */
    public static void clear() {
        // Only the birds and entries go. Effects already applied to victims stay.
        for (Dizzy d : ACTIVE) d.discard();
        ACTIVE.clear();
    }

    /** Coloca al pájaro en su punto de la órbita sobre la cabeza. */
    private static void place(class_1297 bird, class_1309 victim, Dizzy d, int i) {
        final int n = Math.max(1, GLYPHS.length);
        // Birds sit 2π/3 apart (120°) and all advance 0.32 rad per tick.
        final double angle = d.phase + d.age * SPIN + i * Math.PI * 2 / n;
        // The radius is 0.55 of the victim's width, with a floor of 0.35. For example, width 1.0
        // gives 0.55 and width 0.4 gives 0.35.
        final double radius = Math.max(0.35, victim.method_17681() * 0.55);
        // ondulación vertical leve
        final double bob = Math.sin((d.age + i * 7) * 0.4) * 0.06;

        bird.method_5808(victim.method_23317() + Math.cos(angle) * radius,
                victim.method_23318() + victim.method_17682() + 0.15 + bob,
                victim.method_23321() + Math.sin(angle) * radius, 0.0f, 0.0f);
    }

    private static class_1297 bird(class_3218 level, String glyph) {
        class_1297 entity = class_1299.field_42457.method_5883(level);
        if (!(entity instanceof class_8113.class_8123 display)) return null;

        // Se configura por NBT: el glifo con la fuente propia, billboard center,
        // sin fondo ni sombra.
        try {
            class_2487 tag = new class_2487();
            tag.method_10582("text", class_2561.class_2562.method_10867(
                    class_2561.method_43470(glyph).method_27694(s ->
                            s.method_27704(FONT).method_10977(class_124.field_1068))));
            tag.method_10582("billboard", "center");
            tag.method_10582("alignment", "center");
            tag.method_10569("background", 0);
            tag.method_10567("shadow", (byte) 0);
            tag.method_10548("view_range", 0.6f);
            display.method_5651(tag);
        } catch (Throwable t) {
            display.method_31472(); // si falla la configuración, no hay pájaro
            return null;
        }
        display.method_5780("torrador_icon");
        return display;
    }
}
