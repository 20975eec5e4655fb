package com.melvimex.client.mesh;

import java.util.Arrays;

/**
 * The per-cell vertex store of the surface meshers. A cell is the cube between eight neighbouring
 * samples, named by its lowest sample; each cell holds at most one vertex, computed once and then
 * shared by every face around it.
 */
final class CellVertices {
    /**
     * The meshers emit faces from the section's own samples 0..15 only, so the four cells around a
     * face lie in -1..15 on every axis; one more cell on the high side keeps a cell read at 16 in
     * range.
     */
    static final int LO = -1;
    static final int N = 18;
    static final int SIZE = N * N * N;

    final float[] x = new float[SIZE];
    final float[] y = new float[SIZE];
    final float[] z = new float[SIZE];
    final float[] normalX = new float[SIZE];
    final float[] normalY = new float[SIZE];
    final float[] normalZ = new float[SIZE];
    /** Packed light coordinates. */
    final int[] light = new int[SIZE];
    /** Ambient occlusion brightness factor. */
    final float[] occlusion = new float[SIZE];
    /** ARGB tint, -1 for none. */
    final int[] tint = new int[SIZE];
    final boolean[] emissive = new boolean[SIZE];
    /** How many of the three material slots are used. */
    final byte[] materialCount = new byte[SIZE];
    final int[] material0 = new int[SIZE];
    final int[] material1 = new int[SIZE];
    final int[] material2 = new int[SIZE];
    final float[] weight0 = new float[SIZE];
    final float[] weight1 = new float[SIZE];
    final float[] weight2 = new float[SIZE];

    /** 0 not computed, 1 has a vertex, -1 has none. */
    private final byte[] known = new byte[SIZE];
    /** Output vertex index of the cell's single-material vertex, -1 until written. */
    private final int[] shared = new int[SIZE];

    CellVertices() {
        reset();
    }

    /** Layout is x fastest, then z, then y, like {@link SampleGrid}. */
    static int index(int cx, int cy, int cz) {
        return (cx - LO) + (cz - LO) * N + (cy - LO) * N * N;
    }

    /** Positive when the cell has a vertex, negative when it has none, 0 when not yet computed. */
    int known(int ci) {
        return known[ci];
    }

    void set(int ci, boolean hasVertex) {
        known[ci] = (byte) (hasVertex ? 1 : -1);
    }

    /** The cell's shared output vertex, negative when none has been written yet. */
    int sharedVertex(int ci) {
        return shared[ci];
    }

    void setSharedVertex(int ci, int index) {
        shared[ci] = index;
    }

    /**
     * Forgets every cell. The value arrays are left as they are: a cell's values are read only
     * after it has been computed again.
     */
    void reset() {
        Arrays.fill(known, (byte) 0);
        Arrays.fill(shared, -1);
    }
}
