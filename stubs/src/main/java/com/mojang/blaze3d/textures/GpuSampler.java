// Stand-in for the host, Minecraft: a sampler's wrapping and filtering settings.
package com.mojang.blaze3d.textures;

import java.util.OptionalDouble;

public class GpuSampler implements AutoCloseable {
    private final AddressMode addressModeU;
    private final AddressMode addressModeV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final int maxAnisotropy;
    private final OptionalDouble maxLod;
    private boolean closed;

    public GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
                      int maxAnisotropy, OptionalDouble maxLod) {
        this.addressModeU = addressModeU;
        this.addressModeV = addressModeV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxAnisotropy = maxAnisotropy;
        this.maxLod = maxLod;
    }

    /**
     * Only a flag is set here; Minecraft's device samplers free their GPU object on close.
     */
    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public String toString() {
        return this.addressModeU + "/" + this.addressModeV + " " + this.minFilter + "/" + this.magFilter;
    }
}
