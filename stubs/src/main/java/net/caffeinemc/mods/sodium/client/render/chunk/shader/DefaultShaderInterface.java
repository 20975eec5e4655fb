// Stand-in for the host, Sodium: the uniforms of its terrain program and the state set before a pass is drawn.
package net.caffeinemc.mods.sodium.client.render.chunk.shader;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuSampler;

import net.caffeinemc.mods.sodium.client.gl.buffer.GlTexelBuffer;
import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformBlock;
import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformFloatArray;
import net.caffeinemc.mods.sodium.client.gl.shader.uniform.GlUniformInt;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.jspecify.annotations.Nullable;

public class DefaultShaderInterface {
    /** std140 { mat4 ModelViewMat; mat4 ProjMat; } at binding 0. */
    private final GlUniformBlock cameraMatrices;
    private final GlUniformInt blockTex;
    private final GlUniformInt lightTex;
    private final GlUniformFloatArray regionOffset;
    private final GlUniformFloatArray fogColor;
    private final GlUniformFloatArray fogStart;
    private final GlUniformFloatArray fogEnd;
    /** Build frame per drawn section (fade-in); only where the program reads it. */
    private final @Nullable GlUniformInt sectionTimeInfo;
    /** Bound by setupState: recorded instead of sent to a GPU. */
    public @Nullable GpuSampler terrainSampler;
    public @Nullable GlTexelBuffer sectionTimes;

    public DefaultShaderInterface(ShaderBindingContext context, ChunkShaderOptions options) {
        this.cameraMatrices = context.bindUniformBlock("CameraMatrices", 0);
        this.blockTex = context.bindUniform("u_BlockTex", GlUniformInt::new);
        this.lightTex = context.bindUniform("u_LightTex", GlUniformInt::new);
        this.regionOffset = context.bindUniform("u_RegionOffset", GlUniformFloatArray::new);
        this.fogColor = context.bindUniform("u_FogColor", GlUniformFloatArray::new);
        this.fogStart = context.bindUniform("u_FogStart", GlUniformFloatArray::new);
        this.fogEnd = context.bindUniform("u_FogEnd", GlUniformFloatArray::new);
        this.sectionTimeInfo = context.bindUniformOptional("u_SectionTimeInfo", GlUniformInt::new);
    }

    public void setupState(TerrainRenderPass pass, FogParameters parameters, GpuSampler terrainSampler, GpuBufferSlice uniformData, GlTexelBuffer sectionTimeInfo) {
        this.terrainSampler = terrainSampler;
        this.blockTex.setInt(0);
        this.lightTex.setInt(2);
        this.cameraMatrices.bindBufferRange(uniformData);
        this.fogColor.set(parameters.red(), parameters.green(), parameters.blue(), parameters.alpha());
        this.fogStart.set(parameters.start());
        this.fogEnd.set(parameters.end());
        if (this.sectionTimeInfo != null) {
            this.sectionTimes = sectionTimeInfo;
            this.sectionTimeInfo.setInt(1);
        }
    }

    /** The drawn section's origin relative to the camera. */
    public void setRegionOffset(float x, float y, float z) {
        this.regionOffset.set(x, y, z);
    }
}
