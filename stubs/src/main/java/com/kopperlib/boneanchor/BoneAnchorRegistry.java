// Stand-in for kopperlib: the registered bone-anchor providers.
package com.kopperlib.boneanchor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_1297;

public final class BoneAnchorRegistry {
    private static final List<BoneAnchorProvider> PROVIDERS = new ArrayList<>();

    private BoneAnchorRegistry() {}

    public static void register(BoneAnchorProvider provider) {
        PROVIDERS.add(Objects.requireNonNull(provider));
    }

    /** Host hook: the anchors every provider asks for on this entity's model, as kopperlib gathers them. */
    public static List<BoneAnchorRequest> standinAnchorsFor(class_1297 entity) {
        List<BoneAnchorRequest> anchors = new ArrayList<>();
        for (BoneAnchorProvider provider : PROVIDERS) {
            List<BoneAnchorRequest> asked = provider.anchorsFor(entity);
            if (asked != null) anchors.addAll(asked);
        }
        return anchors;
    }
}
