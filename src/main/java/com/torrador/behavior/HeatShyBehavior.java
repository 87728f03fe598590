/*
 * Recalls an owned Pokémon for as long as applies holds. The recall happens when method_5809 or
 * method_5771 is true, when the last damage source lacks the tag class_8103.field_42250, or when
 * onAttacked is called. Otherwise the Pokémon drips particles each tick. The recalled flag stops
 * repeated recalls and is reset only when tick finds that applies no longer holds. The static
 * applies and owner helpers are shared with the nested Stick goal, which follows the owner under
 * the same dimension rules and teleports to it when it falls far behind.
 */
package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.Retaliating;
import com.torrador.util.Riding;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;

/**
 * While an owned Pokémon is in an applicable dimension it recalls itself when it catches
 * fire, touches lava or takes damage outside the ignored damage tag; otherwise it keeps
 * dripping particles. A {@link Stick} companion goal keeps the Pokémon close to its trainer.
 */
public final class HeatShyBehavior implements PassiveBehavior, Retaliating {

    /**
     * Level ids, matched after CobblemonBridge.normalise. An empty set leaves only levels whose
     * method_8597 comp_644 value is true.
     */
    private final java.util.Set<String> dimensions;
    private final boolean recallOnHurt;
    private final boolean recallOnFire;
    private final boolean drip;
    private final boolean notify;

    /**
     * Set only after the bridge reports a successful recall, which allows one recall per stretch
     * in which applies holds.
     */
    private boolean recalled;

    public HeatShyBehavior(Params params) {
        this.dimensions = params.getStringSet("dimensions");
        this.recallOnHurt = params.getBoolean("recallOnHurt", true);
        this.recallOnFire = params.getBoolean("recallOnFire", true);
        this.drip = params.getBoolean("drip", true);
        this.notify = params.getBoolean("notify", true);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (!applies(mob, dimensions)) {
            recalled = false;
            return;
        }
        // Nothing happens unless the level is a class_3218.
        if (!(mob.method_37908() instanceof class_3218 level)) return;

        // Fire and lava checks come before the damage-source check, and each path returns, so at
        // most one recall is attempted per tick.
        if (recallOnFire && (mob.method_5809() || mob.method_5771())) {
            recall(mob);
            return;
        }
        class_1282 last = mob.method_6081();
        // A null last damage source skips this check; any non-null source without the tag triggers
        // a recall.
        if (recallOnHurt && last != null && !last.method_48789(class_8103.field_42250)) {
            recall(mob);
            return;
        }

        if (drip) {
            level.method_14199(class_2398.field_18306,
                    mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.8, mob.method_23321(),
                    3, mob.method_17681() * 0.4, 0.1, mob.method_17681() * 0.4, 0);
        }
    }

    @Override
    public void onAttacked(class_1308 self, class_1309 attacker) {
        // This reacts to hits without waiting for tick; recalled keeps the two paths from
        // recalling twice.
        if (recallOnHurt && applies(self, dimensions)) {
            recall(self);
        }
    }

    private void recall(class_1308 mob) {
        if (recalled || !(mob.method_37908() instanceof class_3218 level)) return;
        // A failed recall leaves recalled false, so it is tried again on a later tick or hit.
        if (!CobblemonBridge.recall(mob)) return;
        recalled = true;

        level.method_14199(class_2398.field_11204,
                mob.method_23317(), mob.method_23318() + mob.method_17682() * 0.5, mob.method_23321(),
                12, 0.3, 0.3, 0.3, 0.02);
        level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                class_3417.field_15102, class_3419.field_15254, 0.8f, 1.2f);

        // The message goes only to an owner, found through owner, that is a class_1657.
        if (notify && owner(mob) instanceof class_1657 player) {
            player.method_7353(class_2561.method_43469(
                    "torrador.heat_shy.recall", mob.method_5477()), true);
        }
    }

    /**
     * Being owned and not battling is required. Then a level whose method_8597 comp_644 value is
     * true qualifies no matter what the set contains.
     */
    static boolean applies(class_1308 mob, java.util.Set<String> dimensions) {
        if (!CobblemonBridge.isOwned(mob)) return false;
        if (CobblemonBridge.isBattling(mob)) return false;
        class_1937 level = mob.method_37908();
        if (level.method_8597().comp_644()) return true;
        // Otherwise the level id, normalised as the set is, must be in the set. An empty set means
        // only the case above qualifies.
        return !dimensions.isEmpty()
                && dimensions.contains(
                        CobblemonBridge.normalise(level.method_27983().method_29177().toString()));
    }

    /**
     * Only class_1321 instances yield an owner; every other mob gives null, which makes Stick
     * decline.
     */
    static class_1309 owner(class_1308 mob) {
        return mob instanceof class_1321 tamable ? tamable.method_35057() : null;
    }

    /** Keeps the Pokémon close to its owner while the behavior applies, teleporting when far behind. */
    public static final class Stick extends class_1352 {
        private final class_1314 mob;
        private final Set<String> dimensions;
        private final double stickDistance;
        private final double teleportDistance;
        private final double speed;
        private class_1309 owner;
        private int repath;

        /**
         * stickDistance is at least 1.5, and teleportDistance at least stickDistance + 4. The
         * defaults 2.5 and 12 keep 12, while a stickDistance of 10 raises it to 14.
         */
        public Stick(class_1314 mob, Params params) {
            this.mob = mob;
            this.dimensions = params.getStringSet("dimensions");
            this.stickDistance = Math.max(1.5, params.getDouble("stickDistance", 2.5));
            this.teleportDistance = Math.max(stickDistance + 4,
                    params.getDouble("teleportDistance", 12));
            this.speed = params.getDouble("speed", 1.3);
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
        }

        @Override
        public boolean method_6264() {
            // The owner must pass method_5805 and share the mob's level; it is stored only when it
            // is beyond stickDistance.
            if (Riding.isBusy(mob) || mob.method_5765()) return false;
            if (!HeatShyBehavior.applies(mob, dimensions)) return false;
            class_1309 found = HeatShyBehavior.owner(mob);
            if (found == null || !found.method_5805() || found.method_37908() != mob.method_37908()) return false;
            // Only stick when the trainer has wandered beyond the hug radius.
            if (mob.method_5858(found) <= stickDistance * stickDistance) return false;
            owner = found;
            return true;
        }

        @Override
        public boolean method_6266() {
            if (owner == null || !owner.method_5805() || owner.method_37908() != mob.method_37908()) return false;
            if (Riding.isBusy(mob)) return false;
            if (!HeatShyBehavior.applies(mob, dimensions)) return false;
            // Uses two thresholds: the goal starts beyond stickDistance and keeps running until
            // the mob is within 60% of it. With the default 2.5, it starts above 6.25 squared and
            // stops at or below 2.25 squared (1.5 * 1.5).
            double hug = stickDistance * 0.6;
            return mob.method_5858(owner) > hug * hug;
        }

        @Override
        public void method_6269() {
            repath = 0;
        }

        @Override
        public void method_6268() {
            if (owner == null) return;
            mob.method_5988().method_6226(owner, 10, mob.method_5978());
            // Teleports only when the mob is beyond teleportDistance and the owner's method_24828
            // is true. Navigation is stopped first so an old path is not followed afterwards.
            if (mob.method_5858(owner) > teleportDistance * teleportDistance && owner.method_24828()) {
                mob.method_5942().method_6340();
                mob.method_5859(owner.method_23317(), owner.method_23318(), owner.method_23321());
                return;
            }
            // Because method_6269 sets repath to 0, the first tick requests a path, and then one
            // is requested every 5 ticks.
            if (--repath <= 0) {
                repath = 5;
                mob.method_5942().method_6335(owner, speed);
            }
        }

        @Override
        public void method_6270() {
            owner = null;
            mob.method_5942().method_6340();
        }
    }
}
