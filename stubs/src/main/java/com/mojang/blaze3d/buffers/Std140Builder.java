// Stand-in for the host, Minecraft: writes values into a ByteBuffer with std140 alignment.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    /** Writes from the buffer's position on; offsets are aligned relative to that position. */
    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public Std140Builder align(int alignment) {
        int offset = this.buffer.position() - this.start;
        int padded = (offset + alignment - 1) / alignment * alignment;
        for (int i = offset; i < padded; i++) {
            this.buffer.put((byte) 0);
        }
        return this;
    }

    public Std140Builder putFloat(float value) {
        align(4);
        this.buffer.putFloat(value);
        return this;
    }

    public Std140Builder putVec2(float x, float y) {
        align(8);
        this.buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16);
        this.buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putVec3(Vector3fc v) {
        return putVec3(v.x(), v.y(), v.z());
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        this.buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec4(Vector4fc v) {
        return putVec4(v.x(), v.y(), v.z(), v.w());
    }

    public Std140Builder putIVec2(int x, int y) {
        align(8);
        this.buffer.putInt(x).putInt(y);
        return this;
    }

    public Std140Builder putIVec3(int x, int y, int z) {
        align(16);
        this.buffer.putInt(x).putInt(y).putInt(z);
        return this;
    }

    /** Column-major, as GLSL reads a mat4. */
    public Std140Builder putMat4f(Matrix4fc m) {
        align(16);
        this.buffer.putFloat(m.m00()).putFloat(m.m01()).putFloat(m.m02()).putFloat(m.m03())
            .putFloat(m.m10()).putFloat(m.m11()).putFloat(m.m12()).putFloat(m.m13())
            .putFloat(m.m20()).putFloat(m.m21()).putFloat(m.m22()).putFloat(m.m23())
            .putFloat(m.m30()).putFloat(m.m31()).putFloat(m.m32()).putFloat(m.m33());
        return this;
    }
}
