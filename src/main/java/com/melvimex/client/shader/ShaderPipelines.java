/*
 * Declares, once at class load, the render pipelines used by the shader path. The two shadow
 * pipelines write depth only and differ in vertex format and in the Sampler0 binding. The other
 * pipelines come from a shared fullscreen builder, which fixes the vertex shader, the
 * MelvimexFrame uniform and an empty vertex format. The bloom prefilter and apply pipelines reuse
 * the down and up fragment shaders, adding a define and their own location. ALL gathers the nine
 * constants in one list.
 */
package com.melvimex.client.shader;

import com.melvimex.client.render.CasterBuilder;
import com.melvimex.client.render.VoxelVertexFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class ShaderPipelines {

    /**
     * Every pipeline location and shader path in this class goes through here, so all of them sit
     * in the melvimex namespace; for example id("core/sky") names melvimex:core/sky.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melvimex", path);
    }

    /**
     * Depth-only pass for voxel geometry. The colour target has write mask 0, so nothing reaches
     * colour. Depth uses LESS_THAN_OR_EQUAL with writes on, and the last two arguments set the
     * depth bias. Culling is off, so triangles facing either way reach the map.
     */
    public static final RenderPipeline SHADOW =
            RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withLocation(id("pipeline/voxel_shadow"))
                    .withVertexShader(id("core/voxel_shadow"))
                    .withFragmentShader(id("core/voxel_shadow"))
                    .withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
                    .withUniform("MelvimexFrame", UniformType.UNIFORM_BUFFER)
                    .withVertexFormat(VoxelVertexFormat.FORMAT, VertexFormat.Mode.TRIANGLES)
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
                    .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true, 1.5f, 2.0f))
                    .build();

    /**
     * Same depth, bias and colour state as SHADOW, but it takes CasterBuilder.FORMAT and samples
     * Sampler0, which ShadowRenderer binds to the block atlas before using this pipeline.
     */
    public static final RenderPipeline SHADOW_CASTER =
            RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withLocation(id("pipeline/caster_shadow"))
                    .withVertexShader(id("core/caster_shadow"))
                    .withFragmentShader(id("core/caster_shadow"))
                    .withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
                    .withUniform("MelvimexFrame", UniformType.UNIFORM_BUFFER)
                    .withSampler("Sampler0")
                    .withVertexFormat(CasterBuilder.FORMAT, VertexFormat.Mode.TRIANGLES)
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
                    .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true, 1.5f, 2.0f))
                    .build();

    /**
     * Returns an unfinished builder, so each constant adds samplers and state before build(). The
     * empty vertex format means a call such as draw(0, 3) supplies no vertex data, and the shared
     * vertex shader must produce the triangle by itself.
     */
    private static RenderPipeline.Builder fullscreen(String name) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/melvimex_fullscreen"))
                .withFragmentShader(id("core/" + name))
                .withUniform("MelvimexFrame", UniformType.UNIFORM_BUFFER)
                .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES);
    }

    /**
     * No depth state, because renderTable opens its pass on the table texture without a depth
     * attachment.
     */
    public static final RenderPipeline SKY_LUT = fullscreen("sky_lut")
            .withDepthStencilState(Optional.empty())
            .build();

    /**
     * The depth test is on but depth writes are off. The sky therefore lands only where nothing
     * nearer was drawn, and the terrain depth stays unchanged.
     */
    public static final RenderPipeline SKY = fullscreen("sky")
            .withSampler("SkyLut")
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();

    public static final RenderPipeline COMPOSITE = fullscreen("composite")
            .withSampler("SceneColor")
            .withSampler("SceneDepth")
            .withSampler("ShadowMap")
            .withSampler("SkyLut")
            .withDepthStencilState(Optional.empty())
            .build();

    /**
     * Overrides the location set by fullscreen. Without this, the thresholded variant of
     * bloom_down would share the pipeline/bloom_down location with BLOOM_DOWN.
     */
    public static final RenderPipeline BLOOM_PREFILTER = fullscreen("bloom_down")
            .withLocation(id("pipeline/bloom_prefilter"))
            .withShaderDefine("BLOOM_THRESHOLD")
            .withSampler("Source")
            .withDepthStencilState(Optional.empty())
            .build();

    public static final RenderPipeline BLOOM_DOWN = fullscreen("bloom_down")
            .withSampler("Source")
            .withDepthStencilState(Optional.empty())
            .build();

    /**
     * Additive blending makes each up-sample add onto what its target already holds instead of
     * replacing it.
     */
    public static final RenderPipeline BLOOM_UP = fullscreen("bloom_up")
            .withSampler("Source")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(Optional.empty())
            .build();

    /**
     * Like BLOOM_PREFILTER, this pipeline gets its own location so the BLOOM_APPLY variant of
     * bloom_up stays separate from BLOOM_UP.
     */
    public static final RenderPipeline BLOOM_APPLY = fullscreen("bloom_up")
            .withLocation(id("pipeline/bloom_apply"))
            .withShaderDefine("BLOOM_APPLY")
            .withSampler("Source")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(Optional.empty())
            .build();

    /**
     * A new pipeline constant is included here only if it is also added to this list.
     */
    public static final List<RenderPipeline> ALL = List.of(
            SHADOW, SHADOW_CASTER, SKY_LUT, SKY, COMPOSITE,
            BLOOM_PREFILTER, BLOOM_DOWN, BLOOM_UP, BLOOM_APPLY);

    private ShaderPipelines() {
    }
}
