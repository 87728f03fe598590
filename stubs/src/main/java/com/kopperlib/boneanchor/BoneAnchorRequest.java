// Stand-in for kopperlib: a request for a locator at the tip of the first bone chain found in a model.
package com.kopperlib.boneanchor;

import java.util.List;

/**
 * @param chain   bone names tried in order, walking from the root of the chain
 * @param locator the locator name to create
 * @param tokens  name fragments that also match a bone of the chain
 */
public record BoneAnchorRequest(List<String> chain, String locator, List<String[]> tokens) {
    public static BoneAnchorRequest tip(List<String> chain, String locator, List<String[]> tokens) {
        return new BoneAnchorRequest(List.copyOf(chain), locator, List.copyOf(tokens));
    }
}
