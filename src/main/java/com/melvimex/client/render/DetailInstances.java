package com.melvimex.client.render;

import com.melvimex.client.material.DetailMeshes;

import java.nio.ByteBuffer;

import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.system.MemoryUtil;

public final class DetailInstances {
	/** Bytes per packed instance. */
	public static final int BYTES = 16;

	/** A batch's geometry identity: the detail mesh spec plus the block state. */
	public record ModelKey(DetailMeshes spec, BlockState block) {
	}

	/** Instances of one model, packed {@link #BYTES} bytes apiece. Owns {@code data}. */
	public record Batch(ModelKey model, ByteBuffer data, int count) {
		public void free() {
			MemoryUtil.memFree(this.data);
		}
	}

	private DetailInstances() {
	}

	/**
	 * Appends one instance, quantizing each field; the normal is octahedral-encoded.
	 */
	public static void put(
		final ByteBuffer out,
		final float x, final float y, final float z,
		final float nx, final float ny, final float nz,
		final int tint, final float turn, final int light, final float scale
	) {
		putPosition(out, x);
		putPosition(out, y);
		putPosition(out, z);

		int normal = MeshBuilder.octahedral(nx, ny, nz);
		out.put((byte) normal).put((byte) (normal >> 8));

		out.put((byte) (tint >> 16)).put((byte) (tint >> 8)).put((byte) tint);

		out.put((byte) ((int) (turn * 256.0F) & 0xFF));

		out.put((byte) Math.min(255, light & 0xFFFF))
			.put((byte) Math.min(255, (light >>> 16) & 0xFFFF));

		out.put((byte) Math.round(Math.max(0.0F, Math.min(1.0F, (scale - 0.1F) / 1.8F)) * 255.0F));
		out.put((byte) 0);
	}

	/** 16-bit unorm over section-local [-8, 24). */
	private static void putPosition(final ByteBuffer out, final float value) {
		int v = Math.round(Math.max(0.0F, Math.min(1.0F, (value + 8.0F) / 32.0F)) * 65535.0F);
		out.put((byte) v).put((byte) (v >> 8));
	}
}
