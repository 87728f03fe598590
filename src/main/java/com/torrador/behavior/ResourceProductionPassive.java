/*
 * Rolls a loot table near a Pokémon and drops the result, behind a chain of gates in tick. Each
 * tick checks, in order, for a server level, the owned filter, the busy, exhausted and engaged
 * flags, the cooldown, a nearby player and the chance roll. Any failed check ends the tick. Only
 * when all pass is the cooldown restarted and the table rolled. A non-empty result is dropped
 * inside an InstinctEvents action together with animation, sound and particles.
 */
package com.torrador.behavior;

import com.torrador.api.InstinctEvents;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.CsData;
import com.torrador.util.GameplayCompat;
import com.torrador.util.Players;
import com.torrador.util.Riding;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Resource Production passive. Now and then, after a cooldown and a chance
 * roll, rolls the configured loot table and drops the result as item
 * entities next to the Pokémon.
 *
 * {@code ownedOnly} (default {@code false}) limits the passive to owned Pokémon.
 * The cooldown is a plain {@link #readyAt} timestamp and is not persisted.
 */
public final class ResourceProductionPassive implements PassiveBehavior {
    private final boolean ownedOnly;
    private final double chance;
    private final int cooldownTicks;
    private final double requirePlayerRange;
    private final String lootTable;

    /**
     * Starts at 0, so production is possible at once. The value is kept per instance and is lost
     * on reload.
     */
    private long readyAt;

    public ResourceProductionPassive(Params params) {
        this.ownedOnly = params.getBoolean("ownedOnly", false);
        this.chance = params.getDouble("chance", 0.20D);
        // Floor of 200 ticks, so a configured 100 becomes 200.
        this.cooldownTicks = Math.max(200, params.getInt("cooldownTicks", 2400));
        // Zero or a negative value turns off the nearby-player requirement, which the check in
        // tick skips when this is 0.
        this.requirePlayerRange = Math.max(0.0D, params.getDouble("requirePlayerRange", 24.0D));
        this.lootTable = params.getString("lootTable", "torrador:gameplay/production/misc");
    }

    @Override public void tick(class_1308 self, PokemonView view) {
        if (!(self.method_37908() instanceof class_3218 level)) {
            return;
        }
        if (ownedOnly && !view.owned()) {
            return;
        }
        if (Riding.isBusy(self) || CsData.exhausted(self) || CsData.engaged(self)) {
            return;
        }

        long now = level.method_8510();
        if (now < readyAt) {
            return;
        }
        if (requirePlayerRange > 0.0D && Players.nearest(self, requirePlayerRange) == null) {
            return;
        }
        // A random roll passes only below chance, so the default 0.20 succeeds about one try in
        // five. A failed roll does not start the cooldown, so the roll repeats on later ticks.
        if (self.method_6051().method_43058() >= chance) {
            return;
        }
        // The cooldown starts before the table is rolled, so an empty loot result still costs a
        // full cooldown.
        readyAt = now + cooldownTicks;

        List<class_1799> produced = GameplayCompat.roll(level, self, self.method_19538(), lootTable,
                class_173.field_16235);
        if (produced.isEmpty()) {
            return;
        }

        InstinctEvents.action(self, "resource_production", () -> {
            Anim.play(self, "ci_resource_production");
            for (class_1799 stack : produced) {
                // Empty stacks are skipped. Each drop gets its own copy of the stack and spawns
                // slightly above the mob's feet.
                if (stack.method_7960()) {
                    continue;
                }
                class_1542 drop = new class_1542(level,
                        self.method_23317(), self.method_23318() + 0.35D, self.method_23321(), stack.method_7972());
                drop.method_6988();
                level.method_8649(drop);
            }
            level.method_8396(null, self.method_24515(), class_3417.field_15219,
                    class_3419.field_15254, 0.7F, 1.05F);
            level.method_14199(class_2398.field_11211, self.method_23317(),
                    self.method_23318() + (double) self.method_17682() * 0.6D, self.method_23321(),
                    5, 0.30D, 0.25D, 0.30D, 0.02D);
        });
    }
}
