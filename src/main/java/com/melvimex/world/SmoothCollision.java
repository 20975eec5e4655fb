package com.melvimex.world;

import com.melvimex.MelvimexConfig;
import com.melvimex.mixin.CubeVoxelShapeInvoker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Smoothed collision shapes for terrain: the fills of the 27-cell
 * neighbourhood become node densities, a trilinear field through them is
 * thresholded into an 8³ voxel shape, and the result is cached by the
 * neighbourhood's codes.
 */
public final class SmoothCollision {

    private static final int STEPS = 8;
    /**
     * On reaching this many shapes the cache is emptied at once rather than evicted entry by
     * entry.
     */
    private static final int CACHE_LIMIT = 65536;
    /**
     * Concurrent because shapes are built and read on more than one thread; the scratch arrays
     * stay per thread.
     */
    private static final Map<Key, VoxelShape> CACHE = new ConcurrentHashMap<>();
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SmoothCollision() {
    }

    /**
     * The smoothed shape for the block at {@code pos}, or {@code original}
     * when the block isn't smoothed or a neighbouring chunk isn't loaded.
     */
    public static VoxelShape shape(VoxelShape original, BlockState state, CollisionGetter level, BlockPos pos) {
        if (!MelvimexConfig.smoothCollision) return original;
        // Kind 2 is terrain, as code() treats it.
        int cls = BlockClass.kind(state);
        // A non-terrain block with its own shape keeps it; only empty cells and terrain are
        // reshaped.
        if (cls != BlockClass.TERRAIN_KIND && !original.isEmpty()) return original;

        Scratch scratch = SCRATCH.get();
        // The one-chunk cache is reset on each call, since level may differ between calls.
        scratch.chunk = null;
        scratch.chunkPos = Long.MIN_VALUE;
        if (cls != BlockClass.TERRAIN_KIND) {
            // An empty non-terrain cell is shaped only with terrain under it
            // and beside it.
            if (code(scratch, level, pos, 0, -1, 0) == 0 || !terrainBeside(scratch, level, pos)) return original;
        } else if (!BlockClass.isSmoothed(level, pos, state)) {
            return original;
        }
        int[] codes = scratch.codes;
        // codes[(dx+1) + 3*(dy+1) + 9*(dz+1)] for the 27-cell neighbourhood;
        // an unloaded chunk keeps the original shape.
        boolean allFull = true;
        for (int i = 0; i < 27; i++) {
            // e.g. i = 0 is (-1,-1,-1), i = 13 the block itself, i = 26 is (1,1,1).
            int fill = code(scratch, level, pos, i % 3 - 1, (i / 3) % 3 - 1, i / 9 - 1);
            if (fill < 0) return original;
            codes[i] = fill;
            allFull &= fill == BlockClass.FULL;
        }
        if (allFull) return Shapes.block(); // the whole neighbourhood is full terrain: a full cube

        // The key packs the 27 five-bit codes into three longs.
        long lo = 0, mid = 0, hi = 0;
        // 12 codes fill 60 bits of lo and of mid, the last 3 go in hi; five bits hold up to 31,
        // covering a full fill of 16.
        for (int i = 0; i < 12; i++) {
            lo |= (long) codes[i] << 5 * i;
            mid |= (long) codes[i + 12] << 5 * i;
        }
        for (int i = 0; i < 3; i++) {
            hi |= (long) codes[i + 24] << 5 * i;
        }
        Key key = new Key(lo, mid, hi);
        VoxelShape shape = CACHE.get(key);
        if (shape == null) {
            // Two threads may build the same key; the later put wins with an equal shape.
            shape = build(codes, scratch.density);
            if (CACHE.size() >= CACHE_LIMIT) CACHE.clear();
            CACHE.put(key, shape);
        }
        return shape;
    }

    /**
     * Whether terrain stands in any of the eight horizontal neighbours of
     * {@code pos}.
     */
    private static boolean terrainBeside(Scratch scratch, CollisionGetter level, BlockPos pos) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && code(scratch, level, pos, dx, 0, dz) > 0) return true;
            }
        }
        return false;
    }

    // Turns the codes into node densities (empty cells are negative), samples
    // the field at the centre of each of the 8×8×8 cells and keeps those inside.
    private static VoxelShape build(int[] codes, float[] density) {
        for (int i = 0; i < 27; i++) {
            // Empty cells pull the field down at -0.5; a sample is kept only where the field is
            // above zero.
            density[i] = codes[i] == 0 ? -0.5f : BlockClass.density(codes[i] / 16.0f);
        }
        BitSetDiscreteVoxelShape mesh = new BitSetDiscreteVoxelShape(STEPS, STEPS, STEPS);
        int keep = 0;
        for (int cz = 0; cz < STEPS; cz++) {
            for (int cy = 0; cy < STEPS; cy++) {
                for (int cx = 0; cx < STEPS; cx++) {
                    // Cell centres: cx = 0 samples 0.0625, cx = 7 samples 0.9375.
                    float value = densityAt(density, (cx + 0.5f) / STEPS, (cy + 0.5f) / STEPS, (cz + 0.5f) / STEPS);
                    if (value > 0.0f) {
                        mesh.fill(cx, cy, cz);
                        keep++;
                    }
                }
            }
        }
        if (keep == 0) return Shapes.empty();
        if (keep == STEPS * STEPS * STEPS) return Shapes.block();
        // Wrap the bitset directly as a cube voxel shape, then merge its boxes.
        return CubeVoxelShapeInvoker.melvimex$create(mesh).optimize();
    }

    /**
     * Trilinear interpolation of the 3×3×3 node densities, nodes sitting at
     * -0.5, 0.5 and 1.5 along each axis: node = n[x + 3y + 9z].
     */
    static float densityAt(float[] n, float x, float y, float z) {
        // Picks the lower of the two nodes around x: below 0.5 the pair at -0.5 and 0.5, else 0.5
        // and 1.5; u is the offset from it, e.g. x = 0.0625 gives u = 0.5625.
        int ix = x < 0.5f ? 0 : 1;
        int iy = y < 0.5f ? 0 : 1;
        int iz = z < 0.5f ? 0 : 1;
        float u = x + 0.5f - ix;
        float v = y + 0.5f - iy;
        float w = z + 0.5f - iz;
        float sum = 0.0f;
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the x corner, bit 1 the y corner, bit 2 the z corner.
            int x0 = ix + (i & 1);
            int y0 = iy + ((i >> 1) & 1);
            int z0 = iz + ((i >> 2) & 1);
            float weight = ((i & 1) != 0 ? u : 1.0f - u)
                    * (((i >> 1) & 1) != 0 ? v : 1.0f - v)
                    * (((i >> 2) & 1) != 0 ? w : 1.0f - w);
            sum += weight * n[x0 + 3 * y0 + 9 * z0];
        }
        return sum;
    }

    private static int code(Scratch scratch, CollisionGetter level, BlockPos pos, int dx, int dy, int dz) {
        BlockPos.MutableBlockPos cursor = scratch.cursor.setWithOffset(pos, dx, dy, dz);
        BlockGetter chunk = chunk(scratch, level, cursor.getX(), cursor.getZ());
        if (chunk == null) return -1;
        BlockState state = chunk.getBlockState(cursor);
        if (BlockClass.kind(state) != BlockClass.TERRAIN_KIND) return 0; // not terrain: free space
        int fill = BlockClass.fill(state);
        if (fill == BlockClass.FULL) return fill;
        // Stepping down stays in the same column, so the cached chunk still holds the cell below.
        cursor.move(0, -1, 0);
        BlockState below = chunk.getBlockState(cursor);
        // A partial fill counts only when it stands on full terrain.
        return BlockClass.kind(below) == BlockClass.TERRAIN_KIND && BlockClass.fill(below) == BlockClass.FULL ? fill : 0;
    }

    private static @Nullable BlockGetter chunk(Scratch scratch, CollisionGetter level, int x, int z) {
        int cx = SectionPos.blockToSectionCoord(x);
        int cz = SectionPos.blockToSectionCoord(z);
        // The mask stops a negative cz from sign-extending over cx: cz = -1 would otherwise set
        // all 64 bits.
        long key = (long) cx << 32 | cz & 0xFFFFFFFFL;
        // Consecutive lookups in the same chunk reuse it; a null result for an unloaded chunk is
        // cached too.
        if (key != scratch.chunkPos) {
            scratch.chunk = level.getChunkForCollisions(cx, cz);
            scratch.chunkPos = key;
        }
        return scratch.chunk;
    }

    private record Key(long lo, long mid, long hi) {
    }

    /** Per-thread scratch; only the cache publishes shapes across threads. */
    private static final class Scratch {
        final int[] codes = new int[27];
        final float[] density = new float[27];
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        @Nullable BlockGetter chunk;
        /**
         * Long.MIN_VALUE marks that no chunk has been looked up yet.
         */
        long chunkPos = Long.MIN_VALUE;
    }
}
