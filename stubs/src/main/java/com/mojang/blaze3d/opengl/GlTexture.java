// Stand-in for the host, Minecraft: the OpenGL backend's texture; the device hands out one name per texture.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(int id, String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
    }

    public int glId() {
        return this.id;
    }
}
