/*
 * Rewrites the packed light value that EntityRenderer computes for an entity, routing it through
 * EmbeddedLight.correct before any caller uses it.
 */
package com.torrador.forge.mixin.client;

import com.torrador.client.EmbeddedLight;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the packed light value computed by {@link EntityRenderer} through {@link EmbeddedLight#correct}.
 */
@Mixin(value = EntityRenderer.class, remap = false)
public abstract class EmbeddedLightMixin {
    /**
     * Injecting at RETURN makes the computed value available. Both method names are listed, and
     * require = 0 lets loading continue if neither one matches.
     */
    @Inject(method = {"getPackedLightCoords", "m_114505_"}, at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void torrador$embeddedLight(Entity entity, float partialTick,
                                              CallbackInfoReturnable<Integer> cir) {
        // Replaces the result with the corrected value.
        cir.setReturnValue(EmbeddedLight.correct(entity, partialTick, cir.getReturnValue()));
    }
}
