package com.melvimex.client.render;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Reusable section mesh writer: one vertex/index pair of growable native buffers.
 * {@link #finish} returns exact-size copies and resets the builder.
 */
public final class MeshBuilder {
	private ByteBuffer vertices = MemoryUtil.memAlloc(65536);
	private ByteBuffer indices = MemoryUtil.memAlloc(32768);
	private int vertexCount;
	private int indexCount;

	/** An immutable built section mesh; owns both buffers. */
	public record Data(ByteBuffer vertices, ByteBuffer indices, int indexCount) {
		public void free() {
			MemoryUtil.memFree(this.vertices);
			MemoryUtil.memFree(this.indices);
		}
	}

	public void reset() {
		this.vertices.clear();
		this.indices.clear();
		this.vertexCount = 0;
		this.indexCount = 0;
	}

	public int vertexCount() {
		return this.vertexCount;
	}

	public int vertex(
		final float x, final float y, final float z,
		final int tint, final float brightness,
		final int light,
		final float pnx, final float pny, final float pnz,
		final int m0, final int m1, final int m2, final int m3,
		final int w0, final int w1, final int w2,
		final int crease, final int worn,
		final float snx, final float sny, final float snz
	) {
		if (this.vertices.remaining() < VoxelVertexFormat.SIZE) {
			this.vertices = grow(this.vertices, VoxelVertexFormat.SIZE);
		}

		ByteBuffer buf = this.vertices;
		buf.putFloat(x).putFloat(y).putFloat(z);
		buf.put((byte) (tint >> 16)).put((byte) (tint >> 8)).put((byte) tint)
			.put((byte) Math.round(clamp(brightness, 0.0F, 1.0F) * 255.0F));

		buf.putShort((short) (light & 0xFFFF)).putShort((short) ((light >>> 16) & 0xFFFF));

		buf.put(snorm(pnx)).put(snorm(pny)).put(snorm(pnz)).put((byte) 0);

		buf.putShort((short) m0).putShort((short) m1).putShort((short) m2).putShort((short) m3);

		buf.put((byte) w0).put((byte) w1).put((byte) w2).put((byte) 0);

		// Crease and wear bytes, then the shading normal as an octahedral unorm8 pair.
		int normal = octahedral(snx, sny, snz);
		buf.put((byte) crease).put((byte) worn)
			.put((byte) (normal & 0xFF)).put((byte) (normal >> 8));

		return this.vertexCount++;
	}

	/**
	 * Octahedral unit-vector encode to a two-byte unorm pair: project onto the octahedron
	 * and fold the lower hemisphere outward. The zero vector encodes as (128, 128).
	 */
	public static int octahedral(final float x, final float y, final float z) {
		float sum = Math.abs(x) + Math.abs(y) + Math.abs(z);
		if (sum < 1.0e-6F) {
			return 128 | (128 << 8);
		}

		float u = x / sum;
		float v = y / sum;

		if (z < 0.0F) {
			float foldedU = (1.0F - Math.abs(v)) * (u >= 0.0F ? 1.0F : -1.0F);
			float foldedV = (1.0F - Math.abs(u)) * (v >= 0.0F ? 1.0F : -1.0F);
			u = foldedU;
			v = foldedV;
		}

		// Quantize to unorm8; the (0, 0) pair is never emitted and becomes (1, 0).
		int qu = Math.round(clamp(u * 0.5F + 0.5F, 0.0F, 1.0F) * 255.0F);
		int qv = Math.round(clamp(v * 0.5F + 0.5F, 0.0F, 1.0F) * 255.0F);
		if (qu == 0 && qv == 0) {
			qu = 1;
		}

		return qu | (qv << 8);
	}

	public void triangle(final int a, final int b, final int c) {
		if (this.indices.remaining() < 12) {
			this.indices = grow(this.indices, 12);
		}

		this.indices.putInt(a).putInt(b).putInt(c);
		this.indexCount += 3;
	}

	/** Returns an exact-size copy of everything recorded, or null if empty. */
	public @Nullable Data finish() {
		if (this.indexCount == 0) {
			reset();
			return null;
		}

		ByteBuffer vCopy = MemoryUtil.memAlloc(this.vertices.position());
		ByteBuffer iCopy = MemoryUtil.memAlloc(this.indices.position());
		MemoryUtil.memCopy(MemoryUtil.memAddress(this.vertices, 0), MemoryUtil.memAddress(vCopy), this.vertices.position());
		MemoryUtil.memCopy(MemoryUtil.memAddress(this.indices, 0), MemoryUtil.memAddress(iCopy), this.indices.position());

		Data data = new Data(vCopy, iCopy, this.indexCount);
		reset();
		return data;
	}

	private static ByteBuffer grow(final ByteBuffer buffer, final int needed) {
		int position = buffer.position();
		int capacity = Math.max(buffer.capacity() * 2, position + needed);
		ByteBuffer grown = MemoryUtil.memRealloc(buffer, capacity);
		grown.limit(capacity);
		grown.position(position);
		return grown;
	}

	private static byte snorm(final float value) {
		return (byte) Math.round(clamp(value, -1.0F, 1.0F) * 127.0F);
	}

	private static float clamp(final float value, final float min, final float max) {
		return value < min ? min : Math.min(value, max);
	}
}
