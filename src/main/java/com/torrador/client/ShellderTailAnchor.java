/*
 * Registers a bone-anchor provider that asks for a tip locator named by TAIL_LOCATOR on mobs whose
 * species ids include slowpoke or slowbro. The locator is resolved from the bone chain "tail",
 * "tail1", "cola" and the "tail"/"cola" tokens. ShellderTailTick later reads the locator state
 * from each Pokémon's delegate.
 */
package com.torrador.client;

import com.torrador.bridge.CobblemonBridge;
import com.kopperlib.boneanchor.BoneAnchorProvider;
import com.kopperlib.boneanchor.BoneAnchorRegistry;
import com.kopperlib.boneanchor.BoneAnchorRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1308;

 public final class ShellderTailAnchor implements BoneAnchorProvider {

    /**
     * Shared with ShellderTailTick, which looks up the locator state by this name.
     */
    static final String TAIL_LOCATOR = "ci_shellder_tail";

    private static final List<String> TAIL_CHAIN = Arrays.asList("tail", "tail1", "cola");

    private static final List<String[]> TAIL_TOKENS = Collections.singletonList(new String[] {"tail", "cola"});

    private ShellderTailAnchor() {
    }

    public static void register() {
        BoneAnchorRegistry.register(new ShellderTailAnchor());
    }

    @Override
    public List<BoneAnchorRequest> anchorsFor(class_1297 entity) {
        // Returning null means no anchors for non-mob entities and for every other species.
        if (!(entity instanceof class_1308 mob)) return null;
        Set<String> ids = CobblemonBridge.speciesIds(mob);
        if (!ids.contains("slowpoke") && !ids.contains("slowbro")) return null;
        return Collections.singletonList(
                BoneAnchorRequest.tip(TAIL_CHAIN, TAIL_LOCATOR, TAIL_TOKENS));
    }
}
