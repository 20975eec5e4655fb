// Stand-in for the host, Minecraft: the command encoder; it performs buffer writes and copies, and records render
// passes, texture copies and clears on its device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The game's encoder refuses buffer writes, texture copies and clears while a render pass is still
 * open. This stub checks the open pass only when another render pass is created, so those commands
 * go through during a pass.
 */
public class CommandEncoder {
    private final GpuDevice device;
    private @Nullable RenderPass open;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /** A recorded command that is not a render pass: a texture copy or clear. */
    public record Command(String kind, String description) {
        @Override
        public String toString() {
            return this.kind + " " + this.description;
        }
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
                                       @Nullable GpuTextureView depthTexture, OptionalDouble clearDepth) {
        String name = label.get();
        if (this.open != null) {
            throw new IllegalStateException("Render pass " + name + " opened while " + this.open.label() + " is still open");
        }
        attachment(name, colorTexture, false);
        if (depthTexture != null) {
            attachment(name, depthTexture, true);
            if (depthTexture.getWidth(0) != colorTexture.getWidth(0) || depthTexture.getHeight(0) != colorTexture.getHeight(0)) {
                throw new IllegalStateException("Render pass " + name + ": colour and depth attachments differ in size");
            }
        }
        RenderPass pass = new RenderPass(this, name, colorTexture, clearColor, depthTexture, clearDepth);
        this.open = pass;
        this.device.record(pass);
        return pass;
    }

    private static void attachment(String pass, GpuTextureView view, boolean depth) {
        GpuTexture texture = view.texture();
        if (view.isClosed() || (texture.usage() & GpuTexture.USAGE_RENDER_ATTACHMENT) == 0
            || texture.getFormat().hasDepthAspect() != depth) {
            throw new IllegalStateException("Render pass " + pass + ": " + texture + " can't be its " + (depth ? "depth" : "colour") + " attachment");
        }
    }

    void passClosed(RenderPass pass) {
        if (this.open == pass) {
            this.open = null;
        }
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        GpuBuffer buffer = slice.buffer();
        needs(buffer, GpuBuffer.USAGE_COPY_DST, "written to");
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Writing " + data.remaining() + " bytes into a slice of " + slice.length() + " of " + buffer);
        }
        buffer.bytes(slice.offset(), data.remaining()).put(data.duplicate());
    }

    private static void needs(GpuBuffer buffer, int usage, String what) {
        if (buffer.isClosed() || (buffer.usage() & usage) == 0) {
            throw new IllegalStateException(buffer + " can't be " + what + (buffer.isClosed() ? " (closed)" : ""));
        }
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture target, int mipLevel, int targetX, int targetY,
                                     int sourceX, int sourceY, int width, int height) {
        if (source.isClosed() || target.isClosed()
            || (source.usage() & GpuTexture.USAGE_COPY_SRC) == 0 || (target.usage() & GpuTexture.USAGE_COPY_DST) == 0) {
            throw new IllegalStateException("Can't copy " + source + " to " + target + " (usage or closed)");
        }
        if (source.getFormat() != target.getFormat()) {
            throw new IllegalStateException("Copy between formats " + source.getFormat() + " and " + target.getFormat());
        }
        if (sourceX < 0 || sourceY < 0 || targetX < 0 || targetY < 0
            || sourceX + width > source.getWidth(mipLevel) || sourceY + height > source.getHeight(mipLevel)
            || targetX + width > target.getWidth(mipLevel) || targetY + height > target.getHeight(mipLevel)) {
            throw new IllegalArgumentException("Copy region " + width + "x" + height + " outside " + source + " or " + target);
        }
        this.device.record(new Command("copy", source.getLabel() + " -> " + target.getLabel() + " (" + width + "x" + height + ", mip " + mipLevel + ")"));
    }

    /**
     * This stub records the clear for any texture, even a closed one, with no check of its format
     * or usage. The game's encoder rejects a closed texture.
     */
    public void clearColorTexture(GpuTexture texture, int color) {
        this.device.record(new Command("clear", texture.getLabel() + " colour " + Integer.toHexString(color)));
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        if (!texture.getFormat().hasDepthAspect()) {
            throw new IllegalStateException("Depth clear of colour texture " + texture);
        }
        this.device.record(new Command("clear", texture.getLabel() + " depth " + depth));
    }
}
