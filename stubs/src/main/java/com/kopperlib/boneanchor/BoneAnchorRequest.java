// Stand-in for kopperlib: a request for a named locator at the tip of a bone chain (no models here to find the chain in).
package com.kopperlib.boneanchor;

import java.util.List;

public record BoneAnchorRequest(String locator) {
    public static BoneAnchorRequest tip(List<String> chain, String locator, List<String[]> tokens) {
        return new BoneAnchorRequest(locator);
    }
}
