package com.melvimex.client.mesh;

import com.melvimex.client.material.Material;
import com.melvimex.client.material.MaterialRegistry;
import com.melvimex.world.BlockClass;

import java.util.Arrays;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The per-section block-state grid every mesher reads. Padded by {@value #PAD} blocks so neighbour lookups and corner averaging
 * stay in range. Loaded once per section and {@linkplain #release() released} after meshing so the source
 * {@link BlockAndTintGetter} is not held on to.
 */
final class SampleGrid {
    /**
     * Four cells of padding on every side, so section-local coordinates -4..19 are valid and N is
     * 24 cells per axis.
     */
    static final int PAD = 4;
    static final int N = 16 + 2 * PAD;     // 24
    static final int SIZE = N * N * N;     // 13824
    static final int DX = 1, DZ = N, DY = N * N;

    /** Bits of {@link #flags}. */
    static final byte OPAQUE = 1, FULL = 1 << 1, SMOOTH = 1 << 2, FLUID = 1 << 3, DETAILED = 1 << 4;

    /** The blockstate at every grid cell. Set for all {@value #SIZE} cells on {@link #load}. */
    final BlockState[] states = new BlockState[SIZE];
    /**
     * Per-cell surface descriptor: {@link #OPAQUE} (solid-rendering), {@link #FULL} (collision-full cube), {@link #SMOOTH} (terrain
     * block), {@link #FLUID} (draws fluid surface), {@link #DETAILED} (block with a per-material catalogue mesh).
     */
    final byte[] flags = new byte[SIZE];
    /** Resolved terrain or detailed material per cell, or {@code null}. */
    final Material[] materials = new Material[SIZE];
    /** Signed-distance density per cell, positive inside the isosurface. */
    final float[] terrain = new float[SIZE];
    /** Voxel fill (0..1) per cell. */
    final float[] fill = new float[SIZE];

    /**
     * Per-load light cache: an entry is valid only while its stamp equals the current stamp, so a
     * new load invalidates all 13824 cells without clearing them.
     */
    private final int[] light = new int[SIZE];
    private final int[] lightStamp = new int[SIZE];
    private int stamp;

    /** Reusable cursor for bulk block-state reads, spares a {@link BlockPos} allocation per cell per sampling pass. */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    BlockAndTintGetter region;
    int originX, originY, originZ;
    boolean hasTerrain;
    boolean hasFluid;
    boolean hasDetailed;

    /**
     * Layout is x fastest, then z, then y. Example: index(0, 0, 0) = 4 + 4 * 24 + 4 * 576 = 2404.
     * Inputs must lie in -PAD..16+PAD-1.
     */
    static int index(int x, int y, int z) {
        return (x + PAD) + (z + PAD) * N + (y + PAD) * DY;
    }

    /** Grid index back to padded section-local x. */
    static int x(int i) {
        // Example: x(2404) = 2404 % 24 - 4 = 0.
        return i % N - PAD;
    }

    /** Grid index back to padded section-local y. */
    static int y(int i) {
        // Example: y(2404) = 2404 / 576 - 4 = 0.
        return i / DY - PAD;
    }

    /** Grid index back to padded section-local z. */
    static int z(int i) {
        // Example: z(2404) = 2404 / 24 % 24 - 4 = 100 % 24 - 4 = 0.
        return i / DZ % N - PAD;
    }

    /** Linear-index step for one unit move along {@code direction}. */
    static int step(Direction direction) {
        // Example: UP gives +576 and NORTH gives -24. Callers must keep the neighbour inside the
        // padded grid, because a step past an x edge wraps into the next row.
        return direction.getStepX() * DX + direction.getStepY() * DY + direction.getStepZ() * DZ;
    }

    /** Whether a section-local coordinate lies inside the section's own 16x16x16 blocks rather than the padding. */
    static boolean inSection(int x, int y, int z) {
        // The OR of the three ints is negative exactly when any of them is negative.
        return (x | y | z) >= 0 && x < 16 && y < 16 && z < 16;
    }

    /**
     * Returns the passed mutable itself, so the next call with the same cursor overwrites the
     * result.
     */
    BlockPos pos(int index, BlockPos.MutableBlockPos mutable) {
        return mutable.set(originX + x(index), originY + y(index), originZ + z(index));
    }

    /** Reads the padded grid then fills densities. Run once per section. */
    void load(BlockAndTintGetter region, SectionPlan plan) {
        this.region = region;
        this.originX = plan.origin.getX();
        this.originY = plan.origin.getY();
        this.originZ = plan.origin.getZ();
        hasTerrain = false;
        hasFluid = false;
        hasDetailed = false;

        // On wrap, every stamp is reset to 0 and counting restarts at 1, so no stale entry can
        // match a reused stamp value.
        if (++stamp == Integer.MAX_VALUE) {
            Arrays.fill(lightStamp, 0);
            stamp = 1;
        }

        MaterialRegistry materialRegistry = plan.materials;
        boolean detailedBlocks = plan.detailResolution > 0;
        BlockPos.MutableBlockPos pos = cursor;
        // Loops run y, z, x to match the index layout, so writes are sequential.
        for (int gy = -PAD; gy < N - PAD; gy++) {
            for (int gz = -PAD; gz < N - PAD; gz++) {
                for (int gx = -PAD; gx < N - PAD; gx++) {
                    int index = index(gx, gy, gz);
                    pos.set(originX + gx, originY + gy, originZ + gz);
                    BlockState state = region.getBlockState(pos);
                    states[index] = state;
                    // The arrays are reused across loads, so every cell's material is cleared
                    // before it may be set again.
                    materials[index] = null;
                    byte flags = 0;
                    if (!state.isAir()) {
                        if (state.isSolidRender()) {
                            flags |= OPAQUE;
                        }
                        if (state.isCollisionShapeFullBlock(region, pos)) {
                            flags |= FULL;
                        }
                        FluidState fluidState = state.getFluidState();
                        if (plan.liquids && !fluidState.isEmpty()
                                && SectionMeshing.drawsFluid(plan.fluidModels, fluidState)) {
                            flags |= FLUID;
                            // Only fluid within one block of the section (-1..16) marks the
                            // section as having fluid. Fluid deeper in the padding is flagged but
                            // never triggers fluid meshing on its own.
                            if (gx >= -1 && gx <= 16 && gy >= -1 && gy <= 16 && gz >= -1 && gz <= 16) {
                                hasFluid = true;
                            }
                        }
                        if ((flags & OPAQUE) != 0 && BlockClass.kind(state) == BlockClass.OTHER) {
                            Material material = materialRegistry.material(state);
                            if (material != null && material.detailed) {
                                // hasDetailed counts only the section's own cells, and it is set
                                // even when detailed blocks are off. DETAILED and the material are
                                // recorded only when detailResolution is positive.
                                hasDetailed |= inSection(gx, gy, gz);
                                if (detailedBlocks) {
                                    flags |= DETAILED;
                                    materials[index] = material;
                                }
                            }
                        }
                    }
                    this.flags[index] = flags;
                }
            }
        }

        // Density needs the state of the cell below, so this pass must run after every state above
        // has been read.
        for (int y = -PAD; y < N - PAD; y++) {
            for (int z = -PAD; z < N - PAD; z++) {
                for (int x = -PAD; x < N - PAD; x++) {
                    int i = index(x, y, z);
                    BlockState state = states[i];
                    // Non-terrain cells default to density -0.5 (outside) with no fill.
                    float value = -0.5f;
                    float fill = 0f;
                    if (plan.terrain && BlockClass.kind(state) == BlockClass.TERRAIN_KIND) {
                        int sixteenths = BlockClass.fill(state);
                        // A partial block is a surface only when the cell below is full terrain.
                        // The bottom padding row has no cell below in the grid, so it asks the
                        // world through the cursor instead.
                        boolean surface = sixteenths == BlockClass.FULL || (y > -PAD ? isFullTerrain(states[i - DY])
                                : BlockClass.isSmoothed(region, pos(i, pos), state));
                        Material material = surface ? materialRegistry.material(state) : null;
                        if (material != null) {
                            flags[i] |= SMOOTH;
                            materials[i] = material;
                            // Example: 8 gives a fill of 0.5.
                            fill = sixteenths / 16f;
                            value = BlockClass.density(fill);
                            // Only positive density inside the section itself requests terrain
                            // meshing.
                            if (value > 0f && inSection(x, y, z)) {
                                hasTerrain = true;
                            }
                        }
                    }
                    terrain[i] = value;
                    this.fill[i] = fill;
                }
            }
        }
    }

    private static boolean isFullTerrain(BlockState state) {
        return BlockClass.kind(state) == BlockClass.TERRAIN_KIND && BlockClass.fill(state) == BlockClass.FULL;
    }

    /** Packed light coordinates at a padded grid index, cached so each cell is queried from the region at most once per load. */
    int light(int index) {
        if (lightStamp[index] != stamp) {
            light[index] = LevelRenderer.getLightCoords(region, pos(index, cursor));
            lightStamp[index] = stamp;
        }
        return light[index];
    }

    /** Drops the region reference once meshing is done so the source world can be GC'd */
    void release() {
        region = null;
    }
}
