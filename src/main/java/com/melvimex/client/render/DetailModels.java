/*
 * Builds and caches one GPU mesh per detail model key from the game's baked block-state model. get
 * serves from the cache, builds on a miss, and empties the whole cache when the active model set
 * object changes. build flattens the model's non-translucent quads into vertex and index data,
 * uploads them as GPU buffers and frees the staging memory. Models with nothing left to draw are
 * cached as null, so they are not rebuilt until the cache is cleared.
 */
package com.melvimex.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public final class DetailModels {
	/** Mesh vertex: position, atlas UV, and color bytes (tint flag, height factor, shade, 255). */
	public static final VertexFormat FORMAT = DefaultVertexFormat.POSITION_TEX_COLOR;

	private static final Direction[] FACES = Direction.values();

	public record Mesh(GpuBuffer vertices, GpuBuffer indices, int indexCount) {
		void close() {
			this.vertices.close();
			this.indices.close();
		}
	}

	/** Null entries record models that bake to nothing renderable. */
	private static final Map<DetailInstances.ModelKey, @Nullable Mesh> MESHES = new HashMap<>();

	private static @Nullable BlockStateModelSet models;

	private DetailModels() {
	}

	public static @Nullable Mesh get(final DetailInstances.ModelKey key) {
		BlockStateModelSet current = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
		// The comparison is by reference, so any new model set object empties the cache, including
		// the first lookup after startup.
		if (current != models) {
			// The model set changed (e.g. resource reload): cached meshes are stale.
			clear();
			models = current;
		}

		// containsKey, rather than a null check on get, tells a cached null apart from a key that
		// was never built.
		if (MESHES.containsKey(key)) {
			return MESHES.get(key);
		}

		Mesh mesh = build(current, key);
		MESHES.put(key, mesh);
		return mesh;
	}

	/**
	 * Closes the GPU buffers of every built mesh, skipping null entries, then empties the map. The
	 * recorded model set is kept, so later lookups rebuild against it without clearing again.
	 */
	public static void clear() {
		for (Mesh mesh : MESHES.values()) {
			if (mesh != null) {
				mesh.close();
			}
		}

		MESHES.clear();
	}

	private static @Nullable Mesh build(final BlockStateModelSet models, final DetailInstances.ModelKey key) {
		List<BlockStateModelPart> parts = new ArrayList<>();
		// A fixed seed makes every build of a key pick the same model variant.
		models.get(key.block()).collectParts(RandomSource.create(42L), parts);

		List<BakedQuad> quads = new ArrayList<>();
		for (BlockStateModelPart part : parts) {
			for (Direction face : FACES) {
				quads.addAll(part.getQuads(face));
			}
			// The null direction returns the quads not tied to any face, so face-culled and
			// unculled quads are both gathered.
			quads.addAll(part.getQuads(null));
		}

		// Translucent quads are left out of the mesh.
		quads.removeIf(quad -> quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT);

		if (quads.isEmpty()) {
			return null;
		}

		// Finds the highest vertex y before any transform, which scales each vertex's height
		// factor; with top 1.0, a vertex at y 0.5 gets factor 0.5.
		float top = 0.0F;
		for (BakedQuad quad : quads) {
			for (int k = 0; k < 4; k++) {
				top = Math.max(top, quad.position(k).y());
			}
		}

		// Keeps the height factor's division away from zero.
		top = Math.max(top, 0.001F);

		// Allocates four 24-byte vertices (three floats, two floats, four bytes) and six 4-byte
		// indices per quad, exactly what the loop writes.
		ByteBuffer vertices = MemoryUtil.memAlloc(quads.size() * 4 * FORMAT.getVertexSize());
		ByteBuffer indices = MemoryUtil.memAlloc(quads.size() * 6 * 4);
		Vector3f position = new Vector3f();

		try {
			int base = 0;
			for (BakedQuad quad : quads) {
				boolean tinted = quad.materialInfo().isTinted();

				for (int k = 0; k < 4; k++) {
					float height = quad.position(k).y();
					// Centers the block horizontally on the origin before the spec transform;
					// height keeps the raw y, so the height factor ignores the transform.
					position.set(quad.position(k).x() - 0.5F, height, quad.position(k).z() - 0.5F);
					key.spec().transform().transformPosition(position);

					long uv = quad.packedUV(k);
					float heightFactor = Math.max(0.0F, Math.min(1.0F, height / top));

					vertices.putFloat(position.x).putFloat(position.y).putFloat(position.z);
					vertices.putFloat(UVPair.unpackU(uv)).putFloat(UVPair.unpackV(uv));
					// The shade byte runs from 0.62 at the base to 1.0 at the top; a height factor
					// of 0.5 gives round(0.81 × 255) = 207.
					vertices.put((byte) (tinted ? 255 : 0))
						.put((byte) Math.round(heightFactor * 255.0F))
						.put((byte) Math.round((0.62F + 0.38F * heightFactor) * 255.0F))
						.put((byte) 0xFF);
				}

				indices.putInt(base).putInt(base + 1).putInt(base + 2)
					.putInt(base).putInt(base + 2).putInt(base + 3);
				base += 4;
			}

			vertices.flip();
			indices.flip();

			GpuDevice device = RenderSystem.getDevice();
			GpuBuffer vertexBuffer = device.createBuffer(() -> "Melvimex detail model", GpuBuffer.USAGE_VERTEX, vertices);
			GpuBuffer indexBuffer = device.createBuffer(() -> "Melvimex detail model indices", GpuBuffer.USAGE_INDEX, indices);
			return new Mesh(vertexBuffer, indexBuffer, quads.size() * 6);
		} finally {
			// Staging memory is released on both the normal and the exceptional exit.
			MemoryUtil.memFree(vertices);
			MemoryUtil.memFree(indices);
		}
	}
}
