// Stand-in for Cobblemon: a posable model — its named animations and the parts looked up by name.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_630;

public class PoseableEntityModel<T extends class_1297> {
    private final Map<String, ExpressionLike> animations = new HashMap<>();
    private final Map<String, class_630> relevantPartsByName = new HashMap<>();

    // Poses come with the model files, and the stand-in loads none.
    public Pose<T, ?> getPose(String name) {
        return null;
    }

    public Map<String, ExpressionLike> getAnimations() {
        return animations;
    }

    public Map<String, class_630> getRelevantPartsByName() {
        return relevantPartsByName;
    }
}
