// Stand-in for the host, Sodium: compiles the terrain program per pass and draws section meshes (recorded, not sent to a GPU).
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gl.buffer.GlTexelBuffer;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderOptions;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.DefaultShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL;

public final class ShaderChunkRenderer {
    /** Sodium's terrain vertex format: attribute name to GLSL type. a_Light holds (block, sky) light levels 0..15. */
    public static final Map<String, String> VERTEX_ATTRIBUTES = Map.of("a_Position", "vec3", "a_Color", "vec4",
            "a_TexCoord", "vec2", "a_Light", "ivec2", "a_Material", "uint");

    public record ChunkProgram(GlProgram program, DefaultShaderInterface shader) {}

    public record DrawCall(TerrainRenderPass pass, long section, int quads) {}

    private final Map<TerrainRenderPass, ChunkProgram> programs = new HashMap<>();
    private final GlTexelBuffer sectionTimes = new GlTexelBuffer();
    public final List<DrawCall> draws = new ArrayList<>();

    /** The pass's program, compiled on first use from the sources the shader loader serves. */
    public ChunkProgram program(TerrainRenderPass pass) {
        return this.programs.computeIfAbsent(pass, key -> {
            ChunkShaderOptions options = new ChunkShaderOptions(key);
            GlProgram program = GlProgram.link("sodium:chunk_" + key.name,
                    ShaderLoader.loadShader(Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque.vsh"), options.defines()),
                    ShaderLoader.loadShader(Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque.fsh"), options.defines()),
                    VERTEX_ATTRIBUTES);
            return new ChunkProgram(program, new DefaultShaderInterface(program, options));
        });
    }

    public void render(TerrainRenderPass pass, List<RenderSection> sections, Vec3 camera, Matrix4fc modelView, Matrix4fc projection, FogParameters fog) {
        ChunkProgram program = this.program(pass);
        // The state goes to the GL driver (and the mod's bindings make GL calls), so it is set only with a context.
        if (hasGlContext()) {
            this.sectionTimes.contents = sections.stream().mapToInt(RenderSection::getLastBuiltFrame).toArray();
            GpuBuffer matrices = RenderSystem.getDevice().createBuffer(() -> "Sodium camera matrices", GpuBuffer.USAGE_UNIFORM, 128L);
            ByteBuffer data = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder());
            modelView.get(0, data);
            projection.get(64, data);
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(matrices.slice(), data);
            program.shader().setupState(pass, fog, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), matrices.slice(), this.sectionTimes);
        }
        // Each section with quads in the pass gets one recorded draw and its own region offset,
        // and nothing is drawn, whereas Sodium issues real draws batched by render region and sets
        // the offset once per region.
        for (RenderSection section : sections) {
            int quads = section.getQuads(pass).size();
            if (quads == 0) continue;
            program.shader().setRegionOffset((float) (section.getOrigin().getX() - camera.x),
                    (float) (section.getOrigin().getY() - camera.y), (float) (section.getOrigin().getZ() - camera.z));
            this.draws.add(new DrawCall(pass, SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ()), quads));
        }
    }

    private static boolean hasGlContext() {
        try {
            GL.getCapabilities();
            return true;
        } catch (IllegalStateException | LinkageError e) {
            return false;
        }
    }
}
