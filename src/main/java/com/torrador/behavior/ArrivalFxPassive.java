package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.util.Anim;
import com.torrador.util.Players;

import java.util.Locale;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1538;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Arrival effect for a freshly spawned wild mob: a flame burst, a snow burst, or — by
 * default — a lightning bolt, which stays cosmetic unless {@code realBolt} is set. Fires
 * once, when a player first comes within range of a mob carrying the fresh tag.
 */
public final class ArrivalFxPassive implements PassiveBehavior {
    private final String effect;
    private final double range;
    private final boolean realBolt;

    public ArrivalFxPassive(Params params) {
        // Lower-cased, so any value other than "flame" or "snow" falls through to lightning.
        this.effect = params.getString("effect", "lightning").toLowerCase(Locale.ROOT);
        this.range = Math.max(8.0, params.getDouble("range", 64.0));
        this.realBolt = params.getBoolean("realBolt", false);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        // Only mobs carrying the fresh tag are handled; the tag is removed before any effect, so
        // each mob gets at most one.
        if (!mob.method_5752().contains("torrador_fresh")) return;
        // Owned mobs lose the tag without any effect.
        if (view.owned()) {
            mob.method_5738("torrador_fresh");
            return;
        }
        if (!(mob.method_37908() instanceof class_3218 level)) return;
        // With no player in range the tag is kept and this check repeats every tick until one
        // comes near.
        if (Players.nearest(mob, range) == null) return;
        mob.method_5738("torrador_fresh");

        Anim.play(mob, "ci_arrival");

        switch (effect) {
            case "flame" -> {
                level.method_14199(class_2398.field_11240, mob.method_23317(),
                    mob.method_23318() + 0.8, mob.method_23321(), 60, 0.8, 0.8, 0.8, 0.1);
                level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_14970, class_3419.field_15251, 1.2F, 0.7F);
            }
            case "snow" -> {
                level.method_14199(class_2398.field_28013, mob.method_23317(),
                    mob.method_23318() + 0.8, mob.method_23321(), 80, 1.0, 0.9, 1.0, 0.05);
                level.method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
                    class_3417.field_27851, class_3419.field_15251, 1.2F, 0.6F);
            }
            default -> {
                class_1538 bolt = class_1299.field_6112.method_5883(level);
                // The tag is already gone, so a failed spawn is not retried.
                if (bolt == null) return;
                // Placed at the bottom centre of the mob's block.
                bolt.method_29495(class_243.method_24955(mob.method_24515()));
                // Without realBolt the bolt is visual only.
                bolt.method_29498(!realBolt);
                level.method_8649(bolt);
            }
        }
    }
}
