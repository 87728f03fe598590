// Stand-in for Cobblemon: an animation loaded from a Bedrock animation file (length and looping only here).
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState;

public class BedrockAnimation {
    private final boolean shouldLoop;
    private final double animationLength;

    public BedrockAnimation(boolean shouldLoop, double animationLength) {
        this.shouldLoop = shouldLoop;
        this.animationLength = animationLength;
    }

    /** Poses the model at the given time; false once a non-looping animation has run its length. */
    public boolean run(PoseableEntityModel<?> model, PoseableEntityState<?> state, float animationSeconds, float intensity) {
        return shouldLoop || animationSeconds <= animationLength;
    }
}
