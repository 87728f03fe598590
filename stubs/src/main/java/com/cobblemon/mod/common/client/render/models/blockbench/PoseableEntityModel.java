// Stand-in for Cobblemon: a posable model — its poses, named animations and the parts looked up by name.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_630;

public class PoseableEntityModel<T extends class_1297> {
    private final Map<String, Pose<T, ?>> poses = new HashMap<>();
    private final Map<String, ExpressionLike> animations = new HashMap<>();
    private final Map<String, class_630> relevantPartsByName = new HashMap<>();

    public Map<String, Pose<T, ?>> getPoses() {
        return poses;
    }

    public Pose<T, ?> getPose(String name) {
        return poses.get(name);
    }

    public Map<String, ExpressionLike> getAnimations() {
        return animations;
    }

    public Map<String, class_630> getRelevantPartsByName() {
        return relevantPartsByName;
    }
}
