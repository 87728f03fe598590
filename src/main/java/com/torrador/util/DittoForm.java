package com.torrador.util;

import com.torrador.CIConfig;
import com.torrador.api.InstinctEvents;
import com.torrador.behavior.DittoTransformPassive;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.bridge.DittoFormsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1321;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

/**
 * Permite a un dueño transformar a su propio Ditto en el Pokémon al que mira.
 *
 * <p>A diferencia de {@link DittoTransformPassive}, el Ditto tiene que ser tuyo,
 * estar fuera de la pokébola y el jugador tiene que mirar a un Pokémon cercano
 * que no sea otro Ditto. Al volver a usarlo sin mirar a nada con el Ditto ya
 * transformado se revierte.
 *
 * <p>La forma caduca por tiempo y también al entrar en combate, y un disfraz
 * persistido se deshace al volver a cargar la entidad.
 */
public final class DittoForm {

    /** Marca persistente de que ahora mismo es un disfraz de {@code /dittoform}. */
    public static final String TAG = "ci_ditto_form";

    /**
     * Prefix for translation keys. tr appends the key and passes the English text as the fallback.
     */
    private static final String K = "torrador.dittoform.";

    /**
     * The radius in blocks, around the owner's box, in which the owner's Dittos are searched.
     */
    private static final double SEARCH_RADIUS = 96.0;
    /**
     * Expiry and battle checks run every 10 ticks, so a form can outlast its deadline by up to 9
     * ticks.
     */
    private static final int CHECK_EVERY = 10;

    /** Dittos transformados, con su tope en tick de mundo. */
    private static final Map<class_1308, Long> ACTIVE = new WeakHashMap<>();

    private static int timer;

    private DittoForm() {}

    private static class_2561 tr(String key, String fallback) {
        return class_2561.method_48321(K + key, fallback);
    }

    private static void say(class_3222 player, String key, String fallback) {
        player.method_7353(tr(key, fallback), true);
    }

    // ── Uso ─────────────────────────────────────────────────────────────────

    public static boolean use(class_3222 player, int slot) {
        if (!CIConfig.dittoFormEnabled()) {
            say(player, "disabled", "/dittoform is switched off on this server.");
            return false;
        }
        // Outside a server level this returns false and sends no message.
        if (!(player.method_37908() instanceof class_3218 level)) return false;

        final List<class_1308> dittos = dittosOut(level, player);
        if (dittos.isEmpty()) {
            say(player, "no_ditto", "You need a Ditto of yours out of its ball.");
            return false;
        }

        // null means several Dittos are out and the slot did not pick one of them.
        final class_1308 ditto = choose(player, dittos, slot);
        if (ditto == null) {
            say(player, "select_ditto", "Several Dittos are out: select the one you want in your party.");
            return false;
        }

        final class_1308 target = aimedPokemon(level, player, ditto);
        // The revert path runs before the busy check, so a busy Ditto can still be reverted.
        if (target == null) {
            // Sin mirar a nada: si el Ditto ya estaba transformado esto es un "volver".
            if (ACTIVE.containsKey(ditto)) {
                revert(ditto);
                say(player, "reverted", "Your Ditto goes back to normal.");
                return true;
            }
            say(player, "no_target", "Aim at a Pokémon to copy.");
            return false;
        }

        if (Riding.isBusy(ditto) || ditto.method_5765() || CobblemonBridge.isBattling(ditto)) {
            say(player, "busy", "Your Ditto is busy right now.");
            return false;
        }

        // Si ya copiaba a otro, primero se revierte.
        if (ACTIVE.containsKey(ditto)) revert(ditto);

        // An array lets the lambda write the result. If action never runs the callback, done stays
        // false and the use counts as failed.
        final boolean[] done = {false};
        InstinctEvents.action(ditto, "ditto_transform", () -> done[0] = transform(ditto, target));
        if (!done[0]) {
            say(player, "failed", "Your Ditto could not copy that Pokémon.");
            return false;
        }

        // The deadline is absolute world time. For example, at game time 1000 with 6000 configured
        // ticks, the form expires at 7000. The tag lets a later load from disk find the disguise.
        ACTIVE.put(ditto, level.method_8510() + CIConfig.dittoFormTicks());
        ditto.method_5780(TAG);
        puff(level, ditto);
        say(player, "done", "Your Ditto transformed!");
        return true;
    }

    /** Si alguna especie del objetivo está habilitada en {@link DittoFormsCompat}, el disfraz
     *  se aplica por esa vía; si no, con la transformación nativa. Devuelve si se aplicó.
     *  Un Ditto que ya está transformado no se vuelve a transformar. */
    private static boolean transform(class_1308 ditto, class_1308 target) {
        if (CobblemonBridge.isTransformed(ditto)) return false;
        if (DittoFormsCompat.available()) {
            final Set<String> enabled = DittoFormsCompat.enabledSpecies();
            for (String id : CobblemonBridge.speciesIds(target)) {
                // Solo ids sin namespace.
                if (id.indexOf(':') < 0 && enabled.contains(id)) {
                    // The first enabled id decides. Its result is returned even when false, with
                    // no fallback to the native transform.
                    return DittoFormsCompat.disguise(ditto, id);
                }
            }
        }
        return CobblemonBridge.nativeTransformAvailable() && CobblemonBridge.transformInto(ditto, target);
    }

    private static List<class_1308> dittosOut(class_3218 level, class_3222 owner) {
        final List<class_1308> found = new ArrayList<>();
        final class_238 box = owner.method_5829().method_1014(SEARCH_RADIUS);
        for (class_1308 mob : level.method_8390(class_1308.class, box,
                e -> e.method_5805() && CobblemonBridge.isPokemon(e))) {
            // A mob qualifies only if it is of the owned type, its owner id equals the player's,
            // and its species ids include "ditto".
            if (mob instanceof class_1321 pet
                    && owner.method_5667().equals(pet.method_6139())
                    && CobblemonBridge.speciesIds(mob).contains("ditto")) {
                found.add(mob);
            }
        }
        return found;
    }

    /** Un solo Ditto fuera: se usa ese. Varios: hay que elegirlo por hueco del equipo. */
    private static class_1308 choose(class_3222 player, List<class_1308> dittos, int slot) {
        if (dittos.size() == 1) return dittos.get(0);
        // Slots are 1-based here, so 0 or less cannot pick among several Dittos. The party entity
        // must also be one of the Dittos found nearby.
        if (slot < 1) return null;
        final class_1308 picked = CobblemonBridge.partyEntity(player, slot - 1);
        return picked != null && dittos.contains(picked) ? picked : null;
    }

    // ── Puntería ────────────────────────────────────────────────────────────

    /** Un bloque de por medio corta el alcance. Primero se busca una entidad sobre la línea
     *  de mirada; si no hay, el Pokémon más alineado con la mirada dentro del alcance. */
    private static class_1308 aimedPokemon(class_3218 level, class_3222 player, class_1308 ditto) {
        final double range = CIConfig.dittoFormRange();
        final class_243 eye = player.method_33571();
        final class_243 look = player.method_5828(1.0F);
        class_243 end = eye.method_1019(look.method_1021(range));

        // The ray stops at blocks. On a hit, end and limit shrink to the hit point, so Pokémon
        // behind a wall are ignored.
        final class_239 block = level.method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        double limit = range;
        if (block.method_17783() != class_239.class_240.field_1333) {
            end = block.method_17784();
            limit = eye.method_1022(end);
        }

        // The box covers the whole range, grown by 1. The block cut is applied through end for the
        // ray and through limit for the fallback scan.
        final class_238 box = player.method_5829()
                .method_18804(look.method_1021(range)).method_1014(1.0);
        final Predicate<class_1297> valid = e -> e != ditto && e != player
                && e.method_5805() && e instanceof class_1308 m
                && CobblemonBridge.isPokemon(m) && !CobblemonBridge.speciesIds(m).contains("ditto");

        final class_3966 hit = class_1675.method_18077(level, player, eye, end, box, valid);
        if (hit != null && hit.method_17782() instanceof class_1308 m) return m;

        class_1308 best = null;
        double bestDot = 0.985; // ~10 grados: hace falta mirar de verdad
        for (class_1308 m : level.method_8390(class_1308.class, box, valid::test)) {
            final class_243 to = m.method_5829().method_1005().method_1020(eye);
            final double dist = to.method_1033();
            // Mobs closer than 0.5, or farther than the limit plus their own width, are skipped.
            if (dist < 0.5 || dist > limit + m.method_17681()) continue;
            // This is the cosine between the unit vector to the mob and the look vector. The mob
            // with the highest value above 0.985 wins.
            final double dot = to.method_1021(1.0 / dist).method_1026(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = m;
            }
        }
        return best;
    }

    // ── Caducidad y reversión ───────────────────────────────────────────────

    private static void revert(class_1308 ditto) {
        // The cleanup matches tick: forget the entry, undisguise, drop the tag, then puff only on
        // a server level.
        ACTIVE.remove(ditto);
        DittoTransformPassive.undisguise(ditto);
        ditto.method_5738(TAG);
        if (ditto.method_37908() instanceof class_3218 level) puff(level, ditto);
    }

    public static void tick() {
        if (ACTIVE.isEmpty()) return;
        if (++timer < CHECK_EVERY) return;
        timer = 0;

        final var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            final var entry = it.next();
            final class_1308 ditto = entry.getKey();
            // The tag stays on a removed entity, so if it is later loaded from disk, onJoin undoes
            // the disguise.
            if (ditto.method_31481() || !ditto.method_5805()) {
                it.remove();
                continue;
            }
            // The form expires once world time reaches the stored deadline.
            final boolean expired = ditto.method_37908().method_8510() >= entry.getValue();
            if (expired || CobblemonBridge.isBattling(ditto)) {
                it.remove();
                DittoTransformPassive.undisguise(ditto);
                ditto.method_5738(TAG);
                if (ditto.method_37908() instanceof class_3218 level) puff(level, ditto);
            }
        }
    }

    /** En la carga desde disco: un disfraz marcado que no está activo se deshace al final del tick. */
    public static void onJoin(class_1297 entity, boolean loadedFromDisk) {
        if (!loadedFromDisk || !(entity instanceof class_1308 mob) || !mob.method_5752().contains(TAG)) return;
        // The check waits for the end of the tick. If the mob is in ACTIVE by then, it keeps its
        // disguise.
        EndOfTick.run(() -> {
            if (ACTIVE.containsKey(mob)) return;
            DittoTransformPassive.undisguise(mob);
            mob.method_5738(TAG);
        });
    }

    private static void puff(class_3218 level, class_1308 mob) {
        // Twelve particles at mid-height, spread 0.3 on each axis.
        level.method_14199(class_2398.field_11203, mob.method_23317(),
                mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(),
                12, 0.3, 0.3, 0.3, 0.03);
        level.method_8396(null, mob.method_24515(), class_3417.field_15095, class_3419.field_15254, 0.8f, 1.3f);
    }
}
