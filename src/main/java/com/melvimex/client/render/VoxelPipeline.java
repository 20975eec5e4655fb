/*
 * Declares the two terrain render pipelines, built from one shared base when the class
 * initializes.
 */
package com.melvimex.client.render;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Melvimex' terrain pipelines: {@link #PIPELINE} uses the lightmap sampler; {@link #LIT}
 * is the shader-lit variant with the frame uniforms, shadow map and sky lookup table.
 */
public final class VoxelPipeline {
	/**
	 * Sets the layout common to both variants: fog and globals snippets, one shader name for both
	 * stages, and the projection and section uniforms. It also adds the material and sprite texel
	 * buffers, the atlas sampler, triangle lists over the 40-byte voxel vertex format and the
	 * default depth state.
	 */
	private static RenderPipeline.Builder base(final String location) {
		return RenderPipeline
			.builder(RenderPipelines.FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("melvimex", location))
			.withVertexShader(Identifier.fromNamespaceAndPath("melvimex", "core/voxel"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("melvimex", "core/voxel"))
			.withUniform("Projection", UniformType.UNIFORM_BUFFER)
			.withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
			.withUniform("MelvimexMaterials", UniformType.TEXEL_BUFFER, TextureFormat.RGBA8)
			.withUniform("MelvimexSprites", UniformType.TEXEL_BUFFER, TextureFormat.RGBA8)
			.withSampler("Sampler0")
			.withVertexFormat(VoxelVertexFormat.FORMAT, VertexFormat.Mode.TRIANGLES)
			.withDepthStencilState(DepthStencilState.DEFAULT);
	}

	public static final RenderPipeline PIPELINE = base("pipeline/voxel")
		.withSampler("Sampler2")
		.build();

	/**
	 * Adds the frame uniforms and the shadow and sky samplers on top of the base, and leaves out
	 * Sampler2.
	 */
	public static final RenderPipeline LIT = base("pipeline/voxel_lit")
		.withShaderDefine("MELVIMEX_SHADERS")
		.withUniform("MelvimexFrame", UniformType.UNIFORM_BUFFER)
		.withSampler("ShadowMap")
		.withSampler("SkyLut")
		.build();

	private VoxelPipeline() {
	}
}
