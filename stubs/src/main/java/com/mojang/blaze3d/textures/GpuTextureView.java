// Stand-in for the host, Minecraft: a view of a texture's mip range.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() {
        return this.texture;
    }

    public int baseMipLevel() {
        return this.baseMipLevel;
    }

    public int mipLevels() {
        return this.mipLevels;
    }

    public int getWidth(int mipLevel) {
        return this.texture.getWidth(this.baseMipLevel + mipLevel);
    }

    public int getHeight(int mipLevel) {
        return this.texture.getHeight(this.baseMipLevel + mipLevel);
    }

    public boolean isClosed() {
        return this.closed || this.texture.isClosed();
    }

    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public String toString() {
        return this.texture.getLabel();
    }
}
