package com.melvimex.client.shader;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.client.pipeline.PipelineModifier;
import net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Makes the stock entity, item, and block world pipelines carry the frame uniforms and shadow map.
 *
 * <p>The modifier is only pushed between {@link #begin()} and {@link #end()}, and only while shaders
 * are active.</p>
 */
public final class EntityShading {
	public static final ResourceKey<PipelineModifier> KEY = ResourceKey.create(
		PipelineModifier.MODIFIERS_KEY,
		Identifier.fromNamespaceAndPath("melvimex", "lit")
	);

	private static boolean applied;

	private EntityShading() {
	}

	/** Maps the vanilla world shaders to their replacements by shader name, or null for any other pipeline. */
	private static @Nullable Identifier shaderFor(RenderPipeline pipeline) {
		Identifier vertexShader = pipeline.getVertexShader();
		// Only minecraft programs whose vertex and fragment shaders share one id are replaced.
		if (!vertexShader.getNamespace().equals("minecraft") || !vertexShader.equals(pipeline.getFragmentShader())) {
			return null;
		}
		return switch (vertexShader.getPath()) {
			case "core/entity", "core/item", "core/block" ->
				Identifier.fromNamespaceAndPath("melvimex", vertexShader.getPath());
			default -> null;
		};
	}

	public static void register(final RegisterPipelineModifiersEvent event) {
		event.register(KEY, EntityShading::modify);
	}

	private static RenderPipeline modify(final RenderPipeline pipeline, final Identifier location) {
		Identifier shader = shaderFor(pipeline);
		if (shader == null) return pipeline;
		return pipeline
			.toBuilder()
			.withLocation(location)
			.withVertexShader(shader)
			.withFragmentShader(shader)
			.withUniform("MelvimexFrame", UniformType.UNIFORM_BUFFER)
			.withSampler("ShadowMap")
			.build();
	}

	public static void begin() {
		if (Shaders.active()) {
			RenderSystem.pushPipelineModifier(KEY);
			applied = true;
		}
	}

	public static void end() {
		// Pops only what begin pushed, so calling end without an active modifier is harmless.
		if (applied) {
			RenderSystem.popPipelineModifier();
			applied = false;
		}
	}

	/**
	 * Binds the frame uniforms and the shadow map on the replaced pipelines, but only while the
	 * modifier is applied.
	 */
	public static void onSetPipeline(final RenderPass pass, final RenderPipeline pipeline) {
		// Uses the same test as modify, so binding happens only on pipelines that declare these
		// slots.
		if (applied && shaderFor(pipeline) != null) {
			pass.setUniform("MelvimexFrame", FrameUniforms.buffer());
			pass.bindTexture(
				"ShadowMap",
				ShadowRenderer.depthView(),
				RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
			);
		}
	}
}
