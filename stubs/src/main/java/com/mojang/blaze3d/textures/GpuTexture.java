// Stand-in for the host, Minecraft: a GPU texture; the recording device keeps its label, format, size and mip levels.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final int usage;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int mipLevels;
    private boolean closed;

    /**
     * depthOrLayers is dropped in this stub, unlike Minecraft's GpuTexture, which keeps it for
     * getDepthOrLayers().
     */
    public GpuTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public String getLabel() {
        return this.label;
    }

    public int usage() {
        return this.usage;
    }

    public TextureFormat getFormat() {
        return this.format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, this.width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, this.height >> mipLevel);
    }

    public int getMipLevels() {
        return this.mipLevels;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Only a flag is set here; Minecraft's device textures free their GPU memory on close.
     */
    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public String toString() {
        return this.label + " (" + this.format + " " + this.width + "x" + this.height + ", " + this.mipLevels + " mips)";
    }
}
