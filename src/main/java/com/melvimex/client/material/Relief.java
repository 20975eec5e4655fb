package com.melvimex.client.material;

import java.util.Arrays;

/**
 * The relief of one sprite at one detail resolution: a grid of factors of the face's
 * displacement, 0 on the face itself and down to -1 at the bottom of a joint. Joints sink; the face
 * between them stays where the block's surface is.
 */
public final class Relief {
    private final float[] cells;
    private final int width;
    private final int height;

    private Relief(float[] cells, int width, int height) {
        this.cells = cells;
        this.width = width;
        this.height = height;
    }

    /**
     * Builds the relief from a {@link TextureHeight} field of {@code width} x {@code height} pixels.
     *
     * @param cellPx    sprite pixels per relief cell (the sprite width over the detail resolution)
     * @param sharpness 0 gives rounded, shallow joints, 1 steep ones cut to full depth
     * @param coverage  the share of the face that is joint; at coarse resolutions, where joints
     *                  fill whole cells, only about this share of the cells is sunk fully
     */
    public static Relief build(float[] heights, int width, int height, float cellPx, float sharpness, float coverage) {
        int w = Math.max(1, Math.round(width / cellPx));
        int h = Math.max(1, Math.round(height / cellPx));
        float sx = (float) width / w;
        float sy = (float) height / h;

        // Joint depth per cell: the area-weighted mean of (1 - height) over the pixels it covers.
        float[] depth = new float[w * h];
        for (int cy = 0; cy < h; cy++) {
            float y0 = cy * sy, y1 = y0 + sy;
            for (int cx = 0; cx < w; cx++) {
                float x0 = cx * sx, x1 = x0 + sx;
                float sum = 0f, area = 0f;
                for (int py = (int) y0; py < Math.min(height, (int) Math.ceil(y1)); py++) {
                    float oy = Math.min(y1, py + 1) - Math.max(y0, py);
                    for (int px = (int) x0; px < Math.min(width, (int) Math.ceil(x1)); px++) {
                        float a = oy * (Math.min(x1, px + 1) - Math.max(x0, px));
                        if (a <= 0f) continue;
                        sum += a * (1f - heights[py * width + px]);
                        area += a;
                    }
                }
                depth[cy * w + cx] = area > 0f ? sum / area : 0f;
            }
        }

        // Stretch the depths so that about coverage of the cells reach the bottom: a joint averaged
        // into a coarse cell stays a clear joint instead of a shallow dip all over the face. The
        // top is at least half the deepest cell, so sparse joints still reach full depth.
        float[] sorted = depth.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        float top = Math.max(sorted[TextureHeight.rank(1f - 0.5f * coverage, n)], 0.5f * sorted[n - 1]);
        float[] out = new float[w * h];
        if (top > 0.05f) {
            float floor = Math.min(sorted[TextureHeight.rank(1f - 1.5f * coverage, n)], 0.5f * top);
            // Sharp joints keep a partial cell near full depth; soft ones keep it shallow.
            float gamma = 2f - 1.5f * sharpness;
            for (int i = 0; i < out.length; i++) {
                float t = Math.max(0f, Math.min(1f, (depth[i] - floor) / (top - floor)));
                out[i] = (float) Math.pow(t, gamma);
            }
            // Soft joints get bevelled edges: their depth spreads into the neighbouring cells,
            // while the bottom of each joint keeps its depth.
            float spread = 0.5f * (1f - sharpness);
            if (spread > 0.01f) {
                float[] soft = blur(out, w, h, spread);
                for (int i = 0; i < out.length; i++) out[i] = Math.max(out[i], soft[i]);
            }
        }
        for (int i = 0; i < out.length; i++) out[i] = -out[i];
        return new Relief(out, w, h);
    }

    /** One wrap-around pass of a [spread, 1, spread] kernel along each axis. */
    private static float[] blur(float[] in, int w, int h, float spread) {
        float norm = 1f / (1f + 2f * spread);
        float[] tmp = new float[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                tmp[y * w + x] = norm * (in[y * w + x]
                        + spread * (in[y * w + Math.floorMod(x - 1, w)] + in[y * w + Math.floorMod(x + 1, w)]));
            }
        }
        float[] out = new float[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = norm * (tmp[y * w + x]
                        + spread * (tmp[Math.floorMod(y - 1, h) * w + x] + tmp[Math.floorMod(y + 1, h) * w + x]));
            }
        }
        return out;
    }

    /**
     * The relief at sprite coordinates {@code u}, {@code v} in 0..1, interpolated between cell
     * centres; the sprite tiles, so the edges blend into the opposite side.
     */
    public float sample(float u, float v) {
        float fx = u * width - 0.5f;
        float fy = v * height - 0.5f;
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        float tx = fx - x0;
        float ty = fy - y0;
        int xa = Math.floorMod(x0, width), xb = Math.floorMod(x0 + 1, width);
        int ya = Math.floorMod(y0, height), yb = Math.floorMod(y0 + 1, height);
        float top = cells[ya * width + xa] + tx * (cells[ya * width + xb] - cells[ya * width + xa]);
        float bottom = cells[yb * width + xa] + tx * (cells[yb * width + xb] - cells[yb * width + xa]);
        return top + ty * (bottom - top);
    }
}
