/*
 * Defines three render pipelines for instanced detail meshes that share one shader pair, vertex
 * format and resource layout. The first is a lightmap-sampled pass, the second a shader-lit pass
 * with frame uniforms and a shadow map, and the third a depth-only shadow pass. The shadow pass
 * drops fog and the projection uniform, writes no color because its write mask is 0, and offsets
 * depth with a bias. All three are built once, when the class initializes.
 */
package com.melvimex.client.render;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Pipelines for instanced detail meshes. */
public final class DetailMeshPipeline {
	/**
	 * Holds the setup common to every pass: one shader name for both stages, the section uniform,
	 * the per-instance RGBA8 texel buffer, the atlas sampler and triangle lists over the detail
	 * model format. Culling is off, so both sides of each quad are drawn.
	 */
	private static RenderPipeline.Builder base(String location, RenderPipeline.Snippet... snippets) {
		return RenderPipeline.builder(snippets)
			.withLocation(Identifier.fromNamespaceAndPath("melvimex", location))
			.withVertexShader(Identifier.fromNamespaceAndPath("melvimex", "core/detail_mesh"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("melvimex", "core/detail_mesh"))
			.withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
			.withUniform("DetailInstances", UniformType.TEXEL_BUFFER, TextureFormat.RGBA8)
			.withSampler("Sampler0")
			.withVertexFormat(DetailModels.FORMAT, VertexFormat.Mode.TRIANGLES)
			.withCull(false);
	}

	/** Unlit pass using the lightmap sampler. */
	public static final RenderPipeline PIPELINE = base("pipeline/detail_mesh", RenderPipelines.GLOBALS_SNIPPET, RenderPipelines.FOG_SNIPPET)
		.withUniform("Projection", UniformType.UNIFORM_BUFFER)
		.withSampler("Sampler2")
		.withDepthStencilState(DepthStencilState.DEFAULT)
		.build();

	/** {@link #PIPELINE} with shader lighting and the shadow map. */
	public static final RenderPipeline LIT = base("pipeline/detail_mesh_lit", RenderPipelines.GLOBALS_SNIPPET, RenderPipelines.FOG_SNIPPET)
		.withShaderDefine("MELVIMEX_SHADERS")
		.withUniform("Projection", UniformType.UNIFORM_BUFFER)
		.withUniform("MelvimexFrame", UniformType.UNIFORM_BUFFER)
		.withSampler("ShadowMap")
		.withDepthStencilState(DepthStencilState.DEFAULT)
		.build();

	/** Depth-only shadow pass with depth bias. */
	public static final RenderPipeline SHADOW =
		base("pipeline/detail_mesh_shadow", RenderPipelines.GLOBALS_SNIPPET)
		.withShaderDefine("MELVIMEX_SHADOW_PASS")
		.withUniform("MelvimexFrame", UniformType.UNIFORM_BUFFER)
		.withColorTargetState(new ColorTargetState(Optional.empty(), 0))
		.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true, 1.5F, 2.0F))
		.build();

	/**
	 * The class only holds static pipelines, so it is never instantiated.
	 */
	private DetailMeshPipeline() {
	}
}
