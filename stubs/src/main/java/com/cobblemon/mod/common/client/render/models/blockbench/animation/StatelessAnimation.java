// Stand-in for Cobblemon: an animation computed from the entity's current state alone (idle, look, walk).
package com.cobblemon.mod.common.client.render.models.blockbench.animation;

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState;
import java.util.Set;
import net.minecraft.class_1297;

public abstract class StatelessAnimation {
    private final Object frame;
    private Set<String> labels = Set.of();

    protected StatelessAnimation(Object frame) {
        this.frame = frame;
    }

    /** The model frame (the set of parts) it animates. */
    public Object getFrame() {
        return frame;
    }

    public abstract Class<?> getTargetFrame();

    public Set<String> getLabels() {
        return labels;
    }

    public void setLabels(Set<String> labels) {
        this.labels = labels;
    }

    public void apply(class_1297 entity, PoseableEntityModel<?> model, PoseableEntityState<?> state, float limbSwing,
                      float limbSwingAmount, float ageInTicks, float headYaw, float headPitch, float intensity) {
        setAngles(entity, model, state, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch, intensity);
    }

    protected abstract void setAngles(class_1297 entity, PoseableEntityModel<?> model, PoseableEntityState<?> state,
                                      float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw,
                                      float headPitch, float intensity);

    /** Side effects beyond part angles (sounds, particles); none by default. */
    public void applyEffects(class_1297 entity, PoseableEntityState<?> state, float previousYawScale, float newYawScale) {
    }
}
