package com.torrador.behavior;

import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.Retaliating;
import com.torrador.util.DeathDrops;
import com.torrador.util.EndOfTick;
import com.torrador.util.OreShots;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1277;
import net.minecraft.class_1303;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3861;
import net.minecraft.class_3956;
import net.minecraft.class_7923;

/**
 * Smelts ore around the mob and throws it back when attacked.
 *
 * <p>1. Auto-smelt: matching items lying near the mob become their furnace result on
 *    the spot -- no furnace, no fuel, with the recipe's own experience.
 * <p>2. Throw on hit: a wild mob that is hit throws a nearby ore or ingot item back at
 *    the attacker, or a fresh item if none lies around. Repeated hits inside the
 *    window escalate the throws: more damage and more speed, up to a cap.
 * <p>3. Hand smelt: a matching item in a nearby player's main hand is smelted.
 *
 * <p>Death drops are never touched.
 */
public final class SmeltOrePassive
        implements PassiveBehavior, Retaliating {

    /** What smelting one stack yields: the result and the XP its furnace run would grant. */
    private record Smelted(class_1799 result, float experience) {}

    private final double radius;
    private final int maxPerPass;
    private final boolean handSmelt, requireSneak;
    private final boolean dryOnly;
    private final boolean wildOnly;
    private final boolean experience;
    private final Set<String> items;
    /**
     * Name fragments an item path must CONTAIN to be smeltable (after exact ids).
     * Default "raw_".
     */
    private final List<String> patterns;
    private final boolean throwOnHit;
    private final double throwRange;
    private final float throwDamage, throwDamageStep, throwMaxDamage;
    private final int hitWindowTicks;

    private int hits;
    private long firstHitAt;
    private long lastThrowAt = -100; // tick of the last throw, for the re-fire gate

    public SmeltOrePassive(Params p) {
        this.radius = Math.max(1, p.getDouble("radius", 2.5));
        this.maxPerPass = Math.max(1, p.getInt("maxPerPass", 2));
        this.handSmelt = p.getBoolean("handSmelt", true);
        this.handRange = Math.max(1, p.getDouble("handRange", 2.5));
        // On by default: only a sneaking player's held ore is smelted.
        this.requireSneak = p.getBoolean("requireSneak", true);
        this.dryOnly = p.getBoolean("dryOnly", true);
        this.wildOnly = p.getBoolean("wildOnly", false);
        this.experience = p.getBoolean("experience", true);
        this.items = Set.copyOf(p.getStringList("items"));
        List<String> pats = new ArrayList<>();
        for (String s : p.getStringList("itemPatterns")) pats.add(s.toLowerCase(Locale.ROOT));
        // An empty or missing list falls back to "raw_". Patterns are lower-cased to match
        // lower-case id paths.
        this.patterns = pats.isEmpty() ? List.of("raw_") : pats;
        this.throwOnHit = p.getBoolean("throwOnHit", true);
        this.throwRange = Math.max(2, p.getDouble("throwRange", 10.0));
        this.throwDamage = (float) Math.max(0, p.getDouble("throwDamage", 1.5));
        this.throwDamageStep = (float) Math.max(0, p.getDouble("throwDamageStep", 1.5));
        // Never below the base damage, so the cap can never lower the first throw.
        this.throwMaxDamage = (float) Math.max(this.throwDamage, p.getDouble("throwMaxDamage", 7.0));
        this.hitWindowTicks = Math.max(20, p.getInt("hitWindowTicks", 200));
    }

    @Override
    public void onAttacked(class_1308 self, class_1309 attacker) {
        if (!throwOnHit) return;
        if (CobblemonBridge.isOwned(self)) return;
        if (!(self.method_37908() instanceof class_3218 sw)) return;
        if (attacker instanceof class_1657 p && (p.method_7325() || p.method_7337())) return;
        // Squared distance: the default range of 10 allows a squared distance of up to 100.
        if (self.method_5858(attacker) > throwRange * throwRange) return;

        // Defer to the end of the tick, then check that the hit actually landed
        // (health dropped) before throwing anything.
        final float hpBefore = self.method_6032();
        EndOfTick.run(() -> {
            long now = sw.method_8510();
            if (!self.method_5805() || !attacker.method_5805() || self.method_6032() >= hpBefore) return;
            // Multi-hits within 10 ticks count once and throw once.
            if (now - lastThrowAt < 10) return; // small re-fire gate
            // The window is measured from the first hit, not the latest. After hitWindowTicks the
            // count restarts at 1 even if hits kept coming.
            if (hits == 0 || now - firstHitAt > hitWindowTicks) {
                hits = 0;
                firstHitAt = now;
            }
            hits++;
            lastThrowAt = now;

            // With the defaults the damage is 1.5, 3.0, 4.5, 6.0, and then 7.0 from the fifth hit
            // on.
            float dmg = Math.min(throwMaxDamage,
                    throwDamage + throwDamageStep * (hits - 1));
            // Speed rises 0.15 per hit from 0.9 and reaches its 1.6 cap at the sixth hit (0.9+0.75
            // would be 1.65).
            float vel = (float) Math.min(1.6, 0.9 + 0.15 * (hits - 1));

            // 1. Something real on the ground gets thrown first.
            class_1542 ground = nearestOre(sw, self);
            if (ground != null) {
                class_1799 held = ground.method_6983();
                // One item is split off. The entity is removed if that emptied it, otherwise its
                // shrunken stack is written back.
                class_1799 one = held.method_7971(1);
                if (held.method_7960()) ground.method_31472(); else ground.method_6979(held);
                boolean thrown = OreShots.launch(sw, self, attacker, one, true,
                        dmg, 0.3 + 0.1 * hits, vel);
                if (!thrown) {
                    // A failed launch puts the single item back on the ground at the mob, so ore
                    // is not lost.
                    sw.method_8649(new class_1542(sw,
                            self.method_23317(), self.method_23318() + 0.5, self.method_23321(), one));
                } else {
                    self.method_5988().method_6226(attacker, 30f, 30f);
                }
                return;
            }

            // 2. Otherwise it throws a fresh item.
            if (OreShots.launch(sw, self, attacker,
                    new class_1799(class_1802.field_8135), false,
                    dmg, 0.3 + 0.1 * hits, vel)) {
                self.method_5988().method_6226(attacker, 30f, 30f);
            }
        });
    }

    /** The nearest matching or ingot item entity near the mob, or null. Never death loot. */
    private class_1542 nearestOre(class_3218 sw, class_1308 self) {
        class_1542 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1542 ie : sw.method_8390(class_1542.class,
                self.method_5829().method_1014(radius + 2), e -> e.method_5805())) {
            if (DeathDrops.isDeathDrop(ie)) continue;
            class_1799 st = ie.method_6983();
            class_2960 id = class_7923.field_41178.method_10221(st.method_7909());
            // Ingots qualify for throwing even though matches() would not smelt them.
            if (!matches(st) && (id == null || !id.method_12832().endsWith("_ingot"))) continue;
            double d = ie.method_5858(self);
            if (d < bestD) { bestD = d; best = ie; }
        }
        return best;
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        if (wildOnly && view.owned()) return;
        if (!(mob.method_37908() instanceof class_3218 sw)) return;
        if (dryOnly && mob.method_5637()) return;

        int done = 0;

        // 1. Ambient ore on the ground near the mob.
        List<class_1542> ground = sw.method_18467(class_1542.class,
                mob.method_5829().method_1014(radius));
        for (class_1542 ie : ground) {
            // The limit counts stacks, not items; one 64-ore stack uses one slot of maxPerPass.
            if (done >= maxPerPass) break;
            if (DeathDrops.isDeathDrop(ie)) continue; // never refine loot its killer dropped
            class_1799 st = ie.method_6983();
            if (!matches(st)) continue;
            Smelted smelted = smelt(sw, st);
            if (smelted == null) continue;
            // The whole stack is replaced. st still refers to the old stack, so the count passed
            // on is the ore count.
            ie.method_6979(smelted.result());
            effects(sw, ie.method_23317(), ie.method_23318() + 0.2, ie.method_23321(), smelted, st.method_7947());
            done++;
        }

        // 2. Ore in a nearby player's main hand.
        if (handSmelt && done < maxPerPass) {
            for (class_1657 player : sw.method_18456()) {
                if (done >= maxPerPass) break;
                if (player.method_7325() || !player.method_5805()) continue;
                if (requireSneak && !player.method_5715()) continue;
                if (player.method_5858(mob) > handRange * handRange) continue;
                class_1799 st = player.method_6047();
                if (!matches(st)) continue;
                Smelted smelted = smelt(sw, st);
                if (smelted == null) continue;
                int count = st.method_7947();
                class_1799 ingot = smelted.result();
                // One full stack goes into the hand; the rest into the inventory, or
                // dropped if it does not fit.
                int cap = ingot.method_7914();
                // The hand gets at most one full stack.
                player.method_6122(class_1268.field_5808,
                        ingot.method_46651(Math.min(cap, ingot.method_7947())));
                // Negative when everything fit in the hand, which skips the loop. Example: 100
                // ingots with a cap of 64 leave 36 for the inventory.
                int left = ingot.method_7947() - cap;
                while (left > 0) {
                    class_1799 extra = ingot.method_46651(Math.min(cap, left));
                    left -= extra.method_7947();
                    // Whatever the inventory does not take is dropped at the player.
                    if (!player.method_31548().method_7394(extra)) player.method_7328(extra, false);
                }
                effects(sw, player.method_23317(), player.method_23318() + 1.0, player.method_23321(), smelted, count);
                done++;
            }
        }
    }

    // -- internals ----------------------------------------------------------------------

    private final double handRange;

    /** Exact ids first, then name patterns (default "raw_"). */
    private boolean matches(class_1799 st) {
        if (st.method_7960()) return false;
        class_2960 id = class_7923.field_41178.method_10221(st.method_7909());
        if (id == null) return false;
        // Exact entries must be full ids including the namespace; patterns are matched against the
        // path only.
        if (items.contains(id.toString())) return true;
        String path = id.method_12832();
        for (String pat : patterns) if (path.contains(pat)) return true;
        return false;
    }

    /** The real furnace recipe -- so whatever a furnace smelts, it smelts here too. */
    private static Smelted smelt(class_3218 sw, class_1799 stack) {
        Optional<class_3861> recipe = sw.method_8433().method_8132(class_3956.field_17546,
                new class_1277(stack.method_46651(1)), sw);
        if (recipe.isEmpty()) return null;
        class_1799 result = recipe.get().method_8110(sw.method_30349());
        if (result.method_7960()) return null;
        // Result and experience scale with the size of the stack.
        return new Smelted(result.method_46651(result.method_7947() * stack.method_7947()),
                recipe.get().method_8171() * stack.method_7947());
    }

    private void effects(class_3218 sw, double x, double y, double z, Smelted smelted, int count) {
        // Between 11 and 30 particles, growing with the stack count.
        sw.method_14199(class_2398.field_11240, x, y, z, 10 + Math.min(20, count), 0.2, 0.2, 0.2, 0.03);
        sw.method_14199(class_2398.field_11239, x, y, z, 3, 0.1, 0.1, 0.1, 0.0);
        sw.method_43128(null, x, y, z, class_3417.field_15013, class_3419.field_15254, 0.6F, 1.4F);
        sw.method_43128(null, x, y, z, class_3417.field_14576, class_3419.field_15254, 0.8F, 1.0F);
        // Award the recipe's experience as a furnace would; the fraction is rolled.
        if (experience && smelted.experience() > 0) {
            int xp = (int) Math.floor(smelted.experience());
            // Example: 3.5 XP gives 3 orbs' worth, plus 1 more half of the time.
            if (sw.method_8409().method_43057() < smelted.experience() - xp) xp++;
            if (xp > 0) {
                class_1303.method_31493(sw,
                        new class_243(x, y, z), xp);
            }
        }
    }
}
