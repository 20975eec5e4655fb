// Stand-in for the host, Sodium: a uniform block at a binding point; the bound range is recorded.
package net.caffeinemc.mods.sodium.client.gl.shader.uniform;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.jspecify.annotations.Nullable;

public final class GlUniformBlock {
    public final int binding;
    public @Nullable GpuBufferSlice bound;

    public GlUniformBlock(int binding) {
        this.binding = binding;
    }

    public void bindBufferRange(GpuBufferSlice slice) {
        this.bound = slice;
    }
}
