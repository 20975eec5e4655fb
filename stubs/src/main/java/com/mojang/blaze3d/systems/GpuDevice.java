// Stand-in for the host, Minecraft: the GPU device as a recorder: it creates buffers, textures and samplers that keep
// what they are given, and records every render pass and encoder command instead of drawing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlSampler;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public class GpuDevice {
    private final List<Object> records = Collections.synchronizedList(new ArrayList<>());
    private final CommandEncoder encoder = new CommandEncoder(this);
    private int nextName = 1;

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.bytes(0, data.remaining()).put(data.duplicate());
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        String name = label.get();
        int maxMips = 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
        if (width < 1 || height < 1 || depthOrLayers < 1 || mipLevels < 1 || mipLevels > maxMips) {
            throw new IllegalArgumentException("Texture " + name + ": bad size " + width + "x" + height + "x" + depthOrLayers + " with " + mipLevels + " mips");
        }
        return new GlTexture(nextName(), name, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return createTextureView(texture, 0, texture.getMipLevels());
    }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        if (texture.isClosed() || baseMipLevel < 0 || mipLevels < 1 || baseMipLevel + mipLevels > texture.getMipLevels()) {
            throw new IllegalArgumentException("Bad view of " + texture + ": mips " + baseMipLevel + "+" + mipLevels);
        }
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    public GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
                                    int maxAnisotropy, OptionalDouble maxLod) {
        return new GlSampler(nextName(), addressModeU, addressModeV, minFilter, magFilter, maxAnisotropy, maxLod);
    }

    public CommandEncoder createCommandEncoder() {
        return this.encoder;
    }

    /**
     * Checks a pipeline's shaders as the game does when it compiles them: both sources exist under
     * assets/&lt;ns&gt;/shaders/&lt;path&gt;.vsh|.fsh, their #moj_import files exist, and, with the pipeline's defines,
     * they declare every uniform block, texel buffer and sampler the pipeline names. Throws IllegalStateException.
     */
    public static void precompilePipeline(RenderPipeline pipeline) {
        ShaderCheck.check(pipeline);
    }

    /** Everything recorded since the last {@link #clearRecords()}, in order: {@link RenderPass}es and
     *  {@link CommandEncoder.Command}s. */
    public List<Object> records() {
        synchronized (this.records) {
            return List.copyOf(this.records);
        }
    }

    /** The recorded render passes, in order. */
    public List<RenderPass> passes() {
        List<RenderPass> passes = new ArrayList<>();
        for (Object record : records()) {
            if (record instanceof RenderPass pass) {
                passes.add(pass);
            }
        }
        return passes;
    }

    public void clearRecords() {
        this.records.clear();
    }

    /** One line per recorded pass (with a line per draw when {@code draws}) or command. */
    public String report(boolean draws) {
        StringBuilder out = new StringBuilder();
        for (Object record : records()) {
            out.append(record).append('\n');
            if (draws && record instanceof RenderPass pass) {
                for (RenderPass.DrawCall draw : pass.draws()) {
                    out.append("    ").append(draw).append('\n');
                }
            }
        }
        return out.toString();
    }

    void record(Object record) {
        this.records.add(record);
    }

    private synchronized int nextName() {
        return this.nextName++;
    }
}
