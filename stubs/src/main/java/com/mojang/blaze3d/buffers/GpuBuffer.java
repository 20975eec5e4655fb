// Stand-in for the host, Minecraft: a GPU buffer; the recording device keeps its size, usage and bytes.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;
    public static final int USAGE_UNIFORM_TEXEL_BUFFER = 256;

    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    public String getLabel() {
        return this.label;
    }

    public int usage() {
        return this.usage;
    }

    public long size() {
        return this.data.capacity();
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        // Closing only sets the flag, and `contents` stays readable afterwards, whereas
        // Minecraft's buffer frees its GPU memory on close.
        this.closed = true;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size()) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer " + this.label + " of " + size() + " bytes");
        }
        return new GpuBufferSlice(this, offset, length);
    }

    /** The bytes of a range, writable, in native order (a view, not a copy). */
    public ByteBuffer bytes(long offset, long length) {
        if (this.closed) {
            throw new IllegalStateException("Buffer " + this.label + " is closed");
        }
        // Minecraft's `GpuBuffer` holds no CPU-side bytes; its data is reached by mapping it
        // through the command encoder.
        return this.data.duplicate().position((int) offset).limit((int) (offset + length)).slice().order(ByteOrder.nativeOrder());
    }

    /** Everything uploaded so far, read-only, in native order. */
    public ByteBuffer contents() {
        return this.data.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }

    @Override
    public String toString() {
        return "GpuBuffer[" + this.label + ", " + size() + " bytes, usage " + this.usage + "]";
    }
}
