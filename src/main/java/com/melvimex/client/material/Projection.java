package com.melvimex.client.material;

/**
 * Planar projection of world positions onto the six cube faces, used to sample
 * material reliefs.
 *
 * <p>Each axis plane contributes with a weight from {@link #weights}:
 *
 * <pre>
 *   w_i      = n_i^8
 *   weight_i = w_i / (w_x + w_y + w_z)
 * </pre></p>
 */
public final class Projection {

    // Face indices, matching Direction.ordinal().
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;

    /**
     * Holds only static helpers.
     */
    private Projection() {}

    /** The planar U coordinate of a position on {@code face}. */
    public static double planeU(int face, double x, double y, double z) {
        return switch (face) {
            case DOWN, UP, SOUTH -> x;
            case NORTH -> -x;
            case WEST -> z;
            default -> -z;
        };
    }

    /**
     * The planar V coordinate of a position on face. Side faces all use -y.
     */
    public static double planeV(int face, double x, double y, double z) {
        return switch (face) {
            case DOWN -> -z;
            case UP -> z;
            default -> -y;
        };
    }

    /** The U of ({@code s},{@code t}) after an optional flip (bit 2) and quarter turns (bits 0-1). */
    public static float orientU(float s, float t, int orientation) {
        // The flip is applied before the turns. Each turn maps (u, v) to (v, 1 - u). Example:
        // orientation 1 maps (0.2, 0.7) to (0.7, 0.8), and orientation 4 maps it to (0.8, 0.7).
        float u = (orientation & 4) != 0 ? 1f - s : s;
        float v = t;
        for (int i = 0; i < (orientation & 3); i++) {
            float turned = v;
            v = 1f - u;
            u = turned;
        }
        return u;
    }

    /**
     * The V counterpart of orientU. Both must apply the same transform, since orientationOf pairs
     * them.
     */
    public static float orientV(float s, float t, int orientation) {
        float u = (orientation & 4) != 0 ? 1f - s : s;
        float v = t;
        for (int i = 0; i < (orientation & 3); i++) {
            float turned = v;
            v = 1f - u;
            u = turned;
        }
        return v;
    }

    /**
     * The per-axis projection weights for a normal, written to {@code out[0..2]}
     * as [x, y, z]. A degenerate normal weights the y axis only.
     */
    public static void weights(float nx, float ny, float nz, float[] out) {
        // Three squarings give n^8. Example: normal (0.6, 0.8, 0) gives about 0.0168 and 0.1678,
        // which become weights of about 0.091 and 0.909.
        float wx = nx * nx;
        float wy = ny * ny;
        float wz = nz * nz;
        wx *= wx;
        wy *= wy;
        wz *= wz;
        wx *= wx;
        wy *= wy;
        wz *= wz;
        float sum = wx + wy + wz;
        // All components below about 0.1 count as degenerate, since 0.1^8 = 1e-8.
        if (sum < 1e-8f) {
            out[0] = 0f;
            out[1] = 1f;
            out[2] = 0f;
        } else {
            out[0] = wx / sum;
            out[1] = wy / sum;
            out[2] = wz / sum;
        }
    }

    /** The face on a given axis that a normal component points at. */
    public static int faceOf(int axis, float component) {
        // A zero component picks the negative face: WEST, DOWN or NORTH.
        return switch (axis) {
            case 0 -> component > 0f ? EAST : WEST;
            case 1 -> component > 0f ? UP : DOWN;
            default -> component > 0f ? SOUTH : NORTH;
        };
    }

    /**
     * The material's weighted displacement at a position on a surface with normal
     * ({@code nx},{@code ny},{@code nz}). Faces without a relief contribute nothing.
     */
    public static float sampleDisplacement(Material material, int resolution, double x, double y, double z,
                                           float nx, float ny, float nz, float[] scratch) {
        // scratch needs at least three slots and is overwritten.
        weights(nx, ny, nz, scratch);
        float reach = 0f;
        for (int axis = 0; axis < 3; axis++) {
            float w = scratch[axis];
            // Near-zero weights are skipped to save the relief lookup.
            if (w < 0.002f) {
                continue;
            }
            int face = faceOf(axis, axis == 0 ? nx : axis == 1 ? ny : nz);
            Relief relief = material.relief(face, resolution);
            if (relief == null) {
                continue;
            }
            // Coordinates wrap to 0..1, so each relief tiles once per block.
            float s = (float) frac(planeU(face, x, y, z));
            float t = (float) frac(planeV(face, x, y, z));
            // The face's stored orientation matches the sample to the model's own texture layout.
            int o = material.orientation(face);
            reach += w * relief.sample(orientU(s, t, o), orientV(s, t, o)) * material.displacement(face);
        }
        return reach;
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
