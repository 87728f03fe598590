// Stand-in for Cobblemon: an entity's client animation state — current model and pose, locators, played animations.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1297;

public class PoseableEntityState<T extends class_1297> {
    private PoseableEntityModel<T> currentModel;
    private String currentPose;
    private final Map<String, MatrixWrapper> locatorStates = new HashMap<>();
    private final List<String> statefulAnimations = new ArrayList<>();

    public PoseableEntityModel<T> getCurrentModel() {
        return currentModel;
    }

    public void setCurrentModel(PoseableEntityModel<T> currentModel) {
        this.currentModel = currentModel;
    }

    public String getCurrentPose() {
        return currentPose;
    }

    public void setCurrentPose(String currentPose) {
        this.currentPose = currentPose;
    }

    public Map<String, MatrixWrapper> getLocatorStates() {
        return locatorStates;
    }

    /** Names of the one-shot animations started so far, oldest first. */
    public List<String> getStatefulAnimations() {
        return statefulAnimations;
    }

    /** Starts the first of the names that the current pose or model defines. */
    public void addFirstAnimation(Set<String> names) {
        if (currentModel == null) return;
        Pose<T, ?> pose = currentPose == null ? null : currentModel.getPose(currentPose);
        for (String name : names) {
            if ((pose != null && pose.getAnimations().containsKey(name)) || currentModel.getAnimations().containsKey(name)) {
                statefulAnimations.add(name);
                return;
            }
        }
    }
}
