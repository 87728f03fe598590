// Stand-in for Cobblemon: the animations of one Bedrock animation file, by name.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

import java.util.Map;

public class BedrockAnimationGroup {
    private final Map<String, BedrockAnimation> animations;

    public BedrockAnimationGroup(Map<String, BedrockAnimation> animations) {
        this.animations = animations;
    }

    public Map<String, BedrockAnimation> getAnimations() {
        return animations;
    }
}
