package com.melvimex.mixin;

import com.melvimex.client.shader.EntityShading;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After a pass switches pipeline, binds what the mod's replacement entity and block shaders read.
 * The pipeline handed on is the one the caller asked for, before any pushed modifier, which is how
 * {@link EntityShading} recognises the pipelines it replaced.
 */
@Mixin(RenderPass.class)
abstract class RenderPassMixin {
    @Inject(method = "setPipeline", at = @At("TAIL"))
    private void melvimex$bindShading(RenderPipeline pipeline, CallbackInfo ci) {
        EntityShading.onSetPipeline((RenderPass) (Object) this, pipeline);
    }
}
