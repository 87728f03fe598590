// Stand-in for Cobblemon: an entity's client animation state — current model, locators, played animations.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.MatrixWrapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1297;

public class PoseableEntityState<T extends class_1297> {
    private PoseableEntityModel<T> currentModel;
    private final Map<String, MatrixWrapper> locatorStates = new HashMap<>();
    private final List<String> statefulAnimations = new ArrayList<>();

    public PoseableEntityModel<T> getCurrentModel() {
        return currentModel;
    }

    public void setCurrentModel(PoseableEntityModel<T> currentModel) {
        this.currentModel = currentModel;
    }

    // The renderer picks the pose, and nothing is rendered here.
    public String getCurrentPose() {
        return null;
    }

    public Map<String, MatrixWrapper> getLocatorStates() {
        return locatorStates;
    }

    /** Names of the one-shot animations started so far, oldest first. */
    public List<String> getStatefulAnimations() {
        return statefulAnimations;
    }

    /** Starts the first of the names that the model defines (there is no current pose). */
    public void addFirstAnimation(Set<String> names) {
        if (currentModel == null) return;
        for (String name : names) {
            if (currentModel.getAnimations().containsKey(name)) {
                statefulAnimations.add(name);
                return;
            }
        }
    }
}
