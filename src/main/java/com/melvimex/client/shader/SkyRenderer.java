package com.melvimex.client.shader;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Draws the sky and owns its sky-view table. The table is computed once per frame before the
 * level is drawn, and the sky shader only samples it.
 */
public final class SkyRenderer {
    /**
     * 192 × 128 RGBA8 texels come to 98,304 bytes.
     */
    private static final int LUT_WIDTH = 192;
    private static final int LUT_HEIGHT = 128;

    private static @Nullable GpuTexture lut;
    private static @Nullable GpuTextureView lutView;

    private SkyRenderer() {
    }

    /**
     * The table is created on the first call and then reused, so any caller may ask for it before
     * renderTable has run.
     */
    public static GpuTextureView lutView() {
        if (lutView == null) {
            GpuDevice device = RenderSystem.getDevice();
            lut = device.createTexture(() -> "Melvimex sky view", GpuTexture.USAGE_RENDER_ATTACHMENT
                    | GpuTexture.USAGE_TEXTURE_BINDING, TextureFormat.RGBA8, LUT_WIDTH, LUT_HEIGHT, 1, 1);
            lutView = device.createTextureView(lut);
        }
        return lutView;
    }

    /**
     * Recomputes the table. The fullscreen pass draws over every texel, so the target is not cleared.
     */
    static void renderTable() {
        // There is no depth attachment here, which matches SKY_LUT having no depth state.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Melvimex sky view", lutView(), OptionalInt.empty())) {
            pass.setPipeline(ShaderPipelines.SKY_LUT);
            pass.setUniform("MelvimexFrame", FrameUniforms.buffer());
            // Three vertices with the empty format give one triangle covering the target.
            pass.draw(0, 3);
        }
    }

    /**
     * Draws the sky into the main target, depth-tested against the terrain already drawn there.
     */
    public static void drawSky() {
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Melvimex sky", target.getColorTextureView(), OptionalInt.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(ShaderPipelines.SKY);
            pass.setUniform("MelvimexFrame", FrameUniforms.buffer());
            // Linear filtering blends between table texels, and clamp-to-edge stops sampling from
            // wrapping at the borders.
            pass.bindTexture("SkyLut", lutView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(0, 3);
        }
    }
}
