package com.torrador.core;

import com.torrador.behavior.RoostGoal;
import com.torrador.bridge.CobblemonBridge;

import net.minecraft.class_1308;

/**
 * Decides whether a resting or sleeping mob may run a goal.
 */
public final class RestGate {
    private RestGate() {}

    /** True while the mob is dormant or asleep. */
    public static boolean blocked(class_1308 mob) {
        return Dormancy.isResting(mob) || CobblemonBridge.isSleeping(mob);
    }

    /**
     * Whether the instinct identified by {@code instinct} may run this tick.
     * <p>
     * A dormant mob may only continue resting, player-sleep or roosting goals. An
     * awake mob may continue a roost it is already in; otherwise it is refused
     * while asleep.
     */
    public static boolean allowsGoal(class_1308 mob, String instinct, boolean continuing) {
        // Dormancy overrides everything: no goal may start, and only these three may continue.
        if (Dormancy.isResting(mob)) {
            return continuing && ("rest".equals(instinct) || "player_sleep".equals(instinct)
                    || "roost".equals(instinct));
        }
        // A roost already under way survives the mob falling asleep.
        if (continuing && "roost".equals(instinct) && RoostGoal.isRoosting(mob)) return true;
        return !CobblemonBridge.isSleeping(mob);
    }
}
