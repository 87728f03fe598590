package com.torrador.fabric.mixin;

import com.torrador.client.VisualStateRenderer;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets each living entity's render with {@link VisualStateRenderer}: the body transforms go on
 * before the model is drawn, and the overlays are drawn after it.
 */
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin {
    /** With require = 0, a missing target is not an error and the entity renders stock. */
    @Inject(method = "method_4054", at = @At("HEAD"), require = 0)
    private void torrador$renderPre(class_1309 entity, float yaw, float partialTick, class_4587 poseStack,
                                    class_4597 bufferSource, int light, CallbackInfo ci) {
        VisualStateRenderer.onRenderPre(entity, poseStack, partialTick);
    }

    @Inject(method = "method_4054", at = @At("RETURN"), require = 0)
    private void torrador$renderPost(class_1309 entity, float yaw, float partialTick, class_4587 poseStack,
                                     class_4597 bufferSource, int light, CallbackInfo ci) {
        VisualStateRenderer.onRenderPost(entity, (class_922<?, ?>) (Object) this, poseStack, bufferSource,
                partialTick);
    }
}
