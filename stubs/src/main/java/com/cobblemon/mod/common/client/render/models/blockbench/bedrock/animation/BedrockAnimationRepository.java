// Stand-in for Cobblemon: the loaded Bedrock animation files, by group name.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

import java.util.HashMap;
import java.util.Map;

public final class BedrockAnimationRepository {
    private BedrockAnimationRepository() {}

    /** Filled by the resource loader; the stand-in has no resource packs, so it starts empty. */
    private static final Map<String, BedrockAnimationGroup> animationGroups = new HashMap<>();
}
