package com.torrador.util;

import com.torrador.net.CINetwork;
import com.torrador.net.VisualStatePacket;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1308;

/**
 * Server-side registry of per-mob visual transforms, synced to tracking clients through
 * {@link VisualStatePacket}. Several producers can overlay the same mob: each overlay is
 * kept under its owner key, and removing one leaves the others in place. Active state is
 * re-sent every {@link #RESEND_INTERVAL} ticks so clients that start tracking mid-effect
 * pick it up; entries are dropped once the mob is removed or dead.
 */
public final class VisualState {

    private static final int RESEND_INTERVAL = 20;
    /**
     * Weak keys keep this map from holding removed mobs alive. It is unsynchronized, so all access
     * must come from one thread.
     */
    private static final Map<class_1308, Entry> ACTIVE = new WeakHashMap<>();
    /**
     * Counts ticks since the last full resend and is shared by all mobs.
     */
    private static int timer;

    private VisualState() {

    }

    /** Base values per mob plus per-owner overlays, each with its own deadline swept in
     * {@link #tick()}; overlays add to pitch, multiply scale and take the max flash. */
    private static final class Entry {

        final Map<Object, Overlay> overlays = new LinkedHashMap<>();
        float pitch, scale = 1f, flash, spin, alpha = 1f, rise, thread;
        UUID skin;

        boolean isNeutral() {

            // Values within a small tolerance of the defaults count as neutral, so a scale of
            // 1.0005 is neutral. Any overlay keeps the entry, even one with identity values.
            // Neutral entries are removed so the map holds only visible effects.
            return skin == null && thread < 0.001f && overlays.isEmpty() && Math.abs(pitch) < 0.01f && Math.abs(scale - 1f) < 0.001f
                    && flash < 0.001f && Math.abs(spin) < 0.01f && alpha > 0.999f && Math.abs(rise) < 0.001f;

        }

    }

    private record Overlay(float pitch, float scale, float flash, long until) {

    }

    /**
     * Sets the overlay for the given owner. It lasts until removed, or for {@code ticks}
     * ticks when that is positive.
     */
    public static void overlay(class_1308 mob, Object owner, float pitch, float scale, float flash, int ticks) {

        // Only the server world keeps state. Calls from the other side return at once.
        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());
        // ticks <= 0 gives Long.MAX_VALUE, which the sweep never reaches. At world time 1000 with
        // ticks 40, the overlay expires on the first tick at or after 1040.
        entry.overlays.put(owner, new Overlay(pitch, scale, flash, ticks > 0 ? mob.method_37908().method_8510() + ticks : Long.MAX_VALUE));
        send(mob, entry, 4);

    }

    /** Removes one owner's overlay; other overlays stay. */
    public static void removeOverlay(class_1308 mob, Object owner) {

        Entry entry = ACTIVE.get(mob);
        // An unknown owner changes nothing and sends no packet.
        if (entry == null || entry.overlays.remove(owner) == null) {
            return;

        }

        // Sent before the neutral check, so clients receive the reset values before the entry
        // disappears.
        send(mob, entry, 4);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    public static void pitch(class_1308 mob, float degrees) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());
        entry.pitch = degrees;
        // Lerp 0 snaps pitch on clients.
        send(mob, entry, 0);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    public static void scale(class_1308 mob, float factor, int lerpTicks) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());
        entry.scale = factor;
        send(mob, entry, lerpTicks);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    public static void flash(class_1308 mob, float amount, int lerpTicks) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());
        entry.flash = amount;
        send(mob, entry, lerpTicks);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    public static void spin(class_1308 mob, float degreesPerTick) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());
        entry.spin = degreesPerTick;
        send(mob, entry, 0);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    public static void fade(class_1308 mob, float alpha, float rise, int lerpTicks) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());
        entry.alpha = alpha;
        entry.rise = rise;
        send(mob, entry, lerpTicks);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    public static void thread(class_1308 mob, float length) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.get(mob);
        // A zero length with no entry has nothing to reset, so no entry is created and no packet
        // is sent.
        if (entry == null && length < 0.001f) {
            return;

        }

        if (entry == null) {
            entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());

        }

        // Negative lengths are clamped to 0.
        entry.thread = Math.max(0f, length);
        send(mob, entry, 0);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    /** Swaps the mob's rendered skin to the given player's; null resets it. */
    public static void skin(class_1308 mob, UUID player) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        Entry entry = ACTIVE.get(mob);
        // A null skin with no entry has nothing to reset.
        if (entry == null && player == null) {
            return;

        }

        if (entry == null) {
            entry = ACTIVE.computeIfAbsent(mob, (k) -> new Entry());

        }

        entry.skin = player;
        send(mob, entry, 0);
        if (entry.isNeutral()) {
            ACTIVE.remove(mob);

        }

    }

    /** Drops all transform state and notifies observers to reset the transforms instantly. */
    public static void clear(class_1308 mob) {

        if (mob.method_37908().method_8608()) {
            return;

        }

        // Without an entry no packet goes out, because clients already hold the defaults.
        if (ACTIVE.remove(mob) == null) {
            return;

        }

        // These are the Entry defaults: pitch 0, scale 1, flash 0, lerp 0, spin 0, alpha 1, rise
        // 0, thread 0 and no skin.
        CINetwork.sendToTracking(
                mob, new VisualStatePacket(
                        mob.method_5628(), 0f, 1f, 0f, 0, 0f, 1f, 0f, 0f, null
                )
        );

    }

    /**
     * Drops expired overlays and periodically re-sends all active state.
     */
    public static void tick() {

        if (ACTIVE.isEmpty()) {
            return;

        }

        for (Map.Entry<class_1308, Entry> active : ACTIVE.entrySet()) {
            class_1308 mob = active.getKey();
            Entry entry = active.getValue();
            // Sends with a 2-tick lerp, and only when something expired. An entry left neutral by
            // the sweep is not removed here.
            if (entry.overlays.values().removeIf((o) -> o.until <= mob.method_37908().method_8510())) {
                send(mob, entry, 2);

            }

        }

        // Full resend on every 20th tick.
        if (++timer < RESEND_INTERVAL) {
            return;

        }

        timer = 0;
        Iterator<Map.Entry<class_1308, Entry>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1308, Entry> active = it.next();
            class_1308 mob = active.getKey();
            // Dropped entries get no reset packet.
            if (mob.method_31481() || !mob.method_5805()) {
                it.remove();
                continue;

            }

            send(mob, active.getValue(), 0);

        }

    }

    private static void send(class_1308 mob, Entry entry, int lerpTicks) {

        float pitch = entry.pitch;
        float scale = entry.scale;
        float flash = entry.flash;
        for (Overlay overlay : entry.overlays.values()) {
            pitch += overlay.pitch;
            // Overlays combine so that base pitch 10 with overlays 5 and -3 gives 12, and base
            // scale 1.2 with overlays 0.5 and 2 stays 1.2. Flash takes the largest value.
            scale *= overlay.scale;
            flash = Math.max(flash, overlay.flash);

        }

        CINetwork.sendToTracking(mob, new VisualStatePacket(mob.method_5628(), pitch, scale, flash, lerpTicks, entry.spin, entry.alpha, entry.rise, entry.thread, entry.skin));

    }

}
