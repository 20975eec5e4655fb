package com.melvimex.client.material;

import java.util.Arrays;

/**
 * A height field guessed from a sprite's pixels: the joints between bricks, tiles and planks are
 * drawn as dark lines, so the darker line-like pixels are taken as low and everything else as
 * high.
 */
public final class TextureHeight {
    /** Scores spread less than this on a flat texture: no joints rather than joints from noise. */
    private static final float MIN_SPREAD = 0.04f;
    /** Share of the score range over which a pixel fades from high to low at the threshold. */
    private static final float SOFTNESS = 0.15f;

    private TextureHeight() {}

    /**
     * Heights in 0..1 per pixel (row-major, {@code width * height}), 1 high and 0 in the joints;
     * about {@code coverage} of the pixels come out low.
     */
    public static float[] fromPixels(int[] argb, int width, int height, float coverage) {
        int n = width * height;
        float[] luma = new float[n];
        float mean = 0f;
        for (int i = 0; i < n; i++) {
            int c = argb[i];
            // Transparent pixels count as dark: holes read as deep as joints.
            float alpha = (c >>> 24) / 255f;
            float l = (0.299f * (c >> 16 & 0xFF) + 0.587f * (c >> 8 & 0xFF) + 0.114f * (c & 0xFF)) / 255f;
            luma[i] = l * alpha;
            mean += luma[i];
        }
        mean /= Math.max(1, n);

        // A joint pixel is darker than the pixels on both sides across the line it lies on. The
        // four line directions are tried at one and two pixels across (joints are one to three
        // pixels wide); sprites tile, so neighbours wrap. The inside of a large dark area is not
        // darker than its sides and scores only through the weaker overall darkness term.
        int[][] across = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        float[] score = new float[n];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float l = luma[y * width + x];
                float valley = 0f;
                for (int[] d : across) {
                    for (int r = 1; r <= 2; r++) {
                        float a = luma[wrap(y + d[1] * r, height) * width + wrap(x + d[0] * r, width)];
                        float b = luma[wrap(y - d[1] * r, height) * width + wrap(x - d[0] * r, width)];
                        valley = Math.max(valley, Math.min(a, b) - l);
                    }
                }
                score[y * width + x] = valley + 0.3f * (mean - l);
            }
        }

        float[] sorted = score.clone();
        Arrays.sort(sorted);
        float min = sorted[0];
        float max = sorted[n - 1];
        float[] out = new float[n];
        if (max - min < MIN_SPREAD) {
            Arrays.fill(out, 1f);
            return out;
        }
        // The threshold sits in the widest gap between joint and face scores (Otsu's split), held
        // to between half and one and a half times coverage of the pixels lying above it.
        float threshold = otsu(sorted);
        float lowest = sorted[rank(1f - 1.5f * coverage, n)];
        float highest = sorted[rank(1f - 0.5f * coverage, n)];
        threshold = Math.max(lowest, Math.min(highest, threshold));
        float soft = SOFTNESS * (max - min);
        for (int i = 0; i < n; i++) {
            float t = (score[i] - threshold + soft) / (2f * soft);
            out[i] = 1f - smooth(t);
        }
        removeSpecks(out, width, height);
        return out;
    }

    /** The index in a sorted array of n below which about {@code share} of the values lie. */
    static int rank(float share, int n) {
        return Math.min(n - 1, Math.max(0, Math.round(share * n)));
    }

    /** The split of the sorted scores that leaves the two sides with the largest between-class variance. */
    private static float otsu(float[] sorted) {
        int n = sorted.length;
        double total = 0;
        for (float s : sorted) total += s;
        double below = 0;
        double best = -1;
        float split = sorted[n - 1];
        for (int i = 1; i < n; i++) {
            below += sorted[i - 1];
            double m0 = below / i;
            double m1 = (total - below) / (n - i);
            double between = (double) i * (n - i) * (m1 - m0) * (m1 - m0);
            if (between > best) {
                best = between;
                split = 0.5f * (sorted[i - 1] + sorted[i]);
            }
        }
        return split;
    }

    /** A low pixel with no low pixel among its eight neighbours is a speck, not a line: raised. */
    private static void removeSpecks(float[] h, int width, int height) {
        float[] copy = h.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (copy[y * width + x] >= 0.5f) continue;
                boolean line = false;
                for (int dy = -1; dy <= 1 && !line; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx != 0 || dy != 0) && copy[wrap(y + dy, height) * width + wrap(x + dx, width)] < 0.5f) {
                            line = true;
                            break;
                        }
                    }
                }
                if (!line) h[y * width + x] = 1f;
            }
        }
    }

    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    private static int wrap(int i, int size) {
        return Math.floorMod(i, size);
    }
}
