// Stand-in for Cobblemon: a model pose — its idle animations and the animations it defines.
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.StatelessAnimation;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1297;

public class Pose<T extends class_1297, F> {
    private final StatelessAnimation[] idleAnimations;
    private final Map<String, ExpressionLike> animations = new HashMap<>();

    public Pose(StatelessAnimation[] idleAnimations) {
        this.idleAnimations = idleAnimations;
    }

    /** The live array: callers may swap entries in place. */
    public StatelessAnimation[] getIdleAnimations() {
        return idleAnimations;
    }

    public Map<String, ExpressionLike> getAnimations() {
        return animations;
    }
}
