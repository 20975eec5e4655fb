// Stand-in for the host, Minecraft: a section layer's vertex buffer being built, in the BLOCK vertex format (position, colour, uv, light, normal: 32 bytes a vertex), counting what is written.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SectionBufferBuilder implements VertexConsumer {
    private static final int SIZE = DefaultVertexFormat.BLOCK.getVertexSize();

    private ByteBuffer data = ByteBuffer.allocate(SIZE * 64).order(ByteOrder.nativeOrder());
    private int vertices;
    /** Start of the vertex being written. */
    private int at = -SIZE;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (data.capacity() < (vertices + 1) * SIZE) {
            ByteBuffer grown = ByteBuffer.allocate(data.capacity() * 2).order(ByteOrder.nativeOrder());
            grown.put(data.duplicate().clear().limit(vertices * SIZE));
            data = grown;
        }
        at = vertices++ * SIZE;
        data.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        // White, full-bright and facing up until the consumer says otherwise.
        data.putInt(at + 12, -1);
        data.putShort(at + 24, (short) 240).putShort(at + 26, (short) 240);
        data.put(at + 29, (byte) 127);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        data.put(at + 12, (byte) red).put(at + 13, (byte) green).put(at + 14, (byte) blue).put(at + 15, (byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        data.putFloat(at + 16, u).putFloat(at + 20, v);
        return this;
    }

    /** The BLOCK format has no overlay coordinates. */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        data.putShort(at + 24, (short) u).putShort(at + 26, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        data.put(at + 28, normal(x)).put(at + 29, normal(y)).put(at + 30, normal(z));
        return this;
    }

    private static byte normal(float value) {
        return (byte) Math.round(Math.max(-1f, Math.min(1f, value)) * 127f);
    }

    public int vertexCount() {
        return vertices;
    }

    /** The vertices written, ready to upload. */
    public ByteBuffer vertexData() {
        return data.duplicate().clear().limit(vertices * SIZE);
    }
}
