package com.torrador.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1802;

/**
 * Bookkeeping for mobs tied by a thread lead to an anchor entity. Tied mobs carry
 * {@link #TAG}; the active ties are checked once per tick so that vanished or
 * unleashed mobs get untagged and their anchors discarded. {@link #onItemJoin(class_1542)}
 * swallows the string item dropped when such a lead breaks.
 */
public final class ThreadLeads {

    /**
     * Marks a mob as tied. onItemJoin's fallback also uses it to recognise tied mobs that have no
     * tie in ACTIVE.
     */
    public static final String TAG = "torrador_threaded";

    /** Radius around a dropped string item in which a tied mob counts as its source. */
    private static final double MATCH_RANGE = 1.5;

    /** A tied mob and the entity its lead is attached to, both held weakly. */
    private record Tie(WeakReference<class_1308> mob, WeakReference<class_1297> anchor) {

    }

    /**
     * Guarded by its own monitor, and every access synchronizes on it. Weak references let a mob
     * or anchor be collected while still listed; tick drops ties whose mob reference has cleared.
     */
    private static final List<Tie> ACTIVE = new ArrayList<>();

    private ThreadLeads() {

    }

    /** Tags the mob and starts tracking its tie to the anchor. */
    public static void register(class_1308 mob, class_1297 anchor) {

        mob.method_5780(TAG);
        synchronized (ACTIVE) {
            ACTIVE.add(new Tie(new WeakReference<>(mob), new WeakReference<>(anchor)));

        }

    }

    public static void unregister(class_1308 mob) {

        mob.method_5738(TAG);
        synchronized (ACTIVE) {
            // Matches by identity and removes every tie for this mob, including duplicates from
            // repeated register calls. The anchor is left in place here.
            ACTIVE.removeIf((t) -> t.mob.get() == mob);

        }

    }

    /**
     * Called when an item entity joins the world. A string item appearing next to a
     * tied mob is the lead's drop and is consumed instead of staying in the world.
     */
    public static void onItemJoin(class_1542 item) {

        var stack = item.method_6983();
        if (!stack.method_31574(class_1802.field_8719)) {
            return;

        }

        // Squared so it can be compared directly with the squared distance: a range of 1.5 becomes
        // 2.25.
        double rangeSqr = MATCH_RANGE * MATCH_RANGE;
        boolean match = false;
        synchronized (ACTIVE) {
            for (Tie t : ACTIVE) {
                class_1308 mob = t.mob.get();
                // The same-world check stops a mob at matching coordinates in another world from
                // claiming the drop.
                if (mob != null && mob.method_37908() == item.method_37908() && mob.method_5858(item) <= rangeSqr) {
                    match = true;
                    break;

                }

            }

        }

        if (!match) {
            // Fall back to nearby mobs still carrying the tag without a tracked tie.
            List<class_1308> tagged = item.method_37908()
                    .method_8390(
                            class_1308.class, item.method_5829().method_1014(MATCH_RANGE),
                            (m) -> m.method_5752().contains(TAG)
                    );
            // Clearing the tag means each untracked mob claims at most one drop through this
            // fallback.
            for (class_1308 m : tagged) {
                m.method_5738(TAG);

            }

            match = !tagged.isEmpty();

        }

        if (!match) {
            return;

        }

        // Only one string is consumed. A stack of 3 becomes 2, and the item entity stays.
        if (stack.method_7947() > 1) {
            stack.method_7934(1);

        } else {
            // The discard is deferred through EndOfTick instead of happening inside the join
            // callback.
            EndOfTick.run(item::method_31472);

        }

    }

    /**
     * Drops ties whose mob is gone, removed, dead or no longer leashed: the mob loses
     * its tag and the anchor, if still present, is discarded.
     */
    public static void tick() {

        synchronized (ACTIVE) {
            if (ACTIVE.isEmpty()) {
                return;

            }

            Iterator<Tie> it = ACTIVE.iterator();
            while (it.hasNext()) {
                Tie t = it.next();
                class_1308 mob = t.mob.get();
                if (mob == null || mob.method_31481() || !mob.method_5805() || !mob.method_5934()) {
                    if (mob != null) {
                        mob.method_5738(TAG);

                    }

                    class_1297 anchor = t.anchor.get();
                    // Anchors that are already removed are skipped, so they are not discarded
                    // twice.
                    if (anchor != null && !anchor.method_31481()) {
                        anchor.method_31472();

                    }

                    it.remove();
                    continue;

                }

            }

        }

    }

    /**
     * Ties are dropped without untagging their mobs or discarding their anchors.
     */
    public static void clear() {

        synchronized (ACTIVE) {
            ACTIVE.clear();

        }

    }

}
