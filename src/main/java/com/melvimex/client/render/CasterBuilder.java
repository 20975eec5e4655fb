/*
 * Collects caster quads into growable native buffers and hands them off as exact-size mesh data.
 * Each quad call appends four 20-byte vertices, made of three position floats and two UV floats,
 * plus six 32-bit indices. finish copies what was written and resets the builder so it can be
 * reused.
 */
package com.melvimex.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Reusable caster mesh writer in POSITION_TEX format, emitting quads as two triangles.
 */
public final class CasterBuilder {
	public static final VertexFormat FORMAT = DefaultVertexFormat.POSITION_TEX;

	private static final int SIZE = 20;

	private ByteBuffer vertices = MemoryUtil.memAlloc(32768);
	private ByteBuffer indices = MemoryUtil.memAlloc(16384);
	private int vertexCount;
	private int indexCount;

	public void reset() {
		this.vertices.clear();
		this.indices.clear();
		this.vertexCount = 0;
		this.indexCount = 0;
	}

	public void quad(float[] x, float[] y, float[] z, float[] u, float[] v) {
		// Both buffers are checked before any put, because a quad needs 4 × 20 = 80 vertex bytes
		// and 6 × 4 = 24 index bytes.
		if (this.vertices.remaining() < 4 * SIZE) {
			this.vertices = grow(this.vertices, 4 * SIZE);
		}

		if (this.indices.remaining() < 24) {
			this.indices = grow(this.indices, 24);
		}

		int base = this.vertexCount;
		for (int k = 0; k < 4; k++) {
			this.vertices.putFloat(x[k]).putFloat(y[k]).putFloat(z[k]).putFloat(u[k]).putFloat(v[k]);
		}

		// Splits the quad along its 0–2 diagonal into triangles (0, 1, 2) and (0, 2, 3), offset by
		// the vertex count before this quad, so the second quad uses base 4.
		this.indices.putInt(base).putInt(base + 1).putInt(base + 2).putInt(base).putInt(base + 2).putInt(base + 3);
		this.vertexCount += 4;
		this.indexCount += 6;
	}

	/**
	 * The returned Data owns its copies and the caller must free it; null means no quad was
	 * recorded since the last reset.
	 */
	public MeshBuilder.@Nullable Data finish() {
		if (this.indexCount == 0) {
			reset();
			return null;
		}

		ByteBuffer vCopy = MemoryUtil.memAlloc(this.vertices.position());
		ByteBuffer iCopy = MemoryUtil.memAlloc(this.indices.position());
		MemoryUtil.memCopy(MemoryUtil.memAddress(this.vertices, 0), MemoryUtil.memAddress(vCopy), this.vertices.position());
		MemoryUtil.memCopy(MemoryUtil.memAddress(this.indices, 0), MemoryUtil.memAddress(iCopy), this.indices.position());
		MeshBuilder.Data data = new MeshBuilder.Data(vCopy, iCopy, this.indexCount);
		reset();
		return data;
	}

	private static ByteBuffer grow(ByteBuffer buffer, int needed) {
		int position = buffer.position();
		// Doubles the capacity, or takes exactly what is needed if that is larger; a 32768-byte
		// buffer at position 32760 needing 80 grows to 65536.
		int capacity = Math.max(buffer.capacity() * 2, position + needed);
		ByteBuffer grown = MemoryUtil.memRealloc(buffer, capacity);
		grown.limit(capacity);
		grown.position(position);
		return grown;
	}
}
