// Stand-in for the host, Minecraft: pixel formats of GPU textures.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    RED8,
    DEPTH32;

    public boolean hasDepthAspect() {
        return this == DEPTH32;
    }
}
