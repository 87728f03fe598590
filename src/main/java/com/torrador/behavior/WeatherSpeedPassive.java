package com.torrador.behavior;

import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;

import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_5134;

/**
 * Passive scaling move speed by {@code rainMultiplier} while it rains. Uses a transient
 * attribute modifier so the base move speed is never written to.
 *
 * <p>Params: rainMultiplier, requireOutdoors (rain must touch the mob).
 */
public final class WeatherSpeedPassive implements PassiveBehavior {
    /**
     * A fixed id lets the same modifier be found and removed again, including from remove().
     */
    private static final UUID MODIFIER_ID = UUID.fromString("2f4a1c60-6c5e-4b7a-9f1d-8c3b5e2a7d10");
    private static final String MODIFIER_NAME = "torrador:weather_speed";

    private final double multiplier;
    private final boolean requireOutdoors;
    private boolean applied;

    public WeatherSpeedPassive(Params p) {
        // The stored amount is multiplier − 1, so 1.5 stores 0.5 and the default 1.0 stores 0.
        this.multiplier = p.getDouble("rainMultiplier", 1.0);
        this.requireOutdoors = p.getBoolean("requireOutdoors", true);
    }

    @Override
    public void tick(class_1308 mob, PokemonView view) {
        class_1324 speed = mob.method_5996(class_5134.field_23719);
        if (speed == null) return;

        boolean raining = mob.method_37908().method_8419()
                && (!requireOutdoors || mob.method_37908().method_8520(mob.method_24515()));
        // applied starts false, so a dry first tick does nothing. The modifier is only touched
        // when rain state flips.
        if (raining == applied) return; // avoid churning the modifier every tick

        if (raining) {
            // Clears any modifier already under this id first, so only one copy is ever present.
            if (speed.method_6199(MODIFIER_ID) != null) speed.method_6200(MODIFIER_ID);
            speed.method_26835(new class_1322(MODIFIER_ID, MODIFIER_NAME, multiplier - 1.0,
                    class_1322.class_1323.field_6331));
            applied = true;
        } else {
            speed.method_6200(MODIFIER_ID);
            applied = false;
        }
    }

    @Override
    public void remove(class_1308 mob) {
        class_1324 speed = mob.method_5996(class_5134.field_23719);
        if (speed != null) speed.method_6200(MODIFIER_ID);
        // Reset so the next rain tick adds the modifier again.
        applied = false;
    }
}
