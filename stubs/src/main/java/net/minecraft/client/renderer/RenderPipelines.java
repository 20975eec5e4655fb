// Stand-in for the host, Minecraft: the game's pipeline snippets and its own pipelines (entities, items, blocks,
// terrain section layers, textured GUI).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder()
        .withUniform("Globals", UniformType.UNIFORM_BUFFER)
        .buildSnippet();
    public static final RenderPipeline.Snippet FOG_SNIPPET = RenderPipeline.builder()
        .withUniform("Fog", UniformType.UNIFORM_BUFFER)
        .buildSnippet();
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder()
        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
        .buildSnippet();

    private static RenderPipeline.Builder thing(String name, String shader) {
        return RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET, FOG_SNIPPET, GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
            .withVertexShader(Identifier.withDefaultNamespace("core/" + shader))
            .withFragmentShader(Identifier.withDefaultNamespace("core/" + shader))
            .withUniform("Lighting", UniformType.UNIFORM_BUFFER)
            .withSampler("Sampler0")
            .withSampler("Sampler2");
    }

    public static final RenderPipeline ENTITY_SOLID = thing("entity_solid", "entity")
        .withSampler("Sampler1")
        .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS)
        .build();
    public static final RenderPipeline ENTITY_CUTOUT = thing("entity_cutout", "entity")
        .withShaderDefine("ALPHA_CUTOUT")
        .withSampler("Sampler1")
        .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS)
        .build();
    public static final RenderPipeline ITEM_CUTOUT = thing("item_cutout", "item")
        .withShaderDefine("ALPHA_CUTOUT")
        .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS)
        .build();
    public static final RenderPipeline ITEM_TRANSLUCENT = thing("item_translucent", "item")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS)
        .build();
    /** Blocks drawn as things (falling blocks, blocks held or placed in the world outside section meshes). */
    public static final RenderPipeline BLOCK_SOLID = thing("block_solid", "block")
        .withVertexFormat(DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS)
        .build();
    public static final RenderPipeline BLOCK_CUTOUT = thing("block_cutout", "block")
        .withShaderDefine("ALPHA_CUTOUT")
        .withVertexFormat(DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS)
        .build();

    /** Section layers: drawn with one ChunkSection dynamic uniform per section. */
    private static RenderPipeline.Builder terrain(String name) {
        return RenderPipeline.builder(FOG_SNIPPET, GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
            .withVertexShader(Identifier.withDefaultNamespace("core/terrain"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/terrain"))
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
            .withSampler("Sampler0")
            .withSampler("Sampler2")
            .withVertexFormat(DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public static final RenderPipeline SOLID_TERRAIN = terrain("solid_terrain").build();
    public static final RenderPipeline CUTOUT_TERRAIN = terrain("cutout_terrain").withShaderDefine("ALPHA_CUTOUT").build();
    public static final RenderPipeline TRANSLUCENT_TERRAIN = terrain("translucent_terrain")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .build();

    /**
     * The game's textured GUI pipeline also takes a colour per vertex (position, UV and colour);
     * here it uses position and UV only.
     */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
        .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
        .withVertexShader(Identifier.withDefaultNamespace("core/position_tex"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex"))
        .withSampler("Sampler0")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(Optional.empty())
        .withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS)
        .build();

    /** The game's own pipelines, all checked at start-up. */
    public static final List<RenderPipeline> ALL = List.of(
        ENTITY_SOLID, ENTITY_CUTOUT, ITEM_CUTOUT, ITEM_TRANSLUCENT, BLOCK_SOLID, BLOCK_CUTOUT,
        SOLID_TERRAIN, CUTOUT_TERRAIN, TRANSLUCENT_TERRAIN, GUI_TEXTURED);

    private RenderPipelines() {
    }
}
