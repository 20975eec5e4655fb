// Stand-in for the host, Minecraft: texture filtering of a sampler.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
