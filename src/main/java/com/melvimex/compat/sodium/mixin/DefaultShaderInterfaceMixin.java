/*
 * Connects Sodium's terrain programs to the shared frame buffer and the extra textures. At
 * construction each optional uniform is looked up by name once and kept, possibly as null. After
 * every setupState the frame block is bound, and each sampler uniform that was found gets its
 * texture unit. A program without the frame block gets nothing bound, even if it declares sampler
 * uniforms.
 */
package com.melvimex.compat.sodium.mixin;

import com.melvimex.compat.sodium.SodiumShaders;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuSampler;

import net.caffeinemc.mods.sodium.client.gl.buffer.GlTexelBuffer;
import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformBlock;
import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformInt;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.DefaultShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ShaderBindingContext;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds the frame uniform block and our textures for Sodium's terrain programs that declare them.
 */
@Mixin(value = DefaultShaderInterface.class, remap = false)
abstract class DefaultShaderInterfaceMixin {
    /**
     * Null when the program lacks the MelvimexFrame block, and this field alone decides whether
     * melvimex$bind does anything.
     */
    @Unique private @Nullable GlUniformBlock melvimex$frame;
    @Unique private @Nullable GlUniformInt melvimex$shadowMap;
    @Unique private @Nullable GlUniformInt melvimex$skyLut;
    @Unique private @Nullable GlUniformInt melvimex$waterColor;
    @Unique private @Nullable GlUniformInt melvimex$waterDepth;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void melvimex$findUniforms(final ShaderBindingContext context, final ChunkShaderOptions options, final CallbackInfo ci) {
        // A missing name yields null instead of failing, which the null checks in melvimex$bind
        // rely on.
        this.melvimex$frame = context.bindUniformBlockOptional("MelvimexFrame", SodiumShaders.FRAME_BINDING);
        // Each sampler uniform is an int holding a texture unit number, which is written later in
        // melvimex$bind.
        this.melvimex$shadowMap = context.bindUniformOptional("ShadowMap", GlUniformInt::new);
        this.melvimex$skyLut = context.bindUniformOptional("SkyLut", GlUniformInt::new);
        this.melvimex$waterColor = context.bindUniformOptional("WaterSceneColor", GlUniformInt::new);
        this.melvimex$waterDepth = context.bindUniformOptional("WaterSceneDepth", GlUniformInt::new);
    }

    @Inject(method = "setupState", at = @At("RETURN"))
    private void melvimex$bind(final TerrainRenderPass pass, final FogParameters parameters, final GpuSampler terrainSampler, final GpuBufferSlice uniformData, final GlTexelBuffer sectionTimeInfo, final CallbackInfo ci) {
        if (this.melvimex$frame == null) return; // The program has no frame uniform block.
        // Attaches a slice of the shared frame buffer to FRAME_BINDING, the binding point the
        // block was given in melvimex$findUniforms.
        this.melvimex$frame.bindBufferRange(SodiumShaders.frame().slice());
        // Textures are bound for every program that has the frame block, even one declaring none
        // of the four samplers, and unit 0 is active again afterwards.
        SodiumShaders.bindTextures();
        // These are unit numbers, not texture ids. For example, ShadowMap gets 3, the unit
        // bindTextures just filled with the shadow depth view.
        if (this.melvimex$shadowMap != null) this.melvimex$shadowMap.setInt(SodiumShaders.SHADOW_UNIT);
        if (this.melvimex$skyLut != null) this.melvimex$skyLut.setInt(SodiumShaders.SKY_UNIT);
        if (this.melvimex$waterColor != null) this.melvimex$waterColor.setInt(SodiumShaders.WATER_COLOR_UNIT);
        if (this.melvimex$waterDepth != null) this.melvimex$waterDepth.setInt(SodiumShaders.WATER_DEPTH_UNIT);
    }
}
