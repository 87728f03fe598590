// Stand-in for kopperlib: says which bone anchors (locators) an entity's model should get.
package com.kopperlib.boneanchor;

import java.util.List;
import net.minecraft.class_1297;

public interface BoneAnchorProvider {
    /** The anchors for this entity, or null for none. */
    List<BoneAnchorRequest> anchorsFor(class_1297 entity);
}
