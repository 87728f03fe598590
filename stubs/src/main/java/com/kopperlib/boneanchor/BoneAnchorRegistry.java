// Stand-in for kopperlib: the registered bone-anchor providers.
package com.kopperlib.boneanchor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BoneAnchorRegistry {
    private static final List<BoneAnchorProvider> PROVIDERS = new ArrayList<>();

    private BoneAnchorRegistry() {}

    public static void register(BoneAnchorProvider provider) {
        PROVIDERS.add(Objects.requireNonNull(provider));
    }
}
