/*
 * Reduces the material mix of three entries, each listing up to four materials with weights, to
 * one shared set of four materials plus weight bytes per entry. uniform is the quick path for when
 * all three hold the same single material. Otherwise split totals each material's weight over all
 * entries, keeps the four heaviest, and encodes each entry's weights for the first three as bytes
 * that sum to at most 255.
 */
package com.melvimex.client.mesh;

final class MaterialSplit {
    /**
     * Entry k's materials and weights sit at 4k up to 4k + counts[k] - 1.
     */
    final int[] materials = new int[3 * 4];
    final float[] weights = new float[3 * 4];
    final int[] counts = new int[3];
    final int[] set = new int[4];
    final int[] bytes = new int[3 * 3];

    private final int[] found = new int[3 * 4];
    private final float[] total = new float[3 * 4];
    private final float[] corner = new float[4];

    boolean uniform() {
        final int m = this.materials[0];
        for (int k = 0; k < 3; k++) {
            if (this.counts[k] != 1 || this.materials[4 * k] != m) {
                return false;
            }
        }
        this.set[3] = this.set[2] = this.set[1] = this.set[0] = m;
        return true;
    }

    void split() {
        int distinct = 0;
        for (int k = 0; k < 3; k++) {
            for (int q = 0; q < this.counts[k]; q++) {
                final int m = this.materials[4 * k + q];
                int j = 0;
                while (j < distinct && this.found[j] != m) {
                    j++;
                }
                if (j == distinct) {
                    this.found[distinct] = m;
                    this.total[distinct] = 0.0f;
                    distinct++;
                }
                this.total[j] += this.weights[4 * k + q];
            }
        }

        // Sorts in descending order of total weight, swapping material ids together with their
        // totals.
        for (int a = 0; a < distinct; a++) {
            for (int b = a + 1; b < distinct; b++) {
                if (this.total[b] > this.total[a]) {
                    final float t = this.total[a];
                    this.total[a] = this.total[b];
                    this.total[b] = t;
                    final int f = this.found[a];
                    this.found[a] = this.found[b];
                    this.found[b] = f;
                }
            }
        }

        // With fewer than four distinct materials, set is padded with the heaviest one, and the
        // padded slots get no weight below.
        final int used = Math.min(distinct, 4);
        for (int j = 0; j < 4; j++) {
            this.set[j] = j < used ? this.found[j] : this.found[0];
        }

        final float[] w = this.corner;
        for (int k = 0; k < 3; k++) {
            w[0] = w[1] = w[2] = w[3] = 0.0f;
            for (int j = 0; j < used; j++) {
                for (int q = 0; q < this.counts[k]; q++) {
                    if (this.materials[4 * k + q] == this.set[j]) {
                        w[j] = this.weights[4 * k + q];
                    }
                }
            }
            float sum = w[0] + w[1] + w[2] + w[3];
            // An entry that holds none of the kept materials puts all its weight on set[0].
            if (sum < 1.0e-4f) {
                w[0] = 1.0f;
                sum = 1.0f;
            }

            int b0 = Math.round(w[0] / sum * 255.0f);
            int b1 = Math.round(w[1] / sum * 255.0f);
            int b2 = Math.round(w[2] / sum * 255.0f);
            // Rounding can overshoot: weights 0.5, 0.5 and 0 round to 128 and 128, so b0 drops to
            // 127 to keep the three stored bytes within 255.
            while (b0 + b1 + b2 > 255) {
                if (b0 >= b1 && b0 >= b2) {
                    b0--;
                } else if (b1 >= b2) {
                    b1--;
                } else {
                    b2--;
                }
            }
            this.bytes[3 * k] = b0;
            this.bytes[3 * k + 1] = b1;
            this.bytes[3 * k + 2] = b2;
        }
    }
}
