package com.melvimex.mixin;

import com.melvimex.client.shader.Shaders;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Frames the level's render with the shaded path's per-frame setup and its post passes. */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void melvimex$beforeLevel(CameraRenderState cameraState, Matrix4fc modelView, Matrix4fc projection,
            float partialTick, CallbackInfo ci) {
        Shaders.beforeLevel(cameraState, projection, partialTick);
    }

    // Every return, the early ones included, so what beforeLevel began is always ended.
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void melvimex$afterLevel(CallbackInfo ci) {
        Shaders.afterLevel();
    }
}
