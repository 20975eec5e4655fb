// Stand-in for the host, Minecraft: a render target: a colour texture and an optional depth texture of one size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import org.jspecify.annotations.Nullable;

public class RenderTarget {
    private static final int USAGE = GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT
        | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_COPY_DST;

    private final String label;
    private final boolean useDepth;
    public int width;
    public int height;
    private @Nullable GpuTexture colorTexture;
    private @Nullable GpuTextureView colorTextureView;
    private @Nullable GpuTexture depthTexture;
    private @Nullable GpuTextureView depthTextureView;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
        resize(width, height);
    }

    /** Recreates the textures at the new size (RGBA8 colour, DEPTH32 depth). */
    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        this.colorTexture = device.createTexture(() -> this.label + " colour", USAGE, TextureFormat.RGBA8, width, height, 1, 1);
        this.colorTextureView = device.createTextureView(this.colorTexture);
        if (this.useDepth) {
            this.depthTexture = device.createTexture(() -> this.label + " depth", USAGE, TextureFormat.DEPTH32, width, height, 1, 1);
            this.depthTextureView = device.createTextureView(this.depthTexture);
        }
    }

    public void destroyBuffers() {
        if (this.colorTexture != null) {
            this.colorTextureView.close();
            this.colorTexture.close();
        }
        if (this.depthTexture != null) {
            this.depthTextureView.close();
            this.depthTexture.close();
        }
        this.colorTexture = null;
        this.colorTextureView = null;
        this.depthTexture = null;
        this.depthTextureView = null;
    }

    public @Nullable GpuTexture getColorTexture() {
        return this.colorTexture;
    }

    public @Nullable GpuTextureView getColorTextureView() {
        return this.colorTextureView;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return this.depthTexture;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return this.depthTextureView;
    }
}
