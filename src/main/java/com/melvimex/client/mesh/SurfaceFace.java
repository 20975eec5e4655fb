package com.melvimex.client.mesh;

import net.minecraft.world.level.CardinalLighting;

/**
 * One quad patch facing along a grid axis, spanned by the smoothed vertices of the four cells around a grid corner.
 */
final class SurfaceFace {
    /**
     * The two axes perpendicular to the facing axis, in cyclic order: X gives (Y, Z), Y gives (Z,
     * X), Z gives (X, Y).
     */
    static final int[] AXIS_B = {1, 2, 0};
    static final int[] AXIS_C = {2, 0, 1};

    /**
     * The negative frames list the same four footprint corners in reverse winding, so the patch
     * faces the opposite way.
     */
    private static final int[] S_POSITIVE = {0, 1, 1, 0};
    private static final int[] T_POSITIVE = {0, 0, 1, 1};
    private static final int[] S_NEGATIVE = {0, 0, 1, 1};
    private static final int[] T_NEGATIVE = {0, 1, 1, 0};

    /** 0=X, 1=Y, 2=Z, the axis the patch faces along. */
    int axis;
    /** Patch normal along {@link #axis}: {@code true} for +axis. */
    boolean outwardPositive;
    /** Cell coordinates of each corner, in footprint order. */
    final int[] cellX = new int[4];
    final int[] cellY = new int[4];
    final int[] cellZ = new int[4];
    /** {@link CellVertices} index of each corner. */
    final int[] cell = new int[4];
    /** Footprint coordinates (0 or 1) of each corner. */
    final int[] s = new int[4];
    final int[] t = new int[4];

    /** Corner the triangulation starts at; 1 when the patch is split along the other diagonal. */
    private int start;

    /** Builds the patch around grid corner {@code (x, y, z)} facing along {@code axis}. */
    void set(int x, int y, int z, int axis, boolean outwardPositive) {
        this.axis = axis;
        this.outwardPositive = outwardPositive;
        int[] sFrame = outwardPositive ? S_POSITIVE : S_NEGATIVE;
        int[] tFrame = outwardPositive ? T_POSITIVE : T_NEGATIVE;
        int b = AXIS_B[axis];
        int c = AXIS_C[axis];
        for (int i = 0; i < 4; i++) {
            // db and dc are -1 or 0, selecting the four cells that share the corner. Example: axis
            // Y at (5, 5, 5), positive, gives cells (4,5,4), (4,5,5), (5,5,5), (5,5,4).
            int db = sFrame[i] - 1;
            int dc = tFrame[i] - 1;
            int cellX = x + (b == 0 ? db : c == 0 ? dc : 0);
            int cellY = y + (b == 1 ? db : c == 1 ? dc : 0);
            int cellZ = z + (b == 2 ? db : c == 2 ? dc : 0);
            this.cellX[i] = cellX;
            this.cellY[i] = cellY;
            this.cellZ[i] = cellZ;
            cell[i] = CellVertices.index(cellX, cellY, cellZ);
            s[i] = sFrame[i];
            t[i] = tFrame[i];
        }
        start = 0;
    }

    /** Splits the patch along its shorter diagonal by smoothed vertex position. */
    void chooseDiagonal(CellVertices v) {
        // Splitting along the shorter diagonal. start = 1 rotates the corners so the split runs
        // between corners 1 and 3.
        start = distanceSquared(v, cell[0], cell[2]) > distanceSquared(v, cell[1], cell[3]) ? 1 : 0;
    }

    int corner(int footprint) {
        // The & 3 wraps past the last corner. Example: start 1, footprint 3 gives corner 0.
        return (start + footprint) & 3;
    }

    /** Writes one unit normal for the whole patch. */
    void normal(CellVertices v, float[] out) {
        int c0 = cell[0];
        int c1 = cell[1];
        int c2 = cell[2];
        int c3 = cell[3];
        float ax = v.x[c2] - v.x[c0];
        float ay = v.y[c2] - v.y[c0];
        float az = v.z[c2] - v.z[c0];
        float bx = v.x[c3] - v.x[c1];
        float by = v.y[c3] - v.y[c1];
        float bz = v.z[c3] - v.z[c1];
        // The cross product of the two diagonals gives a normal for non-planar patches too.
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // For a degenerate patch, the normal falls back to the facing axis, and dividing by -1
        // flips it for negative patches.
        if (length < 1.0e-6F) {
            nx = (axis == 0) ? 1f : 0f;
            ny = (axis == 1) ? 1f : 0f;
            nz = (axis == 2) ? 1f : 0f;
            length = outwardPositive ? 1f : -1f;
        }
        out[0] = nx / length;
        out[1] = ny / length;
        out[2] = nz / length;
    }

    /** Directional block shading weighted by the squared normal components, capped at full brightness. */
    static float shade(CardinalLighting lighting, float nx, float ny, float nz) {
        // The squared components of a unit normal sum to 1. Example: normal (0.6, 0.8, 0) blends
        // 0.36 of east or west with 0.64 of up or down.
        float shade = nx * nx * (nx > 0.0F ? lighting.east() : lighting.west())
                + ny * ny * (ny > 0.0F ? lighting.up() : lighting.down())
                + nz * nz * (nz > 0.0F ? lighting.south() : lighting.north());
        return Math.min(shade, 1.0F);
    }

    private static float distanceSquared(CellVertices v, int a, int b) {
        float dx = v.x[a] - v.x[b];
        float dy = v.y[a] - v.y[b];
        float dz = v.z[a] - v.z[b];
        return dx * dx + dy * dy + dz * dz;
    }
}
