// Stand-in for the host, Minecraft: the OpenGL backend's sampler; the device hands out one name per sampler.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.OptionalDouble;

public class GlSampler extends GpuSampler {
    private final int id;

    public GlSampler(int id, AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
                     int maxAnisotropy, OptionalDouble maxLod) {
        super(addressModeU, addressModeV, minFilter, magFilter, maxAnisotropy, maxLod);
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
