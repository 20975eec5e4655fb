package com.melvimex.client.mesh;

import com.melvimex.client.material.DetailMeshes;
import com.melvimex.client.material.Material;
import com.melvimex.client.material.MaterialRegistry;
import com.melvimex.client.render.DetailInstances;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.lwjgl.system.MemoryUtil;

/**
 * Scatters detail-mesh instances over the exposed faces of blocks whose material declares
 * detail meshes. Instance records are gathered per model key and handed out as batches.
 */
final class DetailMeshScatter {
	private static final Direction[] DIRECTIONS = Direction.values();
	/** Models originate just inside the surface so the lowest vertices don't float. */
	private static final float SINK = 0.02F;

	private final Map<DetailInstances.ModelKey, ByteBuffer> buffers = new LinkedHashMap<>();
	private final Map<DetailInstances.ModelKey, Integer> counts = new LinkedHashMap<>();
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
	private final float[] faceCorners = new float[12];
	private final float[] faceNormals = new float[9];
	private final float[] triangleCorners = new float[9];

	private SectionPlan plan;
	private BlockAndTintGetter region;
	private long random;

	/** Whether any triangle qualified for detail meshes, even when they are disabled. */
	boolean found;

	void begin(SectionPlan plan, BlockAndTintGetter region) {
		this.plan = plan;
		this.region = region;
		found = false;
		// Buffers are cleared rather than freed so their memory is reused by the next section.
		for (ByteBuffer buffer : buffers.values()) {
			buffer.clear();
		}
		counts.clear();
	}

	/**
	 * Scatters models over the triangle in {@code corners}.
	 *
	 * @param bx block-local position of the source block, used for tint sampling
	 * @param seed per-face stream so rebuilds of unchanged terrain scatter identically
	 */
	void triangle(DetailMeshes spec, float[] corners, float[] normals, int light, int bx, int by, int bz, long seed) {
		// Set before the enabled check so callers learn of qualifying triangles even when nothing
		// is scattered.
		found = true;
		if (!plan.detailMeshes) return;

		float ux = corners[3] - corners[0], uy = corners[4] - corners[1], uz = corners[5] - corners[2];
		float vx = corners[6] - corners[0], vy = corners[7] - corners[1], vz = corners[8] - corners[2];
		float cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
		// Half the cross-product length; a half block face has area 0.5, so density 3 expects 1.5
		// models.
		float area = 0.5F * (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
		float expected = area * spec.density();

		// Mixing the seed first gives unrelated streams to seeds that differ by one, such as a
		// face's two triangles.
		random = mix(seed * -7046029254386353131L + 7146057691288625177L);
		// Stochastic rounding keeps the mean count equal to expected: 2.3 gives 2 models, plus a
		// third when the roll is under 0.3.
		int count = (int) expected + (next() < expected - (int) expected ? 1 : 0);
		int[] tints = null;
		for (int i = 0; i < count; i++) {
			float r = next();
			float s = next();
			// A point with r + s > 1 lies outside the triangle; reflecting it back keeps samples
			// uniform over the triangle, e.g. r 0.7, s 0.6 becomes 0.3, 0.4.
			if (r + s > 1.0F) {
				r = 1.0F - r;
				s = 1.0F - s;
			}
			float w = 1.0F - r - s;
			float nx = normals[0] * w + normals[3] * r + normals[6] * s;
			float ny = normals[1] * w + normals[4] * r + normals[7] * s;
			float nz = normals[2] * w + normals[5] * r + normals[8] * s;
			float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			// Drawn even when the site turns out unsuitable, so an unsuitable site's rolls
			// can't shift the decorations of the sites that follow it.
			int pick = Math.min(spec.blocks().size() - 1, (int) (next() * spec.blocks().size()));
			float turn = next();
			// Scale lies in 1 ± randomScale, e.g. 0.8 to 1.2 for 0.2.
			float scale = 1.0F + (next() * 2.0F - 1.0F) * spec.randomScale();
			// Interpolated normals can cancel to near zero; such sites are skipped after all their
			// rolls are drawn.
			if (length < 1.0e-4F) continue;
			nx /= length;
			ny /= length;
			nz /= length;
			// Compared after normalising, so minUp is the cosine of the steepest accepted slope.
			if (ny < spec.minUp()) continue;

			float px = corners[0] + ux * r + vx * s - nx * SINK;
			float py = corners[1] + uy * r + vy * s - ny * SINK;
			float pz = corners[2] + uz * r + vz * s - nz * SINK;
			// Tint is sampled once per picked block, one block above the source block.
			if (tints == null) {
				// Allocated lazily, so triangles with no accepted site allocate nothing.
				tints = new int[spec.blocks().size()]; // zero marks an unsampled tint
			}
			if (tints[pick] == 0) {
				// Setting the alpha bits keeps even a black tint nonzero, so it is never mistaken
				// for the unsampled marker.
				tints[pick] = tint(spec.blocks().get(pick), bx, by + 1, bz) | 0xff000000;
			}
			DetailInstances.ModelKey key = new DetailInstances.ModelKey(spec, spec.blocks().get(pick));
			ByteBuffer buffer = buffer(key);
			DetailInstances.put(buffer, px, py, pz, nx, ny, nz, tints[pick], turn, light, scale);
			counts.merge(key, 1, Integer::sum);
		}
	}

	/**
	 * Walks every block with a detail-mesh material and scatters models over each of its
	 * uncovered faces. With detail meshes disabled this still sets {@link #found}.
	 */
	void blockFaces(SampleGrid grid) {
		MaterialRegistry registry = plan.materials;
		for (int dy = 0; dy < 16; dy++) {
			for (int dz = 0; dz < 16; dz++) {
				for (int dx = 0; dx < 16; dx++) {
					// With detail meshes disabled, one qualifying face is enough for found.
					if (found && !plan.detailMeshes) return;
					int i = SampleGrid.index(dx, dy, dz);
					int flags = grid.flags[i];
					if ((flags & (SampleGrid.OPAQUE | SampleGrid.FULL)) == 0 || (flags & (SampleGrid.SMOOTH | SampleGrid.DETAILED)) != 0) continue;
					BlockState state = grid.states[i];
					Material material = registry.material(state);
					if (material == null || material.detailMeshes == null || coveredBySnow(state)) continue;

					for (Direction direction : DIRECTIONS) {
						int outside = i + SampleGrid.step(direction);
						if (grid.terrain[outside] > 0.0F) continue;
						if (covered(grid, outside, direction, cursor)) continue;
						blockFace(material.detailMeshes, dx, dy, dz, direction, grid.light(outside));
					}
				}
			}
		}
	}

	/** A face is two triangles; {@link #triangle} scatters models over each separately. */
	private void blockFace(DetailMeshes spec, int dx, int dy, int dz, Direction direction, int light) {
		int axis = direction.getAxis().ordinal();
		// u and v are the two axes lying in the face.
		int u = (axis + 1) % 3;
		int v = (axis + 2) % 3;
		float[] center = {dx + 0.5F, dy + 0.5F, dz + 0.5F};
		float[] normal = {direction.getStepX(), direction.getStepY(), direction.getStepZ()};
		// Moves the centre from the block centre onto the face plane.
		center[axis] += normal[axis] * 0.5F;

		float[] c = faceCorners;
		float[][] offset = {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0.5F, 0.5F}, {-0.5F, 0.5F}};
		for (int i = 0; i < 4; ++i) {
			c[3 * i] = center[0];
			c[3 * i + 1] = center[1];
			c[3 * i + 2] = center[2];
			c[3 * i + u] += offset[i][0];
			c[3 * i + v] += offset[i][1];
		}
		for (int i = 0; i < 3; ++i) {
			faceNormals[3 * i] = normal[0];
			faceNormals[3 * i + 1] = normal[1];
			faceNormals[3 * i + 2] = normal[2];
		}

		// World coordinates keep the scatter independent of which section the block is built in.
		long seed = seed(plan.origin.getX() + dx, plan.origin.getY() + dy, plan.origin.getZ() + dz, direction);
		System.arraycopy(c, 0, triangleCorners, 0, 9);
		triangle(spec, triangleCorners, faceNormals, light, dx, dy, dz, seed);
		System.arraycopy(c, 0, triangleCorners, 0, 3);
		// The second triangle uses corners 0, 2 and 3, sharing the diagonal with the first.
		System.arraycopy(c, 6, triangleCorners, 3, 6);
		triangle(spec, triangleCorners, faceNormals, light, dx, dy, dz, seed + 1);
	}

	static long seed(int x, int y, int z, Direction direction) {
		// The result is always even, so the second triangle's seed + 1 never equals any face's
		// first-triangle seed.
		return (x * 73856093L ^ y * 19349663L ^ z * 83492791L) * 8L + direction.ordinal() * 2L;
	}

	/**
	 * A face is covered when the neighbouring cell is flagged, holds a fluid, or has a
	 * collision shape whose facing side is full.
	 */
	static boolean covered(SampleGrid grid, int outside, Direction direction, BlockPos.MutableBlockPos cursor) {
		if ((grid.flags[outside] & (SampleGrid.OPAQUE | SampleGrid.FULL | SampleGrid.FLUID)) != 0)
			return true;
		BlockState state = grid.states[outside];
		// Air never covers a face.
		if (state.isAir()) return false;
		if (!state.getFluidState().isEmpty()) return true;
		return Block.isFaceFull(state.getCollisionShape(grid.region, grid.pos(outside, cursor)), direction.getOpposite());
	}

	/** Blocks in their snowy state get no detail meshes. */
	static boolean coveredBySnow(BlockState state) {
		return state.hasProperty(BlockStateProperties.SNOWY) && state.getValue(BlockStateProperties.SNOWY);
	}

	/** World tint of {@code state} at the given block-local position, white when it has no tint source. */
	private int tint(BlockState state, int bx, int by, int bz) {
		BlockTintSource source = plan.blockColors.getTintSource(state, 0);
		if (source == null) return 0xffffff;
		BlockPos pos = cursor.set(plan.origin.getX() + bx, plan.origin.getY() + by, plan.origin.getZ() + bz);
		return source.colorInWorld(state, region, pos);
	}

	private ByteBuffer buffer(DetailInstances.ModelKey key) {
		ByteBuffer buffer = buffers.get(key);
		if (buffer == null) {
			buffer = MemoryUtil.memAlloc(4096);
			buffers.put(key, buffer);
		} else if (buffer.remaining() < DetailInstances.BYTES) {
			int position = buffer.position();
			// Doubling, e.g. 4096 to 8192, keeps the position; the map is updated because
			// reallocation may return a new buffer.
			buffer = MemoryUtil.memRealloc(buffer, buffer.capacity() * 2);
			buffer.limit(buffer.capacity());
			buffer.position(position);
			buffers.put(key, buffer);
		}
		return buffer;
	}

	List<DetailInstances.Batch> finish() {
		List<DetailInstances.Batch> batches = new ArrayList<>();
		// Iterating counts rather than buffers skips keys whose buffers were only cleared;
		// insertion order keeps batch order stable across rebuilds.
		for (Map.Entry<DetailInstances.ModelKey, Integer> entry : counts.entrySet()) {
			ByteBuffer buffer = buffers.get(entry.getKey());
			// Each batch gets its own exact-size copy; the scratch buffers stay here for reuse.
			ByteBuffer copy = MemoryUtil.memAlloc(buffer.position());
			MemoryUtil.memCopy(MemoryUtil.memAddress(buffer, 0), MemoryUtil.memAddress(copy), buffer.position());
			batches.add(new DetailInstances.Batch(entry.getKey(), copy, entry.getValue()));
		}
		// References are dropped so the region is not held between builds.
		plan = null;
		region = null;
		return batches;
	}

	private float next() {
		return (mix(random += -7046029254386353131L) >>> 40) / 16_777_216.0F;
	}

	private static long mix(long z) {
		z = (z ^ z >>> 30) * -4658895280553007687L;
		z = (z ^ z >>> 27) * -7723592293110705685L;
		return z ^ z >>> 31;
	}
}
