package com.torrador.fabric.mixin;

import com.torrador.client.EmbeddedLight;
import com.torrador.client.VisualStateRenderer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity renderer hooks: a living entity's name tag is kept upright and unscaled by its body
 * transforms, and the packed light value is passed through {@link EmbeddedLight#correct}. With
 * require = 0, a missing target is not an error and that hook is simply left out.
 */
@Mixin(class_897.class)
public abstract class EntityRendererMixin {
    /** Hooked in render just before it draws the name tag, where the partial tick is at hand. */
    @Inject(method = "method_3936", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_897;method_3926"
            + "(Lnet/minecraft/class_1297;Lnet/minecraft/class_2561;Lnet/minecraft/class_4587;"
            + "Lnet/minecraft/class_4597;I)V"), require = 0)
    private void torrador$nameTag(class_1297 entity, float yaw, float partialTick, class_4587 poseStack,
                                  class_4597 bufferSource, int light, CallbackInfo ci) {
        // Name tags are also drawn for non-living entities; only living ones are passed on.
        if (entity instanceof class_1309 living) {
            VisualStateRenderer.onNameTag(living, poseStack, partialTick);
        }
    }

    @Inject(method = "method_23839", at = @At("RETURN"), cancellable = true, require = 0)
    private void torrador$embeddedLight(class_1297 entity, float partialTick, CallbackInfoReturnable<Integer> cir) {
        // Runs at RETURN, so the correction receives the renderer's computed value.
        cir.setReturnValue(EmbeddedLight.correct(entity, partialTick, cir.getReturnValue()));
    }
}
