// Stand-in for the host, Minecraft: texture coordinate wrapping of a sampler.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
