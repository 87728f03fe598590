package com.torrador.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * Illusory valuables: item displays that hang near their owner showing a valuable item, turn into
 * junk when they expire or the owner is hurt, and pop 20 ticks later.
 *
 * <p>Every display carries our tag, so {@link #onJoin} and {@link #sweep} discard any tagged
 * display that {@link #LIVE} does not track (for instance one left over from before a restart).
 * At most 128 displays are live at once.
 */
public final class GlyphIllusions {
    private GlyphIllusions() {
    }

    private static final String TAG = "torrador.glyph_illusion";
    private static final int CAP = 128;

    /** The three valuables a display starts out showing. */
    private static final List<class_1792> VALUABLES = List.of(
            class_1802.field_8477, class_1802.field_22020, class_1802.field_8058);

    /**
     * Per-display state. expires holds the turn-to-junk time while junk is false and the pop
     * deadline afterwards.
     */
    private static final class Entry {
        final class_8113.class_8122 display;
        final WeakReference<class_1308> owner;
        long expires; // game time: first the turn to junk, then the pop deadline
        boolean junk;

        Entry(class_8113.class_8122 display, class_1308 owner, long expires) {
            this.display = display;
            this.owner = new WeakReference<>(owner);
            this.expires = expires;
        }
    }

    /** Every live display by UUID; the owner reference is weak. */
    private static final Map<UUID, Entry> LIVE = new LinkedHashMap<>();

    /** Spawns up to three displays in a ring around {@code pos}; each turns to junk after
     *  {@code lifetimeTicks}, clamped to 20–1200 ticks. */
    public static void spawn(class_1308 owner, class_243 pos, int lifetimeTicks, int count) {
        if (!(owner.method_37908() instanceof class_3218 level)) return;
        // The loop stops early once CAP displays are live, so a cast may spawn fewer than
        // requested.
        for (int i = 0; i < Math.min(3, count) && LIVE.size() < CAP; i++) { // at most three per cast
            class_8113.class_8122 display = (class_8113.class_8122) class_1299.field_42456.method_5883(level);
            if (display == null) continue;
            // The angle divides by count, not by three. With count 5, only three displays spawn,
            // at 0, 72 and 144 degrees.
            final double angle = Math.PI * 2.0 * i / Math.max(1, count);
            final double radius = 0.6;
            display.method_5814(pos.field_1352 + Math.cos(angle) * radius, pos.field_1351 + 0.3,
                    pos.field_1350 + Math.sin(angle) * radius);
            display.method_5684(true);
            display.method_5780(TAG);
            GameplayCompat.displayItem(display,
                    new class_1799(VALUABLES.get(i % VALUABLES.size())));
            final Entry entry = new Entry(display, owner,
                    level.method_8510() + Math.max(20, Math.min(1200, lifetimeTicks)));
            // The display is tracked before it is added to the level, so onJoin sees it in LIVE
            // and keeps it. If adding fails, the entry is undone and the display discarded.
            LIVE.put(display.method_5667(), entry);
            if (!level.method_8649(display)) {
                LIVE.remove(display.method_5667());
                display.method_31472();
            }
        }
    }

    /** Discards a tagged display that is not tracked in {@link #LIVE}. */
    public static void onJoin(class_1297 entity) {
        if (entity.method_5752().contains(TAG) && !LIVE.containsKey(entity.method_5667())) {
            entity.method_31472();
        }
    }

    /** Drives every display's turn-to-junk and pop off {@link #LIVE}. */
    public static void tick() {
        final Iterator<Entry> it = LIVE.values().iterator();
        while (it.hasNext()) {
            final Entry e = it.next();
            final class_1308 owner = e.owner.get();
            final class_8113.class_8122 d = e.display;
            // A display removed elsewhere is only forgotten here, not discarded again.
            if (d.method_31481()) {
                it.remove();
            } else if (owner == null || owner.method_31481() || !owner.method_5805()
                    || owner.method_37908() != d.method_37908()) {
                d.method_31472(); // owner gone or in another level: don't orphan the display
                it.remove();
            } else {
                final long now = d.method_37908().method_8510();
                if (!e.junk && (now >= e.expires || owner.field_6235 > 0)) { // expired, or the owner was hurt
                    // The junk item follows the display's entity id mod 3, so each display always
                    // turns into the same item. floorMod keeps a negative id within 0 to 2.
                    final class_1792 out = switch (Math.floorMod(d.method_5628(), 3)) {
                        case 0 -> class_1802.field_8600;
                        case 1 -> class_1802.field_8145;
                        default -> class_1802.field_8745;
                    };
                    GameplayCompat.displayItem(d, new class_1799(out));
                    e.junk = true;
                    // From here on, expires is the pop deadline, 20 ticks after the turn.
                    e.expires = now + 20;
                } else if (e.junk && now >= e.expires) {
                    d.method_31472();
                    it.remove();
                }
            }
        }
    }

    /** Removes the displays of {@code owner}. While the owner is alive and hurt they turn to junk
     *  instead and are popped by {@link #tick} 20 ticks later. */
    public static void remove(class_1308 owner) {
        for (final Iterator<Entry> it = LIVE.values().iterator(); it.hasNext(); ) {
            final Entry e = it.next();
            if (e.owner.get() == owner) {
                // A living, hurt owner keeps its displays for the junk-then-pop sequence; any
                // other owner loses them at once. Displays already junk keep their existing pop
                // deadline.
                if (owner.method_5805() && owner.field_6235 > 0) {
                    if (!e.junk) {
                        // Here the junk item is always the same one, unlike the per-display pick
                        // in tick.
                        GameplayCompat.displayItem(e.display, new class_1799(class_1802.field_8145));
                        e.junk = true;
                        e.expires = owner.method_37908().method_8510() + 20;
                    }
                } else {
                    e.display.method_31472();
                    it.remove();
                }
            }
        }
    }

    /** Despawns every live display. */
    public static void clear() {
        for (final Entry e : LIVE.values()) {
            e.display.method_31472();
        }
        LIVE.clear();
    }

    /** Runs {@link #onJoin} over every entity in every level. */
    public static void sweep(MinecraftServer server) {
        // Every tagged display not in LIVE is discarded. If LIVE is empty, that means all of them.
        for (final class_3218 level : server.method_3738()) {
            // Copied first, so discarding does not change the world's entity iteration while it runs.
            final List<class_1297> entities = new ArrayList<>();
            level.method_27909().forEach(entities::add);
            for (final class_1297 entity : entities) {
                onJoin(entity);
            }
        }
    }
}
