// Stand-in for the host, Minecraft: a seeded pseudo-random source.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        return new XoroshiroRandom(System.nanoTime() ^ Thread.currentThread().getId() * 0x9E3779B97F4A7C15L);
    }

    static RandomSource create(long seed) {
        return new XoroshiroRandom(seed);
    }

    void setSeed(long seed);

    long nextLong();

    default int nextInt() {
        return (int) (nextLong() >>> 32);
    }

    /** Uniform in 0..bound-1, without modulo bias. */
    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        long r = (nextLong() >>> 32) * bound;
        long low = r & 0xFFFFFFFFL;
        if (low < bound) {
            long threshold = (-bound & 0xFFFFFFFFL) % bound;
            while (low < threshold) {
                r = (nextLong() >>> 32) * bound;
                low = r & 0xFFFFFFFFL;
            }
        }
        return (int) (r >>> 32);
    }

    default int nextInt(int min, int max) {
        return min + nextInt(max - min);
    }

    default float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }

    default double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    /** Standard normal, by the polar Box-Muller method. */
    default double nextGaussian() {
        double u, v, s;
        do {
            u = 2 * nextDouble() - 1;
            v = 2 * nextDouble() - 1;
            s = u * u + v * v;
        } while (s >= 1 || s == 0);
        return u * Math.sqrt(-2 * Math.log(s) / s);
    }

    default double triangle(double centre, double spread) {
        return centre + spread * (nextDouble() - nextDouble());
    }

}
