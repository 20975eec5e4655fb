/*
 * Keeps a square shadow depth texture and a RED8 colour target, both sized by the configured
 * shadow resolution, and fills them with a depth pass from the shadow view. ensureTextures
 * rebuilds both textures whenever the setting changes and marks the map empty. render calls
 * ensureTextures first, then redraws only if FrameUniforms asks for it or the map is empty. All of
 * this state is static and shared by every caller, including depthView().
 */
package com.melvimex.client.shader;

import com.melvimex.client.ClientConfig;
import com.melvimex.client.render.DetailMeshPipeline;
import com.melvimex.client.render.VoxelRenderer;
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
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.jspecify.annotations.Nullable;

/**
 * Renders the shadow map: a depth pass from the shadow view, drawn with our own pipelines into
 * Melvimex' own depth texture and a single-channel colour target.
 */
public final class ShadowRenderer {
    // Depth range of the shadow volume used when collecting casters.
    public static final float DEPTH_RANGE = 256.0f;

    /**
     * The four texture fields are created together in ensureTextures and released together in
     * close.
     */
    private static @Nullable GpuTexture depth;
    private static @Nullable GpuTextureView depthView;
    private static @Nullable GpuTexture color;
    private static @Nullable GpuTextureView colorView;
    /**
     * Holds the resolution the current textures were made at, or 0 when none exist.
     */
    private static int size;
    /**
     * Set when the textures are recreated, so render draws a new map at least once even if
     * FrameUniforms.redrawShadows is false.
     */
    private static boolean empty;

    private ShadowRenderer() {
    }

    static int resolution() {
        return size;
    }

    static void ensureTextures() {
        int wanted = ClientConfig.shadowResolution;
        // A change in the setting, for example from 2048 to 4096, fails the size check and
        // rebuilds both textures.
        if (depth != null && size == wanted) {
            return;
        }
        // The old textures are released before new ones are allocated.
        close();
        GpuDevice device = RenderSystem.getDevice();
        // Depth also gets TEXTURE_BINDING so later passes can sample it; the colour target is only
        // ever attached.
        depth = device.createTexture(() -> "Melvimex shadow depth", GpuTexture.USAGE_RENDER_ATTACHMENT
                | GpuTexture.USAGE_TEXTURE_BINDING, TextureFormat.DEPTH32, wanted, wanted, 1, 1);
        depthView = device.createTextureView(depth);
        color = device.createTexture(() -> "Melvimex shadow colour", GpuTexture.USAGE_RENDER_ATTACHMENT,
                TextureFormat.RED8, wanted, wanted, 1, 1);
        colorView = device.createTextureView(color);
        size = wanted;
        empty = true;
    }

    public static GpuTextureView depthView() {
        // Can allocate textures, so the returned view is set even when called before any shadow
        // pass.
        ensureTextures();
        return depthView;
    }

    /** Builds the map for this frame. Only runs with the shader path active. */
    static void render() {
        ensureTextures();
        // Redraw only when the frame asks for it or the textures were just recreated.
        if (!FrameUniforms.redrawShadows && !empty) {
            return;
        }
        empty = false;
        VoxelRenderer.DrawBatch meshes = null;
        VoxelRenderer.DrawBatch blocks = null;
        VoxelRenderer.DetailDraws details = null;
        // With shadows off, all three batches stay null, and the pass below only clears depth to
        // 1.0, which leaves an empty map.
        if (FrameUniforms.shadowsOn) {
            meshes = VoxelRenderer.shadowCasters(FrameUniforms.SHADOW, FrameUniforms.camera,
                    FrameUniforms.shadowExtent, DEPTH_RANGE);
            blocks = VoxelRenderer.blockShadowCasters(FrameUniforms.SHADOW, FrameUniforms.camera,
                    FrameUniforms.shadowExtent, DEPTH_RANGE);
            details = VoxelRenderer.detailShadowCasters(FrameUniforms.SHADOW, FrameUniforms.camera,
                    FrameUniforms.shadowExtent, DEPTH_RANGE);
        }
        // Colour is not cleared (OptionalInt.empty()), and depth is cleared to 1.0.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Melvimex shadow map", colorView, OptionalInt.empty(), depthView, OptionalDouble.of(1.0))) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("MelvimexFrame", FrameUniforms.buffer());
            if (meshes != null) {
                pass.setPipeline(ShaderPipelines.SHADOW);
                meshes.draw(pass);
            }
            // The block atlas is bound once, sampled with nearest filtering and clamped at the
            // edges, for both textured caster groups.
            if (blocks != null || details != null) {
                GpuTextureView atlas = Minecraft.getInstance().getTextureManager()
                        .getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
                pass.bindTexture("Sampler0", atlas,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            }
            if (blocks != null) {
                pass.setPipeline(ShaderPipelines.SHADOW_CASTER);
                blocks.draw(pass);
            }
            if (details != null) {
                // All three groups draw into the same pass and depth buffer, so each depth test
                // sees the casters drawn before it.
                pass.setPipeline(DetailMeshPipeline.SHADOW);
                details.draw(pass);
            }
        }
    }

    /** Releases the shadow textures. */
    static void close() {
        // The four fields are only ever set together, so checking depthView also covers the other
        // three.
        if (depthView != null) {
            depthView.close();
            depth.close();
            colorView.close();
            color.close();
        }
        depth = null;
        depthView = null;
        color = null;
        colorView = null;
        // Resetting size to 0 makes resolution() report that no textures exist.
        size = 0;
    }
}
