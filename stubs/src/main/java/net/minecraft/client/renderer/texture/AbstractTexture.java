// Stand-in for the host, Minecraft: a texture the texture manager holds: a GPU texture and its view.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

public abstract class AbstractTexture implements AutoCloseable {
    protected @Nullable GpuTexture texture;
    protected @Nullable GpuTextureView textureView;

    public GpuTextureView getTextureView() {
        if (this.textureView == null) {
            throw new IllegalStateException("Texture view not created");
        }
        return this.textureView;
    }

    @Override
    public void close() {
        if (this.texture != null) {
            this.textureView.close();
            this.texture.close();
            this.texture = null;
            this.textureView = null;
        }
    }
}
